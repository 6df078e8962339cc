/**
 * Ordered sprites with a frame hold. Kind 1 splits them into four equal quarters of quarterSize
 * each, and getSpriteByLayer picks a quarter by layer in the order 1, 4, 2, 3: with 8 sprites,
 * layer 2 index 1 is sprite 5. Other kinds leave quarterSize 0, so each layer maps an index to
 * itself. A layer outside 1 to 4 gives sprite 0, and out-of-range positions give null.
 */
public final class TileSet {
   public Sprite[] sprites;
   public int frameHold;
   public int quarterSize = 0;

   public TileSet(Sprite[] sprites, int frameHold, int kind) {
      this.sprites = sprites;
      this.frameHold = frameHold;
      if (kind == 1) {
         this.quarterSize = sprites.length / 4;
      }

   }

   public final void clearSprites() {
      for(int k = 0; k < this.sprites.length; ++k) {
         this.sprites[k] = null;
      }

   }

   public final Sprite getSpriteByLayer(int index, int layer) {
      int position = 0;
      if (layer == 1) {
         position = index;
      } else if (layer == 4) {
         position = this.quarterSize + index;
      } else if (layer == 2) {
         position = 2 * this.quarterSize + index;
      } else if (layer == 3) {
         position = 3 * this.quarterSize + index;
      }

      return position >= this.sprites.length ? null : this.sprites[position];
   }

   public final Sprite getSprite(int index) {
      return index >= this.sprites.length ? null : this.sprites[index];
   }

   public final int size() {
      return this.sprites.length;
   }
}
