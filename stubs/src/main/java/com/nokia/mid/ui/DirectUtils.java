/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves.
 * Only the members the games call.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
