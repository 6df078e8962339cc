/*
 * Runs one GameScreen as the MIDlet's screen: starting shows it and starts its thread, pausing
 * stops the thread, and destroying stops sound before the thread.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class MainMIDlet extends MIDlet {

    private final GameScreen game;

    public MainMIDlet() {
        game = new GameScreen(this);
    }

    public void startApp() {
        show(game);
        game.startThread();
    }

    public void show(Displayable disp) {
        Display.getDisplay(this).setCurrent(disp);
    }

    public void pauseApp() {
        game.stopThread();
    }

    public void destroyApp(boolean unconditional) {
        game.stopSound();
        game.stopThread();
    }

    public void exitApp() {
        // The platform skips destroyApp after notifyDestroyed, so cleanup must run first.
        destroyApp(false);
        notifyDestroyed();
    }
}
