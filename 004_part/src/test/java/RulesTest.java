/*
 * Checks one rule of the playfield per test, each on its own level, reached through the level
 * chooser with every level unlocked. start(UNLOCKED) runs once for the class, and quit() after
 * each test returns to the main menu, so the next select() begins from there. The hero's cell
 * comes from hero(), and busy() and waitHero() wait until a cell has settled before the test reads
 * it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

/** The rules of the playfield, each on the level that brings it in. */
@RunWith(MIDletRunner.class)
public class RulesTest extends Play {

    @BeforeClass
    public static void unlocked() throws Exception {
        // UNLOCKED stores level 25, which is where select() counts its LEFT presses from.
        start(UNLOCKED);
    }

    @After
    public void back() {
        // A test that quits partway, as the well test does, selects again afterwards, so this quit
        // still has a level to leave.
        quit();
    }

    static boolean busy(int r, int c) {
        // Calls the level's busy method with the boxed row and column; the result is unboxed from
        // the Boolean it returns.
        return (Boolean) Emulator.call(game.level, "busy", r, c);
    }

    static void waitHero(final int r, final int c) {
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                int[] h = hero();
                // hero() returns null while no enabled AnimatedActor stands on the field, so that
                // case keeps the wait going.
                return h != null && h[0] == r && h[1] == c && !busy(r, c);
            }
        }, 10000);
    }

    @Test
    public void theHeroClimbsOneBlockAtMost() {
        select(3);
        // The step down is expected to be refused, leaving the hero on the start cell (0, 0).
        walk(DOWN);
        assertArrayEquals(new int[] {0, 0}, hero());
        walk(RIGHT, RIGHT);
        assertArrayEquals(new int[] {0, 2}, hero());
    }

    @Test
    public void withTheForkTheHeroBeatsAMole() {
        select(5);
        walk(RIGHT);
        assertTrue(game.level.stats.value > 0);
        // Waits up to 10 seconds for an AnimatedActor to come to the top of the stack at row 2,
        // column 3.
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return game.level.stackAt(2, 3).peek() instanceof AnimatedActor;
            }
        }, 10000);
        walk(RIGHT, RIGHT);
        Emulator.waitUntil(new Emulator.Condition() {
            // Holds only once no disabled AnimatedActor lies on top of rows 0 to 2 of column 3.
            public boolean holds() {
                for (int r = 0; r < 3; r++) {
                    if (game.level.stackAt(r, 3).peek() instanceof AnimatedActor && !((AnimatedActor) game.level.stackAt(r, 3).peek()).enabled) {
                        return false;
                    }
                }
                return true;
            }
        }, 10000);
        // Three lives means the meeting with the mole cost none.
        assertEquals(3, field(game, "lives"));
    }

    @Test
    public void aWellFillsTheWaterAndWithNoneLeftTheHeroFaints() {
        select(8);
        walk(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, LEFT, LEFT, LEFT);
        // ten steps used the charge of 10; the well fills it to the cap of normal
        assertEquals(15, game.level.stats.total);
        quit();

        select(9);
        // Ten steps with no well on the way spend the whole charge.
        walk(DOWN, UP, DOWN, UP, DOWN, UP, DOWN, UP, DOWN, UP);
        assertEquals(0, game.level.stats.total);
        // One more step with nothing left makes the hero faint, which takes one of the 3 lives.
        walk(DOWN);
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return (Integer) field(game, "lives") == 2;
            }
        }, 10000);
    }

    @Test
    public void aRaftCarriesTheHeroOverTheWater() {
        select(12);
        walk(RIGHT, DOWN);
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // The raft has to be settled at (1, 2) before the next step onto it.
                return game.level.stackAt(1, 2).peek().getBlock().solid && !busy(1, 2);
            }
        }, 10000);
        walk(RIGHT);
        waitHero(1, 3);
        walk(RIGHT);
        waitHero(1, 4);
    }

    @Test
    public void hiddenGroundShowsOnceTheHeroStoodOnIt() {
        select(20);
        int[][] flags = (int[][]) field(game.level, "flags");
        // Bit 8 of a cell's flags marks it hidden; it clears on (0, 1) once stood on, while (0, 2)
        // stays hidden.
        assertEquals(8, flags[0][1] & 8);
        walk(RIGHT);
        assertArrayEquals(new int[] {0, 1}, hero());
        assertEquals(0, flags[0][1] & 8);
        assertEquals(8, flags[0][2] & 8);
    }

    @Test
    public void aStopCellHoldsTheHeroUntilHash() {
        select(22);
        walk(RIGHT);
        assertTrue(game.level.dialogOpen);
        walk(RIGHT);
        assertArrayEquals(new int[] {0, 1}, hero());
        // Key code 35 is '#' on a MIDP keypad, the key that closes the stop cell's dialog.
        walk(35);
        assertFalse(game.level.dialogOpen);
        walk(RIGHT);
        assertArrayEquals(new int[] {0, 2}, hero());
    }
}
