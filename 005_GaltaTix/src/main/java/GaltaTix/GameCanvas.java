/*
 * Abstract full-screen canvas base that turns key events into a shared bit mask and holds fonts,
 * image slots and text helpers for a subclass that draws and runs the game loop. keyPressed and
 * keyReleased set and clear bits in the static keyState, while keyCount and keyFlag track held
 * input until every bit is released. setImageCount must run before the fonts or image heights are
 * used, and bindGraphics must run before fillPolygon. Visibility callbacks from the platform are
 * forwarded to the overridable onShow and onHide hooks.
 */
package GaltaTix;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends FullCanvas implements Runnable {
	public DirectGraphics directGraphics;
	/**
	 * Standard MIDP codes for keys 1-9, '*', '0' and '#'. The key handlers refer to keys by
	 * position in this array, so index 4 is key 5 and index 9 is '*'.
	 */
	public int[] keyCodes = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
	public int screenHeight;
	public int screenWidth;
	public int currentScreenId = 0;
	public int imageCount = 0;
	public Font largeFont;
	public int largeFontHeight;
	public Font mediumFont;
	public int mediumFontHeight;
	public Font smallFont;
	public int smallFontHeight;
	private Font savedFont;
	public String[] TEXT;
	public Image[] images;
	public int[] imageHeights;
	public Thread gameThread = null;
	// Bit mask of held keys: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 '*', 64 '0', 128 '#', 256/512 soft keys.
	public static int keyState = 0;
	/**
	 * Counts presses and repeats since all keys were last released, and is reset to 0 when
	 * keyState returns to 0.
	 */
	public static int keyCount = 0;
	/**
	 * Set to 1 on any press and cleared only once every keyState bit has been released.
	 */
	public static int keyFlag = 0;
	/**
	 * Raw code of the most recent press, cleared to 0 on any release.
	 */
	public static int lastKey = 0;

	/**
	 * The static key fields are shared by every instance, so they are reset here to stop held keys
	 * carrying over from an earlier canvas.
	 */
	public GameCanvas() {
		this.currentScreenId = 0;
		this.imageCount = 0;
		this.gameThread = null;
		keyState = 0;
		keyCount = 0;
		keyFlag = 0;
		lastKey = 0;
	}

	public void run() {
	}

	public void paint(Graphics graphics) {
	}

	public final void bindGraphics(Graphics graphics) {
		this.directGraphics = DirectUtils.getDirectGraphics(graphics);
	}

	public final void startThread() {
		this.gameThread = new Thread(this);
		this.gameThread.start();
	}

	/**
	 * Only drops the reference. The thread itself is not interrupted, so it keeps running until
	 * its run method returns.
	 */
	public final void stopThread() {
		this.gameThread = null;
	}

	public void onHide() {
	}

	public void onShow() {
	}

	/**
	 * Platform visibility callback, made final so that subclasses hook in through onShow instead.
	 */
	public final void showNotify() {
		this.onShow();
	}

	public final void hideNotify() {
		this.onHide();
	}

	/**
	 * Reads the live canvas height, unlike the screenHeight field, which this class never sets.
	 */
	public final int screenHeight() {
		return this.getHeight();
	}

	/**
	 * Ignores the graphics argument and draws through directGraphics, so bindGraphics must have
	 * been called first. argbColor carries alpha in its top byte.
	 */
	public final void fillPolygon(Graphics graphics, int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
		this.directGraphics.fillPolygon(xPoints, xOffset, yPoints, yOffset, nPoints, argbColor);
	}

	public final void keyPressed(int keyCode) {
		lastKey = keyCode;
		this.getGameAction(keyCode);
		// Fire (key 5 or -5) only adds bit 16 and leaves the direction bits alone, so fire can be
		// held together with a direction.
		if (lastKey != this.keyCodes[4] && lastKey != -5) {
			if (lastKey == this.keyCodes[9]) {
				keyState |= 32;
			} else if (lastKey == this.keyCodes[10]) {
				keyState |= 64;
			} else if (lastKey == this.keyCodes[11]) {
				keyState |= 128;
			} else if (lastKey != this.keyCodes[1] && lastKey != -1) {
				if (lastKey != this.keyCodes[7] && lastKey != -2) {
					if (lastKey != this.keyCodes[3] && lastKey != -3) {
						if (lastKey != this.keyCodes[5] && lastKey != -4) {
							if (lastKey == this.keyCodes[0]) {
								// Key 1 is up-left: 65525 clears down (2) and right (8), then 5
								// sets up (1) and left (4), so opposite directions are not left
								// set together.
								keyState &= 65525;
								keyState |= 5;
							} else if (lastKey == this.keyCodes[2]) {
								// Key 3 is up-right: clears 2 and 4, then sets 1 and 8.
								keyState &= 65529;
								keyState |= 9;
							} else if (lastKey == this.keyCodes[6]) {
								// Key 7 is down-left: clears 1 and 8, then sets 2 and 4.
								keyState &= 65526;
								keyState |= 6;
							} else if (lastKey == this.keyCodes[8]) {
								// Key 9 is down-right: clears 1 and 4, then sets 2 and 8.
								keyState &= 65530;
								keyState |= 10;
							} else if (lastKey == -6) {
								// Soft keys replace the whole mask instead of adding a bit, which
								// drops any held direction or fire.
								keyState = 256;
							} else if (lastKey == -7) {
								keyState = 512;
							}
						} else {
							// Right clears left (65531 removes 4) before setting 8.
							keyState &= 65531;
							keyState |= 8;
						}
					} else {
						// Left clears right (65527 removes 8) before setting 4.
						keyState &= 65527;
						keyState |= 4;
					}
				} else {
					// Down clears up (65534 removes 1) before setting 2.
					keyState &= 65534;
					keyState |= 2;
				}
			} else {
				// Up clears down (65533 removes 2) before setting 1.
				keyState &= 65533;
				keyState |= 1;
			}
		} else {
			keyState |= 16;
		}

		// Every press is counted, including codes that match none of the branches above.
		++keyCount;
		if (keyCount > Integer.MAX_VALUE) {
			keyCount = Integer.MAX_VALUE;
		}

		keyFlag = 1;
	}

	/**
	 * Repeats only raise keyCount. keyState is untouched, so a held key keeps the bits it got from
	 * keyPressed.
	 */
	public final void keyRepeated(int keyCode) {
		++keyCount;
		if (keyCount > Integer.MAX_VALUE) {
			keyCount = Integer.MAX_VALUE;
		}

	}

	public final void keyReleased(int keyCode) {
		// Each release clears only the bits its key sets on press. For example, releasing key 1
		// clears up and left (65530) even if up was pressed separately through key 2.
		if (keyCode != this.keyCodes[4] && keyCode != -5) {
			if (keyCode == this.keyCodes[9]) {
				keyState &= 65503;
			} else if (keyCode == this.keyCodes[10]) {
				keyState &= 65471;
			} else if (keyCode == this.keyCodes[11]) {
				keyState &= 65407;
			} else if (keyCode != this.keyCodes[1] && keyCode != -1) {
				if (keyCode != this.keyCodes[7] && keyCode != -2) {
					if (keyCode != this.keyCodes[3] && keyCode != -3) {
						if (keyCode != this.keyCodes[5] && keyCode != -4) {
							if (keyCode == this.keyCodes[0]) {
								keyState &= 65530;
							} else if (keyCode == this.keyCodes[2]) {
								keyState &= 65526;
							} else if (keyCode == this.keyCodes[6]) {
								keyState &= 65529;
							} else if (keyCode == this.keyCodes[8]) {
								keyState &= 65525;
							} else if (keyCode == -6) {
								// Clears bit 256 only. Because pressing the soft key replaced the
								// mask, the bits it dropped stay cleared.
								keyState &= 65279;
							} else if (keyCode == -7) {
								keyState &= 65023;
							}
						} else {
							keyState &= 65527;
						}
					} else {
						keyState &= 65531;
					}
				} else {
					keyState &= 65533;
				}
			} else {
				keyState &= 65534;
			}
		} else {
			keyState &= 65519;
		}

		lastKey = 0;
		// The counters reset only when no bit is left, so with two keys held, releasing one keeps
		// keyCount growing.
		if (keyState == 0) {
			keyCount = 0;
			keyFlag = 0;
		}

	}

	/**
	 * Allocates fresh image and height arrays with count slots and builds the three fonts. 64 and
	 * 0 are MIDP's proportional face and plain style, and sizes 16, 0 and 8 are large, medium and
	 * small.
	 */
	public final void setImageCount(int count) {
		this.imageCount = count;
		this.images = new Image[this.imageCount];
		this.imageHeights = new int[this.imageCount];
		this.largeFont = Font.getFont(64, 0, 16);
		this.largeFontHeight = this.largeFont.getHeight();
		this.mediumFont = Font.getFont(64, 0, 0);
		this.mediumFontHeight = this.mediumFont.getHeight();
		this.smallFont = Font.getFont(64, 0, 8);
		this.smallFontHeight = this.smallFont.getHeight();
	}

	/**
	 * Nulls the entries but keeps the images array. getImageHeight fails after this until
	 * setImageCount is called again.
	 */
	public final void releaseImages() {
		for (int i = 0; i < this.imageCount; ++i) {
			this.images[i] = null;
		}

		this.imageHeights = null;
	}

	public final void drawCentered(Graphics graphics, String text, int y, int color) {
		Font font = graphics.getFont();
		graphics.setColor(color);
		// Centres the text using the current font's width: with screenWidth 176 and a 60-pixel
		// string, x is 58. Anchor 0 is treated as top-left, so y is the top of the text.
		graphics.drawString(text, (this.screenWidth - font.stringWidth(text)) / 2, y, 0);
	}

	public static final void drawText(Graphics graphics, String text, int x, int y, int color) {
		graphics.setColor(color);
		graphics.drawString(text, x, y, 0);
	}

	/**
	 * Draws a black copy one pixel left and one pixel down first, so the coloured text drawn on
	 * top shows a lower-left shadow.
	 */
	public static final void drawShadowText(Graphics graphics, String text, int x, int y, int color) {
		graphics.setColor(0);
		graphics.drawString(text, x - 1, y + 1, 0);
		graphics.setColor(color);
		graphics.drawString(text, x, y, 0);
	}

	/**
	 * index must be below the count given to setImageCount.
	 */
	public final int getImageHeight(int index) {
		return this.imageHeights[index];
	}

	public final void setSmallFont(Graphics graphics) {
		graphics.setFont(this.smallFont);
	}

	public final void setLargeFont(Graphics graphics) {
		graphics.setFont(this.largeFont);
	}

	/**
	 * Pairs with restoreFont so a caller can switch fonts and put the previous one back. Only one
	 * font is held, so a second save overwrites the first.
	 */
	public final void saveFont(Graphics graphics) {
		this.savedFont = graphics.getFont();
	}

	public final void restoreFont(Graphics graphics) {
		graphics.setFont(this.savedFont);
	}
}
