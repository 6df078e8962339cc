package GaltaTix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class SettingsSaveTest {

    @Test
    public void settingsSavedAreReadBackAtTheNextStart() throws Exception {
        GameScreen gs = (GameScreen) Fields.start();
        GameScreen.cameraMode2 = 3;
        GameScreen.carIndex = 2;
        GameScreen.cameraSpeed = 0;
        GameScreen.autoSteer = 0;
        GameScreen.cameraLock = 0;
        GameScreen.keyNitro = 1;
        GameScreen.keyPause = 1;
        ((SaveManager) Fields.get(gs, "controller")).saveLanguage(gs, 1);

        Object again = Fields.restart();
        assertEquals(24, Fields.get(again, "frameCount"));
        assertEquals((byte) 3, Fields.get(again, "cameraMode2"));
        assertEquals((byte) 2, Fields.get(again, "carIndex"));
        assertEquals((byte) 0, Fields.get(again, "cameraSpeed"));
        assertEquals((byte) 0, Fields.get(again, "autoSteer"));
        assertEquals((byte) 0, Fields.get(again, "cameraLock"));
        assertEquals((byte) 1, Fields.get(again, "keyNitro"));
        assertEquals((byte) 1, Fields.get(again, "keyPause"));
    }
}
