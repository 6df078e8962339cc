/*
 * Loses three lives on level one: a fall, then a meeting with the mole, then a last fall. After
 * each of the first two, it checks the hero is back on (0, 0); the last loss must reach state 10.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class LivesTest extends Play {

    /**
     * Needs state 2 as well as the count, so the hero's position is read only after play is back
     * in that state.
     */
    static void waitLives(final int lives) {
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return (Integer) field(game, "lives") == lives && game.state == 2;
            }
        }, 20000);
    }

    @Test
    public void fallingOrAnEnemyCostsALifeAndTheLastOneEndsTheGame() throws Exception {
        start();
        play(0);
        walk(RIGHT, DOWN);
        waitLives(2);
        assertArrayEquals(new int[] {0, 0}, hero());

        // the mole walks along the bottom row; down again while it blocks the way in
        walk(DOWN, DOWN);
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // DOWN is pressed again on every poll until the hero and the mole meet, whether
                // the hero walks into the mole or the mole walks into the hero.
                walk(DOWN);
                return (Integer) field(game, "lives") == 1;
            }
        }, 20000);
        waitLives(1);
        assertArrayEquals(new int[] {0, 0}, hero());

        walk(RIGHT, DOWN);
        waitState(10);
    }
}
