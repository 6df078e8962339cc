package GaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.MIDletRunner;

/** A quick race on the first track, ridden by the game's own loop to its results page. */
@RunWith(MIDletRunner.class)
public class QuickRaceTest {

    @Test
    public void aOneLapRaceEndsOnTheResultsWithAPlace() throws Exception {
        Play.clearSaves();
        Play play = Play.start();
        play.toMenu();
        play.quickRace(0);
        assertEquals(0, GameScreen.bikeType);
        assertEquals(1, GameScreen.raceLaps);
        play.ride(play.finished(), 90000);

        // the start crossing, then the lap's
        assertEquals(2, play.at("lapCounts", 0));
        int place = play.num("racePosition");
        assertTrue("place " + place, place >= 1 && place <= 8);
        assertTrue(play.time("bestLapTime") > 0);
        // no championship points for a quick race
        for (int i = 0; i < 8; i++) {
            assertEquals(0, GameScreen.riderPoints[i]);
        }
        play.key(Play.RIGHT_SOFT);
        play.await(26);
    }
}
