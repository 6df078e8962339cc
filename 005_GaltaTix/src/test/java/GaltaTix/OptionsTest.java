/*
 * Sets each entry of the options list (screen 28) and checks that it survives a restart. Item 0
 * sets the laps to 4. Items 1 to 3 are music, auto-accelerate and detail, each turned off with its
 * own item 0. A fresh class loader on the same record store reads all four back.
 */
package GaltaTix;

import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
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
        // music on, chosen again while it plays: the loop playing is closed, not left beside the new one
        Player playing = (Player) Emulator.read(play.game, "activePlayer");
        play.choose(1);
        play.choose(1);
        play.await(28);
        assertEquals(Player.CLOSED, playing.getState());
        // music, auto-accelerate and detail: off
        for (int option = 1; option <= 3; option++) {
            play.choose(option);
            play.choose(0);
            play.await(28);
        }
        assertEquals(4, play.num("raceLaps"));

        Play again = Play.restart();
        assertEquals(4, again.num("raceLaps"));
        assertEquals(0, again.num("musicOption"));
        assertEquals(0, again.num("autoAccelerate"));
        assertEquals(0, again.num("detailOption"));
    }
}
