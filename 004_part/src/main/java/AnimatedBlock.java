/**
 * Extends Piece with animation data: an optional TileSet of frames with a hold time, plus value,
 * itemKind, star, looping and reversed fields that are stored for other code. Without a TileSet,
 * the block acts as a single still frame of its base sprite, and each accessor falls back to that
 * case. BlockActor reads getOffsets, getFrame and getFrameHold to animate and clip it.
 */
public final class AnimatedBlock extends Piece {

    public boolean looping;
    public boolean reversed;
    public int value;
    public TileSet frames;
    public int itemKind;
    public boolean star;

    /**
     * frameCount and collectable are never read. Without a TileSet this block has one frame, which
     * is its own sprite.
     */
    public AnimatedBlock(Sprite sprite, int layer, boolean solid, boolean flipped, boolean loop, int value, boolean reverse, int frameCount, boolean collectable, int itemKind, boolean star) {
        super(sprite, layer, solid, flipped);
        looping = loop;
        this.value = value;
        this.reversed = reverse;
        this.itemKind = itemKind;
        this.star = star;
    }

    public AnimatedBlock(TileSet tileSet, int layer, boolean solid, boolean flipped, boolean loop, int value, boolean reverse, int frameCount, boolean collectable, int itemKind, boolean star) {
        // The first sprite of the set also serves as the Piece's base sprite.
        super(tileSet.getSprite(0), layer, solid, flipped);
        looping = loop;
        this.value = value;
        frames = tileSet;
        this.reversed = reverse;
        this.itemKind = itemKind;
        this.star = star;
    }

    public final boolean hasFrames() {
        if (frames == null) {
        	return false;
        }
        return true;
    }
    
    public final Sprite getFrame(int index) {
        if (frames == null) {
        	// Any index returns the base sprite here, which matches the frame count of 1.
        	return super.sprite;
        }
        return frames.getSprite(index);
    }
    
    public final int[][] getOffsets() {
        int[][] offsets = new int[getFrameCount()][2];
        
        for (int i = 0; i < getFrameCount(); i++) {
        	// Each row pairs a frame's column and row; BlockActor reads index 0 and 1 as the top
        	// and bottom of the band it clips.
        	offsets[i][0] = getFrame(i).column;
        	offsets[i][1] = getFrame(i).row;
        }
        
        return offsets;
    }
    
    /**
     * The number of extra ticks each frame is held, taken from the TileSet. The value is 0
     * when there is no TileSet.
     */
    public final int getFrameHold() {
        if (frames == null) {
        	return 0;
        }
        return frames.frameHold;
    }
    
    public final int getFrameCount() {
        if (frames == null) {
        	return 1;
        }
        return frames.size();
    }
    
    public final void reset() {
        if (frames != null) {
        	frames.clearSprites();
        }
    }

}
