/*
 * Checks that a championship saved on leaving the calendar is continued at its round after the
 * MIDlet restarts. The test sets the round and the eight riders' points directly in GameScreen's
 * static fields, then saves. After the restart it reads the same values back through the new
 * instance's fields.
 */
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
        Play.clearSaves();
        Play play = Play.start();
        play.toMenu();
        play.championshipSetup();
        play.startSeason();
        // as after three rounds
        GameScreen.championshipRound = 4;
        // One entry for each of the eight riders.
        int[] points = {41, 25, 60, 13, 0, 9, 32, 20};
        System.arraycopy(points, 0, GameScreen.riderPoints, 0, 8);
        // leaving the calendar, "save?": yes
        play.key(Play.RIGHT_SOFT);
        play.await(65);
        play.choose(0);
        play.await(26);

        // The checks below read fields of again.game, the instance created by the restart.
        Play again = Play.restart();
        again.toMenu();
        again.choose(0);
        again.await(26);
        again.choose(1);
        again.await(61);
        again.choose(0);
        again.await(48);
        // No name was typed, so the stored name is the default, padded with spaces to 12
        // characters.
        assertEquals("PLAYER      ", String.valueOf((char[]) Emulator.read(again.game, "playerName")));
        assertEquals(4, again.num("championshipRound"));
        // The round picks the track: round 1 races track 0 and round 2 track 1, so round 4 gives
        // 3.
        assertEquals(3, again.num("bikeType"));
        assertEquals(1, again.num("aiLevel"));
        assertArrayEquals(points, (int[]) Emulator.read(again.game, "riderPoints"));
        assertEquals(18, ((int[]) Emulator.read(again.game, "upgrades"))[0]);
    }
}
