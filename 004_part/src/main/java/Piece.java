/**
 * Base of all map pieces, holding an optional sprite, a layer, solidity and a flip flag;
 * subclasses report their animation frames, and reset does nothing unless overridden.
 */
public abstract class Piece {
   public Sprite sprite;
   public int layer;
   public boolean solid;
   public boolean flipped;

   public Piece(Sprite sprite, int layer, boolean solid, boolean flipped) {
      this.sprite = sprite;
      this.layer = layer;
      this.solid = solid;
      this.flipped = flipped;
   }

   public abstract boolean hasFrames();

   public abstract int getFrameHold();

   public abstract int getFrameCount();

   public void reset() {
   }
}
