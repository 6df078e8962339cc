package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet cut into frames. Frames run left to right when anchoredRight is set and top to
 * bottom otherwise.
 */
public class Sprite {
	private Image image;
	private int frameWidth;
	private int frameHeight;
	private boolean anchoredRight;
	private boolean wrapsAround;

	public Sprite(String filePath, int frameWidth, int frameHeight, boolean anchoredRight) {
		this(filePath, frameWidth, frameHeight, anchoredRight, false);
	}

	public Sprite(String filePath, int frameWidth, int frameHeight, boolean anchoredRight, boolean wrapsAround) {
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.anchoredRight = anchoredRight;
		this.wrapsAround = wrapsAround;
		image = GameScreen.loadImage(filePath);
	}

	public void drawFrame(int x, int y, int frame, Graphics g) {
		g.setClip(x, y, frameWidth, frameHeight);
		if (anchoredRight) {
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
		// Clips from offsetY downward, so only the bottom part of the frame shows. This is used
		// for the serve charge bar.
		g.setClip(x, y + offsetY, frameWidth, frameHeight - offsetY);
		if (anchoredRight)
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
