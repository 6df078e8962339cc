package GaltaTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class TimeTrialRecordTest {

    private static int[] track1(Object controller) throws Exception {
        int[] track = new int[8];
        System.arraycopy((int[]) Fields.get(controller, "times"), 8, track, 0, 8);
        return track;
    }

    @Test
    public void aFasterLapEntersTheTopEightInOrderAndSurvivesARestart() throws Exception {
        GameScreen gs = (GameScreen) Fields.start();
        SaveManager c = (SaveManager) Fields.get(gs, "controller");
        for (int i = 0; i < 8; i++) {
            c.times[8 + i] = 60000 + 1000 * i;
        }
        GameScreen.bikeType = 1;
        Emulator.call(gs, "addRecord", "ANA         ", 62500);
        int[] expected = {60000, 61000, 62000, 62500, 63000, 64000, 65000, 66000};
        assertArrayEquals(expected, track1(c));

        Object again = Fields.restart();
        Object read = Fields.get(again, "controller");
        assertArrayEquals(expected, track1(read));
        assertEquals("ANA         ", ((String[]) Emulator.get("GaltaTix.SaveManager", "highScoreTeams"))[11]);
    }
}
