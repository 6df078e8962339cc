/*
 * Runs one game for the whole class, started on a fresh save by Play.start. Play works the menus
 * and reads GameMenuScreen's state and the stored record. Each test checks what its chosen entry
 * did to TSU.Player_Data, to the save in the record store or to the frames the menu shows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

/** The menu jobs, each begun and ended on the main menu of one running game. */
@RunWith(MIDletRunner.class)
public class MenuTest {
    private static TSU midlet;

    @BeforeClass
    public static void launch() throws Exception {
        midlet = Play.start();
    }

    @AfterClass
    public static void leave() throws Exception {
        Play.quit();
    }

    @Test
    public void launchWithSoundOnShowsTheMainMenuOnTheScreen() throws Exception {
        assertEquals(1, TSU.Player_Data[1]);
        // The screen is read from GameCanvas's off-screen buffer, and the mask drops the alpha
        // byte before the pixel at (1, 207) is compared.
        Image screen = (Image) Play.get(GameCanvas.class, "offscreenBuffer", Emulator.current());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 1, 207, 1, 1);
        assertEquals(0x90A2B8, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void nameEntryAndDifficultyStartANewGameAndSaveIt() throws Exception {
        TSU.Player_Data[17] = 3;
        final byte[] name = Arrays.copyOfRange(TSU.Player_Data, 3, 15);
        // The expected edit is the first letter one step up and the second one step down.
        name[0]++;
        name[1]--;
        // Play.menu returns the menu's own array, so the key conditions below see each edit as it
        // happens.
        final byte[] edited = (byte[]) Play.menu("editedName");
        Play.choose(1, 2);
        Emulator.press(Play.UP, () -> edited[0] == name[0]);
        Emulator.press(Play.RIGHT, () -> Play.menu("nameCursor").equals((byte) 1));
        Emulator.press(Play.DOWN, () -> edited[1] == name[1]);
        Emulator.press(Play.STAR, () -> Play.menu("state").equals(3));
        Play.move(Play.RIGHT);
        Emulator.press(Play.SELECT);
        Emulator.sleep(300);
        Emulator.release(Play.SELECT);
        assertEquals(4, Play.menu("state"));
        byte[] saved = Play.saved();
        assertEquals(1, saved[2]);
        assertArrayEquals(name, Arrays.copyOfRange(saved, 3, 15));
        // The eight bytes after the name must be zero in the save.
        assertArrayEquals(new byte[8], Arrays.copyOfRange(saved, 15, 23));
        Play.choose(5, 0);
    }

    @Test
    public void soundOnOffIsSavedAndReadBack() throws Exception {
        Play.choose(2, 6);
        Play.choose(1, 0);
        // Sound entry 1 stores 0 at byte 1 of the save, and entry 0 stores 1.
        assertEquals(0, Play.saved()[1]);
        Play.choose(2, 6);
        Play.choose(0, 0);
        assertEquals(1, Play.saved()[1]);
    }

    @Test
    public void resetCopiesTheDefaultsOverTheSave() throws Exception {
        Play.choose(2, 6);
        Play.choose(1, 0);
        Play.choose(3, 5);
        Play.select(0);
        // The whole save must match /reset.dat, and the sound byte, set to 0 just before, is 1
        // again in Player_Data.
        assertArrayEquals(Emulator.resource("/reset.dat"), Play.saved());
        assertEquals(1, TSU.Player_Data[1]);
    }

    @Test
    public void colourPickIsSavedAndReadBack() throws Exception {
        // Two steps right over five colours wrap around, so 4 becomes 1.
        final int colour = (TSU.Player_Data[16] + 2) % 5;
        Play.choose(0, 4);
        Play.choose(2, 10);
        Play.move(Play.RIGHT);
        Play.move(Play.RIGHT);
        Play.select(4);
        assertEquals(colour, Play.saved()[16]);
        Play.choose(5, 0);
    }

    @Test
    public void recordsShowAStoredRecord() throws Exception {
        byte[] holder = {22, 24, 26, 21, 21, 21, 21, 21, 21, 21, 21, 21};
        // Records are 18 bytes each inside a 126-byte block starting at offset 23. With
        // Player_Data[2] = 1, level 2 starts at 23 + 126 + 36 = 185, and its first 12 bytes and
        // the 4 at offset 14 are filled.
        int at = 23 + 126 * TSU.Player_Data[2] + 18 * 2;
        System.arraycopy(holder, 0, TSU.Player_Data, at, 12);
        System.arraycopy(new byte[] {1, 2, 3, 4}, 0, TSU.Player_Data, at + 14, 4);
        midlet.save_Data();
        Play.choose(0, 4);
        Play.choose(3, 9);
        Emulator.press(Play.RIGHT, () -> Play.menu("recordLevel").equals((byte) 1));
        Emulator.press(Play.RIGHT, () -> Play.menu("recordLevel").equals((byte) 2));
        Emulator.sleep(100);
        byte[][][] screens = (byte[][][]) Play.menu("screenFrames");
        assertSame(((byte[][]) Play.menu("raceNames"))[2], screens[9][1]);
        // The time bytes 1, 2, 3, 4 appear at positions 0, 2, 3 and 5, with 12 and 10 placed
        // between them.
        assertArrayEquals(new byte[] {1, 12, 2, 3, 10, 4}, screens[9][3]);
        assertArrayEquals(holder, screens[9][5]);
        Play.select(4);
        Play.choose(5, 0);
    }

    @Test
    public void aRecordTakesALowerTimeCountedFromTheMinutes() throws Exception {
        // checkHighScore is private and static, so it is made accessible and invoked with no
        // target.
        Method check = GameMenuScreen.class.getDeclaredMethod("checkHighScore");
        check.setAccessible(true);
        int at = 23 + 126 * TSU.Player_Data[2] + 18 * TSU.Player_Data[17] + 14;
        System.arraycopy(new byte[] {1, 2, 3, 4}, 0, TSU.Player_Data, at, 4);
        // 2, 0, 5, 0 does not beat 1, 2, 3, 4 even though its later digits are smaller, because
        // the first digit decides first. 1, 2, 3, 3 ties on three digits, wins on the last, and is
        // written over the stored time.
        setTime(2, 0, 5, 0);
        assertFalse((Boolean) check.invoke(null));
        setTime(1, 2, 3, 3);
        assertTrue((Boolean) check.invoke(null));
        assertArrayEquals(new byte[] {1, 2, 3, 3}, Arrays.copyOfRange(Play.saved(), at, at + 4));
    }

    private static void setTime(int... digits) {
        for (int i = 0; i < 4; i++) {
            TextRenderer.timeDigits[i][0] = (byte) digits[i];
        }
    }

    @Test
    public void infoAndHelpPagesOpenAndReturn() throws Exception {
        Play.choose(4, 7);
        assertSame(((byte[][][]) Play.menu("screenFrames"))[8], Play.menu("currentFrame"));
        Play.select(0);
        final byte[][][] help = (byte[][][]) Play.menu("menuFrames");
        Play.choose(0, 4);
        Play.choose(4, 8);
        assertSame(help[0], Play.menu("currentFrame"));
        // Right turns the help to its second page.
        Emulator.press(Play.RIGHT, () -> Play.menu("currentFrame") == help[1]);
        Play.select(4);
        Play.choose(4, 8);
        // After the help is opened again, one step right must land on the second page again.
        Emulator.press(Play.RIGHT, () -> Play.menu("currentFrame") != help[0]);
        assertSame(help[1], Play.menu("currentFrame"));
        Play.select(4);
        Play.choose(5, 0);
    }
}
