/*
 * Keeps actors in a fixed-capacity array stack and records each one's Piece layer as its height,
 * so drawing can pile them upward. push and pop keep stackHeight equal to the sum of the heights
 * of the actors held. The draw methods walk from the bottom up and subtract the running height
 * from y. Capacity is set by the constructor, and push never grows the arrays.
 */
import javax.microedition.lcdui.Graphics;

public final class ActorStack {

    public Actor[] actors;
    private byte[] height;
    public int stackHeight;
    public int count;

    public ActorStack(int size) {
        actors = new Actor[size];
        height = new byte[size];
        stackHeight = 0;
        count = 0;
    }

    public final void clear() {
        actors = null;
        height = null;
    }
    
    public final void drawAll(int x, int y, Graphics graphics) {
    	int h = 0, i = 0;
    	
        // Each actor's own height is added before it is drawn, so with heights 2 and 3 and y of
        // 100 the actors are drawn at y 98 and 95.
        for (i = 0; i < count; i++) {
        	h += height[i];
            actors[i].draw(x, y - h, graphics);
        }
    }
    
    /**
     * Only the top topCount actors are shifted by the offset and lifted by h. Lower actors
     * are drawn in place.
     */
    public final void drawWithOffset(int x, int y, int xOffset, int yOffset, int h, Graphics graphics, int topCount) {
    	int total = 0;
    	
        for (int i = 0; i < count; i++) {
        	total += height[i];
            // With count 5 and topCount 2, only indices 3 and 4 take the offset.
            if (i >= (count - topCount)) {
                actors[i].draw(x + xOffset, (y - total) + yOffset - h, graphics);
            }
            else {
                actors[i].draw(x, y - total, graphics);
            }
        }
    }
    
    public final void drawTop(int x, int y, Graphics graphics, int topCount) {
    	int h = 0, i = 0;
    	
        // The heights of skipped lower actors still accumulate, so the top actors land where
        // drawAll would put them.
        for (i = 0; i < count; i++) {
        	h += height[i];
        	if (i >= (count - topCount)) {
        		actors[i].draw(x, y - h, graphics);
        	}
        }
    }
    
    public final Actor peek() {
    	if (count > 0) {
    		return actors[count - 1];
    	}
    	return null;
    }

    public final void push(Actor actor) {
        actors[count] = actor;
        // The actor's Piece layer becomes its height, so getBlock must not return null here.
        height[count] = (byte) actor.getBlock().layer;
        stackHeight += height[count];
        count++; 
    }
    
    public final Actor pop() {
    	if (count - 1 < 0) {
    		return null;
    	}
    	// A null top slot returns null and leaves count and stackHeight unchanged.
    	if (actors[count - 1] != null) {
    		Actor a = actors[count - 1];
    		stackHeight -= height[count - 1];
    		actors[count - 1] = null;
    		height[count - 1] = 0;
    		count--;
    		return a;
    	}
    	return null;
    }
    
    public final Actor bottom() {
    	return actors[0];
    }

}
