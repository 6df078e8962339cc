/*
 * Picks level 2 from the level list. It checks that the MSG1 text is set, and that it is empty
 * after FIRE. It then pauses and resumes with a step on each side, quits, and starts level 2 again
 * to check that moveCount is back at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class MenuTest extends Play {

    static String text(String key) {
        return ((Localization) field(game, "textBundle")).getString(key);
    }

    @Test
    public void levelSelectMessagesAndPause() throws Exception {
        start(UNLOCKED);
        key(FIRE);
        // Twenty-three LEFT presses move the selection to level 2, which the assertion after the
        // state change confirms.
        for (int i = 2; i < 25; i++) {
            key(LEFT);
        }
        key(FIRE);
        waitState(16);
        assertEquals(2, field(game, "currentLevel"));
        assertTrue(text("MSG1").length() > 0);
        key(FIRE);
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return game.state == 2 && text("MSG1").length() == 0;
            }
        }, 5000);
        walk(RIGHT);
        Emulator.sleep(300);
        key(SOFT_RIGHT);
        waitState(4);
        key(FIRE);
        waitState(2);
        walk(RIGHT);
        // The two RIGHT steps, one before the pause and one after it, leave entry 1 of hero() at
        // 2.
        assertEquals(2, hero()[1]);
        quit();
        // the moves of the game quit do not count against the next game's bonus
        select(2);
        assertEquals(0, field(game, "moveCount"));
    }
}
