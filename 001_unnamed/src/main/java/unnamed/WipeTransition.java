/*
 * Covers the screen with a solid color one step per paint call: mode 0 moves vertical bars with
 * staggered starts and rising speed, and other modes fill horizontal slices top-down as a frame
 * counter rises.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws one frame per paint call. In mode 0 paint returns true once the wipe is finished; in the
 * slice modes it returns false once the screen is covered.
 */
public class WipeTransition {

	private int barCount = 10;

	/**
	 * -1 marks the mode 0 layout as not yet built.
	 */
	private int barWidth = -1;

	private int[] barY = new int[barCount];

	private int[] barSpeed = new int[barCount];

	private int width;

	private int height;

	private int mode;

	private int slices = 20;

	private int frame = 0;

	private int color;

	public int speedDivisor = 2;

	public WipeTransition(int width, int height, int mode, int color) {
		this.width = width;
		this.height = height;
		this.mode = mode;
		this.color = color;
	}

	public boolean paint(Graphics graphics) {
		if (mode == 0) {
			if (barWidth == -1) {
				barWidth = width / barCount + 1;
				for (int i = 0; i < barCount; ++i) {
					// Bar i covers its whole column for 2i frames, counting up by one each call,
					// before it starts moving.
					barY[i] = -i * 2;
				}
			}

			boolean allOver = true;
			// Positions are kept in 64ths of a pixel, so >> 6 gives pixels.
			if ((barY[barY.length - 1] >> 6) < height) {
				allOver = false;
				graphics.setColor(color);
				for (int i = 0; i < barCount; ++i) {
					if (barY[i] < 0) {
						++barY[i];
						graphics.fillRect(i * barWidth, 0, barWidth, height);
					} else {
						if (i % 2 == 0) {
							graphics.fillRect(i * barWidth, barY[i] >> 6,
									barWidth, height - (barY[i] >> 6) + 1);
						} else {
							graphics.fillRect(i * barWidth, 0, barWidth,
									height - (barY[i] >> 6));
						}

						barY[i] += barSpeed[i];
						// Speeds start at 0 and grow by 30 each frame, so bars accelerate.
						barSpeed[i] += 30;
					}
				}
			}
			return allOver;
		} else {
			if (frame == 0) {
				barWidth = height / slices;
			}

			graphics.setColor(color);
			// the result follows the last slice drawn: true if it was partial
			boolean lastSlicePartial = true;
			for (int i = 0; i <= slices + 1; ++i) {
				// With barWidth 16, frame 10 and speedDivisor 2, slice 3 gives 48 + 5 - 1 = 52 and
				// fills 4 rows; -i / 3 delays lower slices.
				int fillBottom = i * barWidth + frame / speedDivisor
						- i / 3;
				if (fillBottom > i * barWidth && fillBottom <= i * barWidth + barWidth) {
					graphics.fillRect(0, i * barWidth, width, fillBottom - i
							* barWidth);
					lastSlicePartial = true;
				} else if (fillBottom > i * barWidth + barWidth) {
					graphics.fillRect(0, i * barWidth, width, barWidth);
					lastSlicePartial = false;
				}
			}
			++frame;
			return lastSlicePartial;
		}
	}
}
