package GaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

/** The first weekend of a new season, after a quick race, on the game's own loop. */
@RunWith(MIDletRunner.class)
public class ChampionshipRoundTest {

    @Test
    public void practiceQualifyingAndTheRaceScoreAndOpenTheNextRound() throws Exception {
        Play.clearSaves();
        final Play play = Play.start();
        play.toMenu();

        // a quick race finished on the third track leaves neither its track nor points to the season
        play.quickRace(2);
        play.ride(play.finished(), 90000);
        play.key(Play.RIGHT_SOFT);
        play.await(26);
        play.key(Play.RIGHT_SOFT);
        play.await(25);
        play.firstWeekend();
        assertEquals(0, GameScreen.bikeType);
        assertEquals(0, GameScreen.riderPoints[0]);

        // practice, alone on the track, left through the pause menu
        play.choose(0);
        play.await(3, 8000);
        assertEquals(-1, GameScreen.slotKind[1]);
        play.quit();
        play.await(49);

        // qualifying: one timed lap, then the session is ended; the lap sets the grid place
        play.choose(1);
        play.await(3, 8000);
        play.ride(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return play.time("bestLapTime") > 0;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }, 90000);
        play.quit();
        Emulator.waitUntil(play.finished(), 3000);
        int[] reference = ((SaveManager) Emulator.read(play.game, "saveManager")).referenceTimes;
        int grid = 1;
        for (int i = 0; i < 7; i++) {
            grid += play.time("bestLapTime") > reference[i] ? 1 : 0;
        }
        assertEquals(grid, play.num("racePosition"));
        play.key(Play.RIGHT_SOFT);
        play.await(49);

        // the race, from that place on the grid
        play.choose(2);
        play.await(3, 8000);
        assertEquals(grid, play.num("racePosition"));
        assertEquals(0, GameScreen.bikeType);
        play.ride(play.finished(), 90000);
        int place = play.num("racePosition");
        assertEquals(SaveManager.racePoints[place - 1], GameScreen.riderPoints[0]);
        play.key(Play.RIGHT_SOFT);
        assertEquals(1, play.num("showStandings"));
        for (int i = 1; i < 8; i++) {
            assertTrue(GameScreen.riderPoints[GameScreen.riderOrder[i - 1]] >= GameScreen.riderPoints[GameScreen.riderOrder[i]]);
        }
        play.key(Play.RIGHT_SOFT);
        if (place < 4) {
            // upgrade points for a podium
            play.await(52);
            play.keys(Play.RIGHT, 4 - place);
            play.key(Play.LEFT_SOFT);
        }
        play.await(49);
        assertEquals(2, GameScreen.championshipRound);

        // round 2 opens from the calendar
        play.key(Play.RIGHT_SOFT);
        play.await(48);
        play.choose(1);
        play.await(49);
        assertEquals(1, GameScreen.bikeType);
    }
}
