/*
 * Abstract base for game objects that expose a Piece, advance on each update and draw at a given
 * point.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Actor {

    public int x = 0;
    public int y = 0;

    public abstract Piece getBlock();

    public abstract void update();

    public abstract void draw(int drawX, int drawY, Graphics g);
}
