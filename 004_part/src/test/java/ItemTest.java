/*
 * Walks onto the jug on level one and checks the score and the blue bar. After the hero steps off,
 * the test waits for the jug to be dropped back onto cell (row 0, column 2).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class ItemTest extends Play {

    @Test
    public void aJugGivesPointsAndChargeAndComesBack() throws Exception {
        start();
        play(0);
        walk(RIGHT, RIGHT);
        assertEquals(5, game.curScore);
        // a charge of 10, two steps, 5 from the jug
        assertEquals(13, game.level.stats.total);
        walk(LEFT);
        // Polls rather than checks once, because the jug only returns when its respawn countdown
        // runs out.
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                Actor top = game.level.stackAt(0, 2).peek();
                return top instanceof BlockActor && ((AnimatedBlock) top.getBlock()).itemKind == 1;
            }
        }, 10000);
    }
}
