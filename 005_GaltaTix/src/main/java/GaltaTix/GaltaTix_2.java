/*
 * MIDlet entry point that creates one GameScreen and starts its game in the constructor, shows it
 * on startApp, and forwards pause and destroy to onHide and unloadAll; quit destroys, then
 * notifies the platform.
 */
package GaltaTix;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GaltaTix_2 extends MIDlet {
	private GaltaTix_2 midlet = null;
	private GameScreen gameScreen = null;

	public GaltaTix_2() {
		midlet = this;
		gameScreen = new GameScreen(this);
		gameScreen.startGame();
	}

	public final void startApp() {
		Display.getDisplay(this).setCurrent(gameScreen);
		gameScreen.onShow();
	}

	public final void destroyApp(boolean unconditional) {
		gameScreen.unloadAll();
	}

	public final void pauseApp() {
		gameScreen.onHide();
	}

	public final void quit() {
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
		midlet = null;
	}
}
