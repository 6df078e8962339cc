/*
 * Checks that a first start stores EN in the loc record. It then restarts the MIDlet and checks
 * that the new GameCanvas comes up in state 18 or 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class LanguageTest extends Play {

    @Test
    public void theFirstRunAsksForTheLanguageAndANextStartKeepsIt() throws Exception {
        start();
        assertEquals("EN", record("loc", 1));

        Emulator.restart("Aquababe");
        // The canvas is read only once it is the current display, since field would fail on
        // another class.
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() != null && Emulator.current().getClass().getName().equals("GameCanvas");
            }
        }, 10000);
        int state = (Integer) field(Emulator.current(), "state");
        // Either state passes; if neither comes up, the message names the state that did.
        assertTrue("state " + state, state == 18 || state == 9);
    }
}
