/*
 * Drives the main menu's exit prompt (screen 60) twice. The first time, item 0 returns to the main
 * menu (screen 25). The second time, DOWN highlights Yes and the select key takes the game off the
 * display, leaving its ready flag false.
 */
package GaltaTix;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class ExitTest {

    @Test
    public void exitAsksFirstAndQuitsOnYes() throws Exception {
        final Play play = Play.start();
        play.toMenu();
        play.key(Play.RIGHT_SOFT);
        play.await(60);
        play.choose(0);
        play.await(25);
        play.key(Play.RIGHT_SOFT);
        play.await(60);
        play.key(Play.DOWN);
        // Yes: the game ends, so the key is not released
        Emulator.press(Play.FIRE);
        // Polls every 10 ms until the display shows anything but the game, and fails after 5 s.
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() != play.game;
            }
        }, 5000);
        assertFalse((Boolean) Emulator.read(play.game, "ready"));
    }
}
