/*
 * Exercises the main menu of a running game: its six entries, the help and about screens, the exit
 * confirmation, a sound setting kept across a restart, and named save slots in the tocadata store.
 * Each test starts with Phone.ready(), which reuses the game if it is on the main menu and
 * restarts it otherwise. GameTestBase clears the saves before the class runs and stops the game at
 * the end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

/** The menu jobs, each from the main menu of a running game. */
@RunWith(MIDletRunner.class)
public class MenuTest extends GameTestBase {

    @Test
    public void introEndsOnTheMainMenu() {
        Game game = Phone.ready();
        // The first entry comes from text 0 and the last from text 9.
        assertEquals(6, game.menuItems.length);
        assertEquals(game.text[0][0], game.menuItems[0][0]);
        assertEquals(game.text[9][0], game.menuItems[5][0]);
        assertSame(game.gameCanvas, Emulator.current());
    }

    @Test
    public void helpAndAboutOpenAndReturn() {
        Game game = Phone.ready();
        // Entry 3 opens screen 2 with menu state 4, and fire returns; entry 4 opens screen 3, and
        // down also returns.
        Phone.choose(3, 2);
        assertEquals(4, game.menuState);
        assertEquals(game.text[11][0].substring(0, 10), game.menuItems[0][0].substring(0, 10));
        Emulator.press(Phone.FIRE, () -> game.screenType == 0);
        Phone.choose(4, 3);
        Emulator.press(Phone.DOWN, () -> game.screenType == 0);
        assertEquals(3, game.menuState);
    }

    @Test
    public void exitAsksFirstAndEndsTheGame() throws Exception {
        Game game = Phone.ready();
        // Entry 5 asks first. Soft key 1 backs out without exiting, while fire exits, and the game
        // thread must then end within 5 seconds.
        Phone.choose(5, 16);
        assertTrue(game.quitPending);
        Emulator.press(Phone.SOFT1, () -> game.screenType == 0);
        assertFalse(game.exiting);
        Phone.choose(5, 16);
        Emulator.press(Phone.FIRE, () -> game.exiting);
        game.gameThread.join(5000);
        assertFalse(game.gameThread.isAlive());
    }

    @Test
    public void soundOffIsSavedAndReadBackAfterARestart() throws Exception {
        Game game = Phone.ready();
        boolean on = game.soundOn;
        Phone.moveTo(2);
        // Fire on entry 2 flips the sound setting. After the restart, prefs byte 0 is 1 when sound
        // is now on, and menuLayout[2][2] matches it.
        Emulator.press(Phone.FIRE, () -> game.soundOn != on);
        Game again = Phone.restart();
        assertEquals(!on, again.soundOn);
        assertEquals(on ? 0 : 1, Phone.record("prefs")[0]);
        assertEquals(again.soundOn ? 1 : 0, again.menuLayout[2][2]);
    }

    @Test
    public void aNamedSlotIsSavedReloadedAndDeleted() throws Exception {
        Game game = Phone.ready();
        Phone.choose(0, 5);
        Emulator.press(Phone.FIRE, () -> game.nameEntryActive);
        TextBox box = game.nameBox;
        assertSame(box, Emulator.current());
        box.setString("Ann");
        // Sends the OK command, as the text box would, to accept the name.
        game.commandAction(new Command(game.text[1][0], Command.OK, 1), box);
        Emulator.press(Phone.DOWN, () -> game.selectedItem == 1);
        Emulator.press(Phone.FIRE, () -> game.screenType == 8);
        byte[] saved = Phone.record("tocadata");
        // The slot record starts with the name length 3, then the letters, then track 0.
        assertArrayEquals(new byte[] { 3, 'A', 'n', 'n', 0 }, Arrays.copyOfRange(saved, 0, 5));

        Game again = Phone.restart();
        assertEquals("Ann", again.slotNames[0]);
        assertEquals(0, again.slotTracks[0]);
        assertEquals(1, again.slotCars[0]);
        Phone.choose(0, 5);
        // An occupied slot opens screen 12, where entry 1 deletes the slot and its name goes back
        // to "-----".
        Emulator.press(Phone.FIRE, () -> again.screenType == 12);
        Phone.choose(1, 5);
        assertEquals("-----", again.slotNames[0]);
        assertEquals(" - ----- -", again.menuItems[0][0]);
    }

    /**
     * A name whose bytes outnumber its letters is read back whole, and the slot after it too; a
     * name too long for its slot leaves the slots after it readable.
     */
    @Test
    public void aNameWithAnAccentIsReadBackAfterARestart() throws Exception {
        Game game = Phone.ready();
        Phone.choose(0, 5);
        Phone.moveTo(2);
        Emulator.press(Phone.FIRE, () -> game.nameEntryActive);
        game.nameBox.setString("J\u00f6rg");
        // fifteen letters of two bytes each, more than a slot holds
        game.slotNames[1] = "\u00d6\u00d6\u00d6\u00d6\u00d6\u00d6\u00d6\u00d6\u00d6\u00d6\u00d6\u00d6\u00d6\u00d6\u00d6";
        // A null command also accepts the name.
        game.commandAction(null, game.nameBox);
        Emulator.press(Phone.FIRE, () -> game.screenType == 8);

        Game again = Phone.restart();
        // The name in slot 2 must survive the restart, and slot 3 must still read as empty.
        assertEquals("J\u00f6rg", again.slotNames[2]);
        assertEquals(0, again.slotTracks[2]);
        assertEquals("-----", again.slotNames[3]);
    }
}
