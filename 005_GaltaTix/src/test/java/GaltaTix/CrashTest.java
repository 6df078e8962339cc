/*
 * Checks a crash: with throttle held and steering left before the first bend of track 0, the bike
 * hits the board. The crash runs its timer down to zero with the speed at 0, and the bike can then
 * accelerate again.
 */
package GaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

/** Running wide into the board on the outside of the first bend of track 0. */
@RunWith(MIDletRunner.class)
public class CrashTest {

    @Test
    public void aBoardHitAtSpeedSpinsTheBikeToAStopAndItRidesOnAfterwards() throws Exception {
        Play.clearSaves();
        final Play play = Play.start();
        play.toMenu();
        play.quickRace(0);
        // the bend turns right 48900 along; its board stands on the left from 48800 to 50400
        play.ride(play.past(42000), 30000);
        // Throttle and steering left are held together, which carries the bike wide into the board
        // on the left.
        Emulator.press(Play.UP);
        Emulator.press(Play.LEFT);
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // Past 53000 the board, which ends at 50400, is behind the bike, so the wait
                    // ends even if no crash came and the assertion below reports it; checked
                    // exceptions from the reads are rethrown unchecked.
                    return play.num("crashTimer") > 0 || play.at("distances", 0) > 53000;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }, 10000);
        Emulator.release(Play.LEFT);
        Emulator.release(Play.UP);
        assertTrue("no crash", play.num("crashTimer") > 0);

        // The crash timer counts down to 0 within 3 seconds.
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return play.num("crashTimer") == 0;
            }
        }, 3000);
        // The spin leaves the bike standing still.
        assertEquals(0, play.at("speeds", 0));
        Emulator.press(Play.UP);
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // Going past a speed of 100 within 3 seconds shows the bike rides on after the
                    // crash.
                    return play.at("speeds", 0) > 100;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }, 3000);
        Emulator.release(Play.UP);
    }
}
