/*
 * Checks that a change to every option is written to the "values" and "loc" record stores, takes
 * effect in a game started right away, and is read back by a freshly restarted MIDlet. The test
 * walks the options menu from the main menu, checks the stored records, and plays one step. It
 * then restarts the MIDlet and reads the settings from the new canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class OptionsTest extends Play {

    /**
     * Polls for up to 5 seconds until the canvas's currentMenu is the very array held in the named
     * field; == compares identity, so this tells which menu is showing.
     */
    static void menu(final String items) {
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return field(game, "currentMenu") == field(game, items);
            }
        }, 5000);
    }

    @Test
    public void optionsAreSavedTakeEffectAndAreReadBack() throws Exception {
        start();
        key(DOWN);
        key(FIRE);
        // start() leaves the main menu showing, so one step down and FIRE open the options.
        menu("optionItems");
        // one step right on volume, sound, keys, difficulty and language, then Back
        for (int i = 0; i < 5; i++) {
            key(RIGHT);
            key(DOWN);
        }
        // After the five entries the cursor rests on Back.
        key(FIRE);
        menu("menuItems");
        // RecordStore ids start at 1; records 3 and 4 are not checked by this test.
        assertEquals("2", record("values", 1));
        assertEquals("1", record("values", 2));
        assertEquals("2", record("values", 5));
        assertEquals("1", record("values", 6));
        assertEquals("EN", record("loc", 1));

        // On this first run, entry 0 is a new game.
        play(0);
        // hard caps the charge at 10; keys B turn the directions a quarter, so down walks right
        assertEquals(10, Bridge.speed);
        walk(DOWN);
        assertArrayEquals(new int[] {0, 1}, hero());

        // The static game field still points at the canvas of the first run, so the settings are
        // read from the canvas the restart brings up.
        Emulator.restart("Aquababe");
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() != null && Emulator.current().getClass().getName().equals("GameCanvas");
            }
        }, 10000);
        Object canvas = Emulator.current();
        assertEquals(2, field(canvas, "volume"));
        assertEquals(1, field(canvas, "soundMode"));
        assertEquals(1, field(canvas, "controlScheme"));
        assertEquals(2, field(canvas, "difficulty"));
    }
}
