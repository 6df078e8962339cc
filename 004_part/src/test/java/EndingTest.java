/*
 * Drives one run with every level unlocked through the help screen, the credits with the cheat
 * code typed in, and the last two levels. After each group of key presses it blocks in waitState
 * or a polled condition until the game reaches the state the next keys expect. Along the way it
 * checks the scroll positions, the cheat flag, the final score and the values record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class EndingTest extends Play {

    /**
     * Sends more DOWN presses than the text has lines, so the scroll stops at its last position.
     * It waits for scrollPos to reach that position, then sleeps and checks again, so a scroll
     * that runs past it still fails the test.
     */
    static void scrollDown(int keys, final int to) {
        for (int i = 0; i < keys; i++) {
            key(DOWN);
        }
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return (Integer) field(game, "scrollPos") == to;
            }
        }, 5000);
        Emulator.sleep(300);
        assertEquals(to, field(game, "scrollPos"));
    }

    @Test
    public void helpCreditsTheCheatAndTheEnding() throws Exception {
        start(UNLOCKED);
        // help: 24 lines, the last scroll position still shows one
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitState(7);
        scrollDown(30, 23);
        key(FIRE);
        waitState(4);

        // credits scroll to their end; typing *1046# there turns the cheat on and closes them
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitState(14);
        // The character codes are sent one key at a time, in the order typed.
        for (int code : new int[] {42, 49, 48, 52, 54, 35}) {
            key(code);
        }
        waitState(4);
        assertEquals(true, field(game, "cheatOn"));
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitState(14);
        scrollDown(30, 22);
        key(FIRE);
        waitState(4);

        // with the cheat, '*' skips level 24; level 25 is then finished by walking
        select(24);
        key(42);
        waitState(6);
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return game.state == 2 && (Integer) field(game, "currentLevel") == 25;
            }
        }, 15000);
        walk(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, LEFT, LEFT, LEFT, LEFT, LEFT);
        waitState(11);
        waitState(10);
        final int score = game.curScore;
        assertTrue(score > 0);
        waitState(4);
        // The score shown at the end of the run must be the one written to entry 4 of the values
        // record.
        assertEquals(String.valueOf(score), record("values", 4));
    }
}
