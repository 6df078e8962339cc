/*
 * Chooses English and lets loading and the splashes run at full length to the main menu (screen
 * 25). It then checks that no error was flagged, that the English menu title is in TEXT, and that
 * sample entries of the map and car image arrays are loaded.
 */
package GaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class LoadingTest {

    @Test
    public void loadingAndTheSplashesLeadToTheMainMenu() throws Exception {
        Play.clearSaves();
        Play play = Play.start();
        play.language(0);
        // three splashes of 2.5 s
        play.await(25, 10000);
        assertFalse((Boolean) Emulator.read(play.game, "errorFlag"));
        assertEquals("Main menu", ((String[]) Emulator.read(play.game, "TEXT"))[35]);
        assertNotNull(((Image[]) Emulator.read(play.game, "mapImages"))[14]);
        assertNotNull(((Image[]) Emulator.read(play.game, "carFrames"))[12]);
    }
}
