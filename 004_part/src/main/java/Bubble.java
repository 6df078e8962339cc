/**
 * A respawn queued in GameCanvas: ticks count down once a frame, then the level drops the item it
 * took at (col, row) back onto that cell.
 */
public final class Bubble {

    public int col;
    public int row;
    public int ticks;

    public Bubble(int col, int row, int ticks) {
        this.col = col;
        this.row = row;
        this.ticks = ticks;
    }
}
