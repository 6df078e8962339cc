import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

/** The race jobs, run by the game's own loop from the main menu of one running game. */
@RunWith(MIDletRunner.class)
public class RaceTest extends GameTestBase {

    /**
     * One race to the finish serves two jobs: the classification, and the podium of a win, which
     * saves the next track (the crash test takes the other branch).
     */
    @Test
    public void championshipRaceOnTrackZeroEndsInAClassificationAndAWinSavesTheNextTrack() throws Exception {
        Game game = Phone.ready();
        Phone.championship("Ann");
        assertEquals(0, game.selectedTrack);
        Phone.race();
        assertEquals(3, game.aiCars.length);
        Phone.drive(() -> game.raceOver == 1, 60000);
        Phone.await(9, 10000);
        assertFalse(game.player.crashed);
        assertEquals(8, game.menuItems.length);
        for (int i = 0; i < 4; i++) {
            assertTrue(game.menuItems[2 * i][0].startsWith((i + 1) + " - "));
        }
        assertEquals(game.place + " - Ann", game.menuItems[2 * game.place - 2][0]);

        // as after a win
        game.place = 1;
        Emulator.press(Phone.FIRE, () -> game.screenType == 10);
        assertEquals(game.text[31][0], game.menuItems[0][0]);
        Emulator.press(Phone.FIRE, () -> game.screenType == 11);
        assertEquals(game.text[48][0], game.menuItems[0][0]);
        assertEquals(1, Phone.record("tocadata")[4]);
        Phone.choose(1, 0);
    }

    @Test
    public void aCrashEndsInTheCrashedResult() throws Exception {
        Game game = Phone.ready();
        Phone.championship("Bo");
        int track = game.selectedTrack;
        Phone.race();
        Emulator.press(Phone.LEFT);
        Emulator.waitUntil(() -> game.player.crashed, 30000);
        Emulator.release(Phone.LEFT);
        Phone.await(10, 10000);
        assertEquals(4, game.place);
        assertEquals(game.text[34][0], game.menuItems[0][0]);
        Emulator.press(Phone.FIRE, () -> game.screenType == 11);
        assertEquals(game.text[52][0], game.menuItems[0][0]);
        assertEquals(track, game.slotTracks[0]);
        Phone.choose(1, 0);
    }

    /** The road curves away under an unsteered car: on track 0 it is at the verge 3000 units on. */
    @Test
    public void aCurveCarriesAnUnsteeredCarToTheOutside() {
        Game game = Phone.ready();
        Phone.timeTrial(1);
        Emulator.waitUntil(() -> game.player.position > game.gridPosition + 3000, 10000);
        assertTrue(game.player.lateral < -8000);
        Phone.quitRace();
    }

    /** Two rivals just ahead are lower on screen than the player's car, and both are drawn. */
    @Test
    public void twoRivalsBesideThePlayerAreBothDrawn() {
        Game game = Phone.ready();
        Phone.championship("Ann");
        Emulator.press(Phone.FIRE, () -> game.screenType == 13);
        Emulator.press(Phone.FIRE, () -> game.pendingAction == 22 && game.player != null);
        // during the countdown the cars stand still; a drawn car gets its box at its screen place
        for (int i = 0; i < 2; i++) {
            game.aiCars[i].position = game.player.position + 30 + 30 * i;
            game.aiCars[i].boxLeft = -1000;
        }
        Emulator.sleep(300);
        for (int i = 0; i < 2; i++) {
            assertTrue(game.aiCars[i].screenY > game.player.screenY);
            assertNotEquals(-1000, game.aiCars[i].boxLeft);
        }
        Phone.quitRace();
    }

    @Test
    public void aTimeTrialLapCommitsAGhostThatReplays() {
        Game game = Phone.ready();
        Phone.timeTrial(1);
        Phone.drive(() -> game.ghostRecorder.active, 30000);
        GhostRecorder ghost = game.ghostRecorder;
        assertEquals(game.bestTime, game.lapTime);
        assertEquals((game.selectedCar + 2) % 4, ghost.model);
        int start = ghost.position;
        Phone.drive(() -> ghost.position > start + 1000, 5000);
        assertEquals(ghost.position >> 7, ghost.segment);
        Phone.quitRace();
    }

    @Test
    public void hotSeatHandsOverToPlayerTwo() {
        Game game = Phone.ready();
        Phone.timeTrial(2);
        assertEquals(0, game.carIndex);
        Car first = game.player;
        Phone.drive(() -> game.carIndex == 1, 30000);
        assertNotEquals(first, game.player);
        assertEquals(game.gridPosition, game.player.position);
        assertTrue(game.bestLapTimes[0] > 0);
        assertEquals(0, game.bestLapTimes[1]);
        Phone.quitRace();
    }

    @Test
    public void pauseMenuContinuesTheRaceAndQuitsIt() {
        Game game = Phone.ready();
        Phone.timeTrial(1);
        Emulator.press(Phone.SOFT1, () -> game.state == 22 && game.screenType == 1);
        long tick = game.tickCount;
        Emulator.sleep(300);
        assertEquals(tick, game.tickCount);
        Emulator.press(Phone.FIRE, () -> game.state == 0 && game.tickCount > tick);
        assertEquals(22, game.pendingAction);
        Phone.quitRace();
        assertEquals(game.text[0][0], game.menuItems[0][0]);
    }
}
