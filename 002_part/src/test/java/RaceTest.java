/*
 * Plays races from the game menu to their end, driven by the game's own loop, and checks each way
 * a race can end as well as pausing, hills and off-road slowing. launch starts the game once and
 * opens menu state 4, the game menu. Before each test, level0 puts the level byte back to 0. Each
 * test enters a race through race(), then usually pauses, edits live race arrays or RaceGame
 * fields, and resumes so that the game's own rules settle the outcome. Each test finishes on menu
 * state 4, because race() begins with a choice made from that menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

/**
 * Races started from the game menu and driven by the game's own loop. Long stretches are cut short
 * while the race is paused: the tests move the cars or the clock, then let the game's rules act.
 */
@RunWith(MIDletRunner.class)
public class RaceTest {
    /**
     * Live arrays of the race now loaded; race() fetches them again each time, and writes made to
     * them while paused move the cars.
     */
    private static int[] player;
    private static int[] rival;
    private static short[] car;

    @BeforeClass
    public static void launch() throws Exception {
        Play.start();
        // Entry 0 leads to menu state 4, the game menu every race starts from.
        Play.choose(0, 4);
    }

    @AfterClass
    public static void leave() throws Exception {
        Play.quit();
    }

    @Before
    public void level0() {
        // Byte 17 is the one a won race raises, from 0 to 1 in the first test; the last test sets
        // it to 6, so it is reset here for every test.
        TSU.Player_Data[17] = 0;
    }

    @Test
    public void aWonRaceOnLevel0SavesTheRecordAndAdvancesTheLevel() throws Exception {
        race();
        // The countdown is left to run at full length here.
        go(false);
        // Waits until player[1] is more than 400 above rival[1], for example 5000 against 4500.
        Emulator.waitUntil(() -> rival[1] - player[1] < -400, 20000);
        pause();
        // rival[0] ends up above player[0] by exactly player[1] minus rival[1]: with 5000 and 4500
        // that gives 2500 against 2000.
        rival[0] = 2000 + player[1] - rival[1];
        player[0] = 2000;
        resume();
        // Phase 3 is the result phase, and a raceResult of 0 is a win.
        Emulator.waitUntil(() -> phase() == 3, 5000);
        assertEquals((byte) 0, Play.race("raceResult"));
        // The first digit of each of the four time rows is copied before leaving the result
        // screen, to compare with the save.
        byte[] time = new byte[4];
        for (int i = 0; i < 4; i++) {
            time[i] = TextRenderer.timeDigits[i][0];
        }
        // Select on a won result leads to menu state 15, which must show frame set 4.
        toMenu(15);
        assertSame(((byte[][][]) Play.menu("stateFrames"))[4], Play.menu("currentFrame"));
        byte[] saved = Play.saved();
        // Save bytes 37 to 40 hold the race time digits, and the twelve bytes from 3 are repeated
        // from 23.
        assertArrayEquals(time, Arrays.copyOfRange(saved, 37, 41));
        assertArrayEquals(Arrays.copyOfRange(saved, 3, 15), Arrays.copyOfRange(saved, 23, 35));
        // Going on from state 16 writes the next level, 1, into byte 17; select(4) then returns to
        // the game menu.
        Play.select(16);
        assertEquals(1, Play.saved()[17]);
        Play.select(4);
    }

    @Test
    public void crossingTheLineBehindTheRivalLoses() throws Exception {
        raceAndGo();
        pause();
        // The rival is put 20000 ahead and player[0] is cut to 500, so the race ends with the
        // rival in front, result 1.
        rival[1] = player[1] + 20000;
        player[0] = 500;
        resume();
        assertResult(1);
    }

    @Test
    public void sevenMinutesEndTheRace() throws Exception {
        raceAndGo();
        pause();
        // Seven minutes is 420000 ms, so 419900 leaves 100 ms before the limit ends the race with
        // result 2.
        Play.set(RaceGame.class, "elapsedTime", 419900);
        resume();
        assertResult(2);
    }

    @Test
    public void rammingTheRivalWithTheLastHitWrecksTheCar() throws Exception {
        raceAndGo();
        pause();
        ((byte[]) Play.race("playerStats"))[8] = 1;
        // The rival is put 5 ahead in both rival[1] and opponentGap, with its car[0] at 0 and the
        // same car[2] as the player, so the two cars touch and result 3 follows.
        rival[1] = player[1] + 5;
        Play.set(RaceGame.class, "opponentGap", 5);
        short[] rivalCar = (short[]) Play.race("opponentCar");
        rivalCar[0] = 0;
        rivalCar[2] = car[2];
        resume();
        assertResult(3);
    }

    @Test
    public void takingTheOtherBranchAtAForkLosesTheRival() throws Exception {
        raceAndGo();
        pause();
        byte[] stats = (byte[]) Play.race("playerStats");
        byte[] rivalStats = (byte[]) Play.race("opponentStats");
        // The player goes to the last step of segment 0, branch 0. Lengths are kept in thousands,
        // so a last length of 12 puts distance at 11900, 100 short of the fork.
        int steps = ((byte[][][]) Play.race("segmentLengths"))[0][0].length;
        stats[2] = (byte) (steps - 1);
        Play.set(RaceGame.class, "distance", ((byte[][][]) Play.race("segmentLengths"))[0][0][steps - 1] * 1000 - 100);
        // A negative car[2] picks branch 1, while the rival is already on segment 1, branch 2,
        // 8000 ahead, so the two are on different branches.
        car[2] = -30;
        ((byte[][]) Play.race("forkBranches"))[0][1] = 1;
        rivalStats[0] = 1;
        rivalStats[1] = 2;
        rivalStats[2] = 0;
        rival[1] = player[1] + 8000;
        resume();
        // stats[0] turns to 1 once the fork is passed, and stats[1] records the branch taken.
        Emulator.waitUntil(() -> stats[0] == 1, 3000);
        assertEquals(1, stats[1]);
        assertResult(4);
    }

    @Test
    public void theRivalFollowsThePlayerDownTheRightBranch() throws Exception {
        raceAndGo();
        pause();
        byte[] rivalStats = (byte[]) Play.race("opponentStats");
        int steps = ((byte[][][]) Play.race("segmentLengths"))[0][0].length;
        int end = ((byte[][][]) Play.race("segmentLengths"))[0][0][steps - 1] * 1000;
        ((byte[]) Play.race("playerStats"))[2] = (byte) (steps - 1);
        Play.set(RaceGame.class, "distance", end - 100);
        // A positive car[2] takes branch 2; the rival is placed 900 behind in both rival[1] and
        // opponentGap, and 1000 short of the fork.
        car[2] = 30;
        rivalStats[2] = (byte) (steps - 1);
        Play.set(RaceGame.class, "opponentDistance", end - 1000);
        rival[1] = player[1] - 900;
        Play.set(RaceGame.class, "opponentGap", -900);
        resume();
        Emulator.waitUntil(() -> rivalStats[0] == 1, 5000);
        assertEquals(2, rivalStats[1]);
        quitRace();
    }

    @Test
    public void pauseContinuesWithoutCountingAndQuitsToTheGameMenu() throws Exception {
        raceAndGo();
        pause();
        // While paused, elapsedTime must stay the same for 400 ms, then grow again once play
        // resumes.
        int elapsed = (Integer) Play.race("elapsedTime");
        Emulator.sleep(400);
        assertEquals(elapsed, Play.race("elapsedTime"));
        resume();
        Emulator.waitUntil(() -> (Integer) Play.race("elapsedTime") > elapsed, 2000);
        pause();
        Emulator.press(Play.DOWN, () -> TextRenderer.pauseState == 1);
        Emulator.press(Play.SELECT, () -> Play.race("trackData") == null && Play.menu("state").equals(4) && !InputCanvas.inputLocked);
    }

    @Test
    public void hillsFollowTheLevelsHeightTable() throws Exception {
        raceAndGo();
        final Object before = Play.race("hillTarget");
        // The hill target must change twice, each change within 8 seconds.
        Emulator.waitUntil(() -> !Play.race("hillTarget").equals(before), 8000);
        final Object first = Play.race("hillTarget");
        Emulator.waitUntil(() -> !Play.race("hillTarget").equals(first), 8000);
        quitRace();
    }

    @Test
    public void offRoadSlowingLastsOnlyWhileOffTheRoad() throws Exception {
        raceAndGo();
        pause();
        // car[2] at -70 puts the car off the road, and 0 brings it back, clearing offRoad.
        car[2] = -70;
        resume();
        Emulator.waitUntil(() -> (Boolean) Play.race("offRoad"), 2000);
        pause();
        car[2] = 0;
        resume();
        Emulator.waitUntil(() -> !(Boolean) Play.race("offRoad"), 2000);
        quitRace();
    }

    @Test
    public void winningTheLastRaceResetsTheProgress() throws Exception {
        // Bytes 15, 16 and 17 are set to 1, 3 and 6, the progress that a win resets to 0, 0, 0 and
        // -1.
        TSU.Player_Data[15] = 1;
        TSU.Player_Data[16] = 3;
        TSU.Player_Data[17] = 6;
        raceAndGo();
        pause();
        rival[1] = player[1] - 5000;
        player[0] = 500;
        resume();
        Emulator.waitUntil(() -> phase() == 3, 5000);
        assertEquals((byte) 0, Play.race("raceResult"));
        // After the last race, a win leads through menu states 17, 18 and 19 before the main menu.
        toMenu(17);
        Play.select(18);
        Play.select(19);
        Play.select(0);
        byte[] saved = Play.saved();
        assertArrayEquals(new byte[] {0, 0, 0, -1}, Arrays.copyOfRange(saved, 15, 19));
        // Returns to the game menu for the tests that follow.
        Play.choose(0, 4);
    }

    /** From the game menu through the status and briefing screens into the race's start. */
    private static void race() {
        Play.choose(0, 12);
        Play.choose(0, 13);
        // Menu states 12 and 13 lead to the briefing; the race is ready once trackData is loaded,
        // the phase is 0 and menuShown is set.
        Emulator.press(Play.SELECT, () -> TextRenderer.transitionDone);
        Emulator.waitUntil(() -> Play.race("trackData") != null && phase() == 0 && (Boolean) Play.race("menuShown"), 10000);
        player = (int[]) Play.race("playerPosition");
        rival = (int[]) Play.race("opponentPosition");
        car = (short[]) Play.race("playerCar");
    }

    /** Select starts the countdown; skipping it leaves one step before the start. */
    private static void go(boolean skipCountdown) {
        // Select moves the phase from 0 to 1, the countdown. A countdown of 1500 leaves one step,
        // and phase 2 is the race itself.
        Emulator.press(Play.SELECT, () -> phase() == 1);
        if (skipCountdown) {
            Play.set(RaceGame.class, "countdown", 1500);
        }
        Emulator.waitUntil(() -> phase() == 2, 8000);
    }

    private static void raceAndGo() {
        race();
        go(true);
        // Waits for car[0] to pass 60 before any test edits the race.
        Emulator.waitUntil(() -> car[0] > 60, 3000);
    }

    private static byte phase() {
        return (Byte) Play.race("phase");
    }

    private static void pause() {
        // pauseState is 0 while paused, 1 with the quit entry chosen, and -1 while racing.
        Emulator.press(Play.HASH, () -> TextRenderer.pauseState == 0);
    }

    private static void resume() {
        Emulator.press(Play.SELECT, () -> TextRenderer.pauseState == -1);
    }

    private static void quitRace() {
        pause();
        Emulator.press(Play.DOWN, () -> TextRenderer.pauseState == 1);
        Emulator.press(Play.SELECT, () -> Play.race("trackData") == null && Play.menu("state").equals(4) && !InputCanvas.inputLocked);
    }

    /** Select on the result screen returns to the menu state the result leads to. */
    private static void toMenu(int state) {
        // Waits for the track to be unloaded, the menu state to be set and input to be unlocked
        // before returning.
        Emulator.press(Play.SELECT, () -> Play.race("trackData") == null && Play.menu("state").equals(state) && !InputCanvas.inputLocked);
    }

    /** A lost race: its result, then the after-race screen, left for the game menu. */
    private static void assertResult(int result) {
        Emulator.waitUntil(() -> phase() == 3, 5000);
        assertEquals((byte) result, Play.race("raceResult"));
        // A lost result leads to menu state 14, and its entry 1 goes back to the game menu.
        toMenu(14);
        Play.choose(1, 4);
    }
}
