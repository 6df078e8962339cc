package GaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class LoadingTest {

    @Test
    public void loadingAndTheSplashesLeadToTheMainMenu() throws Exception {
        Fields.clearSaves();
        Play play = Play.start();
        play.language(0);
        // three splashes of 2.5 s
        play.await(25, 10000);
        assertFalse((Boolean) Fields.get(play.game, "errorFlag"));
        assertEquals("Main menu", ((String[]) Fields.get(play.game, "TEXT"))[35]);
        assertNotNull(((Image[]) Fields.get(play.game, "fondo"))[14]);
        assertNotNull(((Image[]) Fields.get(play.game, "carFrames"))[12]);
    }
}
