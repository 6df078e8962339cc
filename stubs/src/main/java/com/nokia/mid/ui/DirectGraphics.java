/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves.
 * Only the members the games call; it draws through the MIDP Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_180 = 180;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void setARGBColor(int argbColor) {
        g.setColor(argbColor & 0xFFFFFF);
    }

    /** Draws the whole image flipped and/or turned as the manipulation says, inside the current clip. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        if ((manipulation & 0x1FFF) == ROTATE_180) {
            flipH = !flipH;
            flipV = !flipV;
        }
        int transform = flipH ? (flipV ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                : (flipV ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Fills the polygon of nPoints corners, read from xPoints[xOffset..] and yPoints[yOffset..],
     * in argbColor; a colour that is not opaque is blended over what is drawn already.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        if (nPoints < 3) {
            return;
        }
        int left = g.getClipX(), right = left + g.getClipWidth();
        int top = g.getClipY(), bottom = top + g.getClipHeight();
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        left = Math.max(left, minX);
        right = Math.min(right, maxX);
        top = Math.max(top, minY);
        bottom = Math.min(bottom, maxY);
        if (left >= right || top >= bottom) {
            return;
        }
        boolean opaque = (argbColor >>> 24) == 0xFF;
        // A translucent fill is blended through an image of the covered box, drawn in place.
        int width = right - left;
        int[] pixels = opaque ? null : new int[width * (bottom - top)];
        int oldColor = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        int[] crossings = new int[nPoints];
        for (int y = top; y < bottom; y++) {
            // Even-odd rule, sampled at the middle of the pixel row.
            int count = 0;
            for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                int yi = yPoints[yOffset + i], yj = yPoints[yOffset + j];
                if ((yi <= y) != (yj <= y)) {
                    int xi = xPoints[xOffset + i], xj = xPoints[xOffset + j];
                    crossings[count++] = xi + (int) (((long) (xj - xi) * (2 * (y - yi) + 1)) / (2 * (yj - yi)));
                }
            }
            for (int a = 1; a < count; a++) {
                for (int b = a; b > 0 && crossings[b - 1] > crossings[b]; b--) {
                    int t = crossings[b];
                    crossings[b] = crossings[b - 1];
                    crossings[b - 1] = t;
                }
            }
            for (int k = 0; k + 1 < count; k += 2) {
                int from = Math.max(crossings[k], left), to = Math.min(crossings[k + 1], right);
                if (from >= to) {
                    continue;
                }
                if (opaque) {
                    g.fillRect(from, y, to - from, 1);
                } else {
                    for (int p = (y - top) * width + from - left, end = p + to - from; p < end; p++) {
                        pixels[p] = argbColor;
                    }
                }
            }
        }
        if (!opaque) {
            g.drawImage(Image.createRGBImage(pixels, width, bottom - top, true), left, top, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(oldColor);
    }
}
