/*
 * Draws an AnimatedBlock frame as a 24-wide clipped band of one image, using the block's per-frame
 * offsets, and steps its animation at most once between reset calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BlockActor extends Actor {

    public Piece block;
    private boolean stepped = false;
    public boolean enabled = false;
    private Image image = null;
    private int[][] frameBounds;

    public BlockActor(AnimatedBlock block) {
        this.block = block;
        // The image is taken once, from frame 0; other frames only change the offsets used in
        // draw.
        image = getFrame().image;
        frameBounds = block.getOffsets();
    }
    
    public final Piece getBlock() {
        return block;
    }

    public final void draw(int drawX, int drawY, Graphics graphics) {
    	int top = frameBounds[super.x][0];
    	int bottom = frameBounds[super.x][1];
    	graphics.setClip(0, 0, 120, 102);
    	graphics.clipRect(drawX, drawY, 24, bottom - top);
        // Shifting up by top aligns the frame's band with drawY inside the clip.
        graphics.drawImage(image, drawX, drawY - top, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 120, 102);
    }
    
    /**
     * The frame advances at most once until reset() is called. Each frame is held getFrameHold()+1
     * ticks, then the animation wraps to frame 0.
     */
    public final void update() {
    	if (!stepped) {
	    	int hold = block.getFrameHold();
	    	
	        if (super.y < hold) {
	        	super.y++;
	        }
	        else {
	        	super.y = 0;
	        	
	        	if (super.x < block.getFrameCount() - 1) {
	        		super.x++;
	        	}
	        	else {
	        		super.x = 0;
	        	}
	        }
	        stepped = true;
    	}
    }
    
    /**
     * Callers alternate update and reset; with hold 2, x advances once per three such pairs.
     */
    public final void reset() {
    	stepped = false;
    }

    public final Sprite getFrame() {
        return ((AnimatedBlock) block).getFrame(super.x);
    }
}
