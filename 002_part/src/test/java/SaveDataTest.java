/*
 * Checks the save round trip through the /Player.res store: 401 patterned bytes written by
 * save_Data come back from load_Data unchanged. A record of any other length, here 400, makes
 * load_Data restore the defaults captured after reset_Data and write the record back at 401 bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class SaveDataTest {

    @Test
    public void saveIsReadBackAndAWrongLengthRestoresTheDefaults() throws Exception {
        TSU midlet = Play.start();
        midlet.reset_Data();
        byte[] defaults = TSU.Player_Data.clone();

        byte[] saved = new byte[401];
        for (int i = 0; i < saved.length; i++) {
            // The pattern i * 7 + 3 differs from byte to byte, so any shifted or cut-short copy
            // fails the comparison.
            saved[i] = (byte) (i * 7 + 3);
        }
        System.arraycopy(saved, 0, TSU.Player_Data, 0, saved.length);
        midlet.save_Data();
        java.util.Arrays.fill(TSU.Player_Data, (byte) 0);
        midlet.load_Data();
        assertArrayEquals(saved, TSU.Player_Data);

        RecordStore.deleteRecordStore("/Player.res");
        RecordStore store = RecordStore.openRecordStore("/Player.res", true);
        store.addRecord(new byte[400], 0, 400);
        store.closeRecordStore();
        midlet.load_Data();
        assertArrayEquals(defaults, TSU.Player_Data);
        store = RecordStore.openRecordStore("/Player.res", false);
        assertEquals(401, store.getRecordSize(1));
        store.closeRecordStore();
        Play.quit();
    }
}
