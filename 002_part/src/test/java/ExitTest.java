/*
 * Moves the main menu's highlight five entries right and selects that entry. It checks that the
 * MIDlet thread ends within 8 s and that TextRenderer.exitRequested is set.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class ExitTest {

    @Test
    public void exitEntryEndsTheMidlet() throws Exception {
        Play.start();
        for (int i = 0; i < 5; i++) {
            Play.move(Play.RIGHT);
        }
        Emulator.press(Play.SELECT);
        Emulator.midletThread().join(8000);
        assertFalse(Emulator.midletThread().isAlive());
        assertTrue(TextRenderer.exitRequested);
    }
}
