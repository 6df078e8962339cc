/*
 * Starts the first race of a new season and rides until the start lights are out and the lap clock
 * passes 1 s. It then checks three things on the pause menu (screen 63). A 2 s pause adds nothing
 * to the lap clock. A confirmed restart (screen 64) resets the laps and the lights. Quit asks on
 * screen 62, where No returns to the pause menu and Yes goes to the weekend (screen 49).
 */
package GaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

/** The pause menu of a championship race: resume, restart and quit. */
@RunWith(MIDletRunner.class)
public class PauseTest {

    /**
     * Time into the current lap, taken from the game's own clock fields.
     */
    private static long lapClock(Play play) throws Exception {
        return play.time("currentTime") - play.time("lapStartTime");
    }

    @Test
    public void theClockStopsWhilePausedAndRestartAndQuitAskFirst() throws Exception {
        Play.clearSaves();
        final Play play = Play.start();
        play.toMenu();
        play.firstWeekend();
        play.choose(2);
        play.await(3, 8000);
        play.ride(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return play.num("startLightTimer") == 0 && lapClock(play) > 1000;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }, 10000);

        play.key(Play.RIGHT_SOFT);
        play.await(63);
        long paused = play.time("pauseStart") - play.time("lapStartTime");
        Emulator.sleep(2000);
        play.choose(0);
        play.await(3);
        // the clock of the frames after
        Emulator.sleep(200);
        long resumed = lapClock(play);
        // With the pause taken at 1200 ms, the lap clock must read 1200 to 2199 ms after resuming.
        // Had the 2 s pause been counted, it would read at least 3200.
        assertTrue(paused + " then " + resumed, resumed >= paused && resumed < paused + 1000);

        // restart, confirmed: the race begins again
        play.key(Play.RIGHT_SOFT);
        play.await(63);
        play.choose(1);
        play.await(64);
        play.choose(1);
        play.await(3, 8000);
        assertEquals(0, play.at("lapCounts", 0));
        assertTrue(play.num("startLightTimer") > 0);

        // quit: No goes back to the pause menu, Yes to the weekend
        play.key(Play.RIGHT_SOFT);
        play.await(63);
        play.choose(2);
        play.await(62);
        play.choose(0);
        play.await(63);
        play.choose(2);
        play.await(62);
        play.choose(1);
        play.await(49);
    }
}
