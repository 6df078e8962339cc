/**
 * A piece drawn from a TileSet split into four layer quarters instead of one sprite, so it always
 * reports frames and passes sprite lookups to the tile set. buildTileMap returns 4 rows, one per
 * layer 1 to 4, of column/row pairs: with quarterSize 3, each row is
 * col0,row0,col1,row1,col2,row2. Without tiles it reports hold 0 and one frame.
 */
public final class Bridge extends Piece {
   private TileSet tiles;
   public static int speed = 0;

   public Bridge(TileSet tiles, int layer, boolean solid, boolean flipped) {
      super(null, layer, solid, flipped);
      this.tiles = tiles;
   }

   public final boolean hasFrames() {
      return true;
   }

   public final Sprite getSpriteAt(int index, int layer) {
      return this.tiles.getSpriteByLayer(index, layer);
   }

   public final int[][] buildTileMap() {
      int[][] map = new int[4][this.tiles.quarterSize * 2];

      for(int layer = 0; layer < 4; ++layer) {
         int index = 0;

         for(int k = 0; k < this.tiles.quarterSize * 2; k += 2) {
            map[layer][k] = this.tiles.getSpriteByLayer(index, layer + 1).column;
            map[layer][k + 1] = this.tiles.getSpriteByLayer(index, layer + 1).row;
            ++index;
         }
      }

      return map;
   }

   public final int getFrameHold() {
      return this.tiles == null ? 0 : this.tiles.frameHold;
   }

   public final int getFrameCount() {
      return this.tiles == null ? 1 : this.tiles.quarterSize;
   }

   public final void reset() {
      if (this.tiles != null) {
         this.tiles.clearSprites();
      }

   }

   public static final void setSpeed(int speed) {
      Bridge.speed = speed;
   }
}
