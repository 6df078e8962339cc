/*
 * Draws one frame of an image by clipping to a frame-sized rectangle and drawing the whole image
 * shifted so that frame falls inside the clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet cut into frames. Frames run left to right when framesInRow is set and top to
 * bottom otherwise.
 */
public class Sprite {
	private Image image;
	private int frameWidth;
	private int frameHeight;
	private boolean framesInRow;
	private boolean wrapsAround;

	public Sprite(String filePath, int frameWidth, int frameHeight, boolean framesInRow) {
		this(filePath, frameWidth, frameHeight, framesInRow, false);
	}

	public Sprite(String filePath, int frameWidth, int frameHeight, boolean framesInRow, boolean wrapsAround) {
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.framesInRow = framesInRow;
		this.wrapsAround = wrapsAround;
		image = GameScreen.loadImage(filePath);
	}

	public void drawFrame(int x, int y, int frame, Graphics g) {
		g.setClip(x, y, frameWidth, frameHeight);
		if (framesInRow) {
			// With wrapsAround, a frame whose x offset reaches the image width comes from the next
			// row down; for an image four frames wide, frame 5 draws column 1 of the second row.
			if (!wrapsAround)
				g.drawImage(image, x - frame * frameWidth, y, Graphics.TOP | Graphics.LEFT);
			else if (frame * frameWidth >= image.getWidth())
				g.drawImage(image, x - (frame * frameWidth - image.getWidth()), y - frameHeight, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(image, x - frame * frameWidth, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(image, x, y - frame * frameHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawFrameAt(int x, int y, int offsetY, int frame, Graphics g) {
		// Clips away the top offsetY rows so only the lower frameHeight - offsetY rows show;
		// CourtRenderer draws the serve bar this way.
		g.setClip(x, y + offsetY, frameWidth, frameHeight - offsetY);
		if (framesInRow)
			g.drawImage(image, x - frame * frameWidth, y, Graphics.TOP | Graphics.LEFT);
		else
			g.drawImage(image, x, y - frame * frameHeight, Graphics.TOP | Graphics.LEFT);
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}
}
