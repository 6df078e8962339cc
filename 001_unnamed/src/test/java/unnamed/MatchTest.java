/*
 * Plays a whole match through GameScreen alone, pressing and releasing only the fire key on a
 * 40-frame cycle, then checks that the result reached storage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class MatchTest {

    @Test
    public void matchAgainstTheEasiestOpponentIsPlayedToTheEndAndItsRecordStored() throws Exception {
        GameScreen game = new GameScreen(null);
        game.scores.setSetting(0, 0, 0);
        // as the opponent select does once the first opponent is chosen
        game.restart(0);
        Graphics g = Image.createImage(176, 208).getGraphics();
        // Each frame is one paint call with no other stepping; the loop stops once either stored
        // count is non-zero, or after 20000 frames.
        for (int frame = 0; frame < 20000 && game.scores.getSetting(0, 2) + game.scores.getSetting(0, 1) == 0; frame++) {
            // the human serves by holding fire for 20 frames
            if (frame % 40 == 0)
                game.keyPressed(-5);
            else if (frame % 40 == 20)
                game.keyReleased(-5);
            game.paint(g);
        }

        // A new store reads the saved values, not the ones held in game.scores.
        OptionsStore stored = new OptionsStore();
        assertEquals(3, stored.getSetting(0, 2));
        assertTrue(stored.getSetting(0, 1) < 3);
    }
}
