/**
 * Abstract base for drawable state, holding bounds, size, frame and delay counters and flags;
 * dirty is reset through clearDirty, active is read and set through overridable methods, and
 * subclasses supply draw.
 */
public abstract class StateBase {
   public int left;
   public int top;
   public int right;
   public int bottom;
   public int width;
   public int height;
   public int frame;
   public int count;
   public int index;
   public int delay;
   public boolean visible = false;
   public boolean active = false;
   public boolean locked = false;
   public boolean dirty = false;

   public StateBase(Level level) {
   }

   public final void clearDirty() {
      this.dirty = false;
   }

   public boolean isActive() {
      return this.active;
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public abstract void draw();
}
