package GaltaTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class ChampionshipSaveTest {

    @Test
    public void aSavedChampionshipIsContinuedAtItsRound() throws Exception {
        GameScreen gs = (GameScreen) Fields.start();
        Emulator.call(gs, "loadStep", 2);
        GameScreen.playerName = "ANA         ".toCharArray();
        GameScreen.teamName = "REDS        ".toCharArray();
        GameScreen.lapCount2 = 4;
        GameScreen.bikeType = 3;
        GameScreen.riderChoice = 5;
        GameScreen.teamChoice = 2;
        GameScreen.keyNitro = 1;
        int[] points = {41, 25, 60, 13, 0, 9, 32, 20};
        System.arraycopy(points, 0, GameScreen.riderPoints, 0, 8);
        GameScreen.laneOffsets[1] = 7;
        // leaving the calendar, "save?": yes
        Emulator.call(gs, "handleAction", -32);
        assertEquals(26, gs.frameCount);

        Object again = Fields.restart();
        Emulator.call(again, "loadStep", 2);
        Emulator.call(again, "handleAction", -14);
        assertEquals(61, Fields.get(again, "frameCount"));
        Emulator.call(again, "handleAction", -27);
        assertEquals(48, Fields.get(again, "frameCount"));
        assertEquals("ANA         ", String.valueOf((char[]) Fields.get(again, "playerName")));
        assertEquals("REDS        ", String.valueOf((char[]) Fields.get(again, "teamName")));
        assertEquals(4, Fields.get(again, "lapCount2"));
        assertEquals((byte) 3, Fields.get(again, "bikeType"));
        assertEquals(5, Fields.get(again, "riderChoice"));
        assertEquals(2, Fields.get(again, "teamChoice"));
        assertArrayEquals(points, (int[]) Fields.get(again, "riderPoints"));
        assertEquals(7, ((int[]) Fields.get(again, "laneOffsets"))[1]);
    }
}
