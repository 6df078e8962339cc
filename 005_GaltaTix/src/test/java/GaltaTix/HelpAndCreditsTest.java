/*
 * Walks the help pages and the credits from the main menu. Item 3 opens help on screen 29, and the
 * left soft key steps forward through screens 30 and 70. The right soft key steps back page by
 * page to the menu. The credits, item 4 of the options list (screen 28), run on screen 56 and lead
 * back through 28.
 */
package GaltaTix;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class HelpAndCreditsTest {

    @Test
    public void helpPagesAndCreditsOpenAndReturn() throws Exception {
        final Play play = Play.start();
        play.toMenu();
        play.choose(3);
        play.await(29);
        // the first page is longer than the panel: down scrolls it by a line
        play.key(Play.DOWN);
        // Fails unless firstTextLine reaches 1 within 1 s of the press.
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return play.num("firstTextLine") == 1;
            }
        }, 1000);
        play.key(Play.LEFT_SOFT);
        play.await(30);
        play.key(Play.LEFT_SOFT);
        play.await(70);
        play.key(Play.RIGHT_SOFT);
        play.await(30);
        play.key(Play.RIGHT_SOFT);
        play.await(29);
        play.key(Play.RIGHT_SOFT);
        play.await(25);

        play.choose(2);
        play.choose(4);
        play.await(56);
        // the credits start at the bottom and roll up
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return play.num("scrollOffset") < 150;
            }
        }, 3000);
        play.key(Play.RIGHT_SOFT);
        play.await(28);
        play.key(Play.RIGHT_SOFT);
        play.await(25);
    }
}
