package GaltaTix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class OptionsTest {

    @Test
    public void eachOptionIsSavedAtOnceAndReadBackAfterARestart() throws Exception {
        Play.clearSaves();
        Play play = Play.start();
        play.toMenu();
        play.choose(2);
        play.await(28);
        // laps: 4
        play.choose(0);
        play.choose(3);
        play.await(28);
        // music, auto-accelerate and detail: off
        for (int option = 1; option <= 3; option++) {
            play.choose(option);
            play.choose(0);
            play.await(28);
        }
        assertEquals(4, play.num("carIndex"));

        Play again = Play.restart();
        assertEquals(4, again.num("carIndex"));
        assertEquals(0, again.num("cameraSpeed"));
        assertEquals(0, again.num("autoSteer"));
        assertEquals(0, again.num("cameraLock"));
    }
}
