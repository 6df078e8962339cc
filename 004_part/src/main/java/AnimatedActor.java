/*
 * Animates a Bridge piece by cycling the frame index x, with y counting hold ticks. It draws the
 * current frame as a clipped band of one image, picked by facing. Blinking is a countdown that
 * toggles visibility on each tickBlink, and shrinking narrows the drawn band by shrinkAmount at
 * both ends. charge is capped at Bridge.speed, and mode is held to 0 or 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedActor extends Actor {

    public Piece block;
    public int facing, startFacing;
    public boolean shrinking;
    public int charge = 0;
    public int mode = 0;
    private int blinkCounter = 0;
    private boolean blinkOn = true;
    public boolean enabled = false;
    public int shrinkAmount = -1;
    private int frameBounds[][];
    private Image image = null;

    /**
     * The facing starts at 1 because the tile map is indexed by facing-1. Each row stores the (top,
     * bottom) pair of frame x at 2x and 2x+1.
     */
    public AnimatedActor(Bridge animatedBlock) {
        block = animatedBlock;
        facing = 1;
        startFacing = 1;
        shrinking = false;
        // The image is fetched once, for frame 0 and facing 1, and then reused; draw reaches other
        // frames only through the frameBounds offsets.
        image = getFrame().image;
        frameBounds = animatedBlock.buildTileMap();
    }

    public final void startBlink() {
        blinkCounter = 60;
    }

    public final void stopBlink() {
        blinkCounter = 0;
        blinkOn = true;
    }

    public final boolean isBlinking() {
        if (blinkCounter > 0)
            return true;

        return false;
    }
    
    public final Piece getBlock() {
        return block;
    }

    public final void draw(int drawX, int drawY, Graphics graphics) {
    	if (blinkOn) {
	    	int top = frameBounds[facing - 1][super.x * 2];
	    	int bottom = frameBounds[facing - 1][super.x * 2 + 1];
	    	graphics.setClip(0, 0, 120, 102);
	        if (shrinking && shrinkAmount > 0) {
	        	// An odd shrinkAmount starts the clip one pixel lower; with top 10, bottom 34 and
	        	// shrinkAmount 3, the clip starts at drawY+1 and is 18 high.
	        	graphics.clipRect(drawX, drawY + (shrinkAmount % 2), 24, (bottom - top) - (2 * shrinkAmount));
	        }
	        else {
	        	graphics.clipRect(drawX, drawY, 24, bottom - top);
	        }
	        // Shifting the image up by top puts the frame's band at drawY, inside the clip.
	        graphics.drawImage(image, drawX, drawY - top, Graphics.TOP | Graphics.LEFT);
	        graphics.setClip(0, 0, 120, 102);
    	}
        if (shrinking && shrinkAmount > 0) {
	        graphics.setClip(0, 0, Level.getScreenWidth(), Level.getScreenHeight());
        }
    }
        
    public final void update() {
    	int hold = block.getFrameHold();
    	
        // Each frame is shown for hold+1 updates; with hold 2 and 3 frames, x steps 0, 1, 2, 0 on
        // every third call.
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
    }
    
    public final void tickBlink() {
        // After startBlink, the 60 steps toggle blinkOn 59 times and end with it visible. Calls
        // past 0 drive the counter negative and leave blinkOn as it is.
        blinkCounter--;
        if (blinkCounter > 0) {
        	blinkOn = !blinkOn;
        }
        if (blinkCounter == 0) {
        	blinkOn = true;
        }
    }

    public final Sprite getFrame() {
        return ((Bridge) block).getSpriteAt(super.x, facing);
    }
    
    public final void setStartFacing(int facing) {
    	this.startFacing = facing;
        this.facing = facing;
    }
    
    public final void resetFacing() {
    	facing = startFacing;
    }
   
    public final void addCharge(int amount) {
        charge += amount;
        // With Bridge.speed of 5 and charge 4, adding 3 gives 5, not 7.
        if (charge > Bridge.speed) {
        	charge = Bridge.speed;
        }
    }
    
    public final void decrementCharge() {
        if (charge > 0) {
            charge--;
        }
    }
    
    public final void clearCharge() {
    	charge = 0;
    }

    public final void setMode(int i) {
        mode = i;
        if ( mode > 1 )
        	mode = 1;
        else if ( mode < 0 )
        	mode = 0;
    }
    
    public final void resetMode() {
    	mode = 0;
    }

}
