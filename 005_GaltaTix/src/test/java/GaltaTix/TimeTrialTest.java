package GaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

/** A time trial lap on a chosen track goes into that track's best times. */
@RunWith(MIDletRunner.class)
public class TimeTrialTest {

    @Test
    public void aLapRidenAloneIsRankedAmongTheTracksBestTimes() throws Exception {
        Fields.clearSaves();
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
        assertEquals(-1, GameScreen.carX2[1]);
        play.ride(new Emulator.Condition() {
            public boolean holds() {
                return play.screen() == 50;
            }
        }, 90000);

        int lap = (int) play.time("bestLapTime");
        int[] times = ((SaveManager) Fields.get(play.game, "controller")).times;
        int rank = 0;
        while (times[48 + rank] != lap) {
            assertTrue("lap " + lap + " not among the best", ++rank < 8);
        }
        assertEquals("PLAYER      ", SaveManager.highScoreTeams[48 + rank]);
        for (int i = 1; i < 8; i++) {
            assertTrue(times[48 + i - 1] <= times[48 + i]);
        }
    }
}
