/*
 * Keeps the options in one record of the record store GameOptions. The record holds a sound flag,
 * four setting bytes, two strings and an int, in that order. The constructor writes a default
 * record when the store is empty, otherwise takes the first id the enumeration returns, then loads
 * it. Each load and save opens the store and closes it in a finally block, and failures propagate
 * to the caller.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class OptionsStore {
	private RecordStore store;
	private int recordId;
	private boolean soundEnabled;
	private int level;
	private byte[] settings = new byte[4];
	private String playerName;
	private String opponentName;
	private int lastResult = -1;

	public OptionsStore() throws Exception {
		openStore();
		try {
			// Defaults are sound on, four zero bytes, two empty strings and -1, in the order load
			// reads them.
			if (store.getNumRecords() == 0) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream data = new DataOutputStream(buffer);
				data.writeBoolean(true);
				data.writeByte(0);
				data.writeByte(0);
				data.writeByte(0);
				data.writeByte(0);
				data.writeUTF("");
				data.writeUTF("");
				data.writeInt(-1);
				byte[] buf = buffer.toByteArray();
				recordId = store.addRecord(buf, 0, buf.length);
			} else
				recordId = store.enumerateRecords(null, null, false).nextRecordId();
		} finally {
			closeStore();
		}
		load();
	}

	private void openStore() throws Exception {
		store = RecordStore.openRecordStore("GameOptions", true);
	}

	private void closeStore() throws Exception {
		store.closeRecordStore();
	}

	public void setSoundEnabled(boolean on) throws Exception {
		// Writes the record only when the value actually changes.
		if (soundEnabled != on) {
			soundEnabled = on;
			save();
		}
	}
	
	public int getLevel() {
		return level;
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	/**
	 * Each setting byte holds two 4-bit values: which 1 reads the low nibble, anything else reads
	 * the high one.
	 */
	public int getSetting(int opponent, int which) {
		if (which == 1)
			return settings[opponent] & 0xf;
		else
			return (settings[opponent] & 0xf0) >> 4;
	}

	public void setSetting(int opponent, int playerGames, int opponentGames) throws Exception {
		// Each count must fit in 0..15 to read back unchanged; 2 and 3 pack to 2 | 48 = 50, and
		// getSetting returns 2 for which 1 and 3 otherwise.
		settings[opponent] = (byte) (playerGames | opponentGames << 4);
		save();
	}

	public void load() throws Exception {
		openStore();
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(store.getRecord(recordId));
			DataInputStream dataIn = new DataInputStream(in);
			soundEnabled = dataIn.readBoolean();
			settings[0] = dataIn.readByte();
			settings[1] = dataIn.readByte();
			settings[2] = dataIn.readByte();
			settings[3] = dataIn.readByte();
			playerName = dataIn.readUTF();
			opponentName = dataIn.readUTF();
			lastResult = dataIn.readInt();
		} finally {
			closeStore();
		}
	}

	/**
	 * Field order must match load and the constructor's defaults, since the fields are read back
	 * by position.
	 */
	public void save() throws Exception {
		openStore();
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(buffer);
			data.writeBoolean(soundEnabled);
			data.writeByte(settings[0]);
			data.writeByte(settings[1]);
			data.writeByte(settings[2]);
			data.writeByte(settings[3]);
			data.writeUTF(playerName);
			data.writeUTF(opponentName);
			data.writeInt(lastResult);
			byte[] buf = buffer.toByteArray();
			store.setRecord(recordId, buf, 0, buf.length);
		} finally {
			closeStore();
		}
	}
}
