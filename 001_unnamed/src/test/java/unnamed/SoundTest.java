/*
 * Turns the sound off and then on through the Options menu, and restarts the MIDlet to check that
 * the last choice is read back from storage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class SoundTest extends MenuDriver {

    @Test
    public void soundOffThenOnIsStoredAndReadBackAfterARestart() throws Exception {
        startToMenu();
        choose("Options");
        choose("Sound");
        choose("Off");
        // A fresh OptionsStore reads storage, so this shows the Off choice was already written.
        assertFalse(new OptionsStore().isSoundEnabled());
        choose("Sound");
        choose("On");

        Emulator.restart("main.MainMIDlet");
        Emulator.waitUntil(() -> Emulator.current() != null
                && Emulator.current().getClass().getName().equals("unnamed.GameScreen"), 5000);
        Object screen = Emulator.current();
        Object scores = screen.getClass().getField("scores").get(screen);
        assertEquals(Boolean.TRUE, Emulator.call(scores, "isSoundEnabled"));
    }
}
