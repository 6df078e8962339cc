/*
 * Starts a time trial on item 6 of the track list (screen 33) with nobody else on the track, and
 * rides until screen 50. It then checks that the best lap is among entries 48 to 55 of the save
 * manager's times, that the player's name sits at the same rank, and that the entries rise. A
 * restarted game must read the same entries back.
 */
package GaltaTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

/** A time trial lap on a chosen track goes into that track's best times, which are saved. */
@RunWith(MIDletRunner.class)
public class TimeTrialTest {

    @Test
    public void aLapRidenAloneIsRankedAmongTheTracksBestTimes() throws Exception {
        Play.clearSaves();
        final Play play = Play.start();
        play.toMenu();
        play.choose(0);
        play.await(26);
        play.choose(2);
        play.await(31);
        play.choose(1);
        play.await(33);
        play.choose(6);
        play.await(31);
        play.choose(0);
        play.await(3, 8000);
        assertEquals(6, GameScreen.bikeType);
        // nobody else on the track
        assertEquals(-1, GameScreen.slotKind[1]);
        play.ride(new Emulator.Condition() {
            public boolean holds() {
                return play.screen() == 50;
            }
        }, 90000);

        int lap = (int) play.time("bestLapTime");
        int[] times = ((SaveManager) Emulator.read(play.game, "saveManager")).times;
        int rank = 0;
        // Counts the rank up from 0 and fails once it reaches 8, so the lap must match one of
        // those eight entries.
        while (times[48 + rank] != lap) {
            assertTrue("lap " + lap + " not among the best", ++rank < 8);
        }
        assertEquals("PLAYER      ", SaveManager.highScoreTeams[48 + rank]);
        for (int i = 1; i < 8; i++) {
            assertTrue(times[48 + i - 1] <= times[48 + i]);
        }

        // the table is saved, and a restarted game reads it back
        Play again = Play.restart();
        // The test class stays in the old loader, so the restarted game's save manager and its
        // static name table are reached only by reflection.
        int[] read = (int[]) Emulator.read(Emulator.read(again.game, "saveManager"), "times");
        assertArrayEquals(Arrays.copyOfRange(times, 48, 56), Arrays.copyOfRange(read, 48, 56));
        assertEquals("PLAYER      ", ((String[]) Emulator.get("GaltaTix.SaveManager", "highScoreTeams"))[48 + rank]);
    }
}
