/*
 * Persists game settings, high-score tables and the point table in three record stores by copying
 * values between GameScreen fields and byte buffers, using record 1 of each store. Each sync
 * method opens its store, then either writes GameScreen's current values (when the store is empty
 * or the caller passes 1) or reads record 1 back into GameScreen, and finally closes the store.
 * The two table methods stage data in GameScreen's shared recordBuffer and pack ints through
 * writeInts and readInts. Static arrays hold default names, point scales, rider data and display
 * text, and the sync methods catch and drop every exception.
 */
package GaltaTix;

import javax.microedition.rms.RecordStore;

public final class SaveManager {
	private RecordStore tableStore = null;
	private RecordStore langStore = null;

	/**
	 * Sized 120, though syncHighScores only fills and stores the first 72 entries.
	 */
	public static String[] highScoreTeams;

	public static String[] highScoreNames;

	public static String[] defaultNames;

	public int[] referenceTimes;

	/**
	 * Together with bestLaps, must hold at least 72 entries before syncHighScores runs in either
	 * direction.
	 */
	public int[] times;

	public int[] bestLaps;

	public static int[] racePoints;

	public static int[] sprintPoints;

	public static String[] riderNames;

	public static String[] riderNumbers;

	public static String[] creditLines;

	public static String[] keyChars;

	public static String[] softKeyLabels;

	public static int[][] riderStats;

	static {
		highScoreTeams = new String[120];
		highScoreNames = new String[120];
		// Each default name is padded to the 12 characters stored per entry.
		defaultNames = new String[]{"Kira        ", "Omar        ", "Nils        ", "Ines        ", "Yuki        ", "Bram        ", "Tove        ", "Rafe        "};
		// Fifteen values from 25 down to 1. sprintPoints has the same length, with its last seven
		// entries at 0.
		racePoints = new int[]{25, 20, 16, 13, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
		sprintPoints = new int[]{10, 8, 7, 6, 5, 4, 3, 1, 0, 0, 0, 0, 0, 0, 0};
		riderNames = new String[]{"Valentino Rossi", "Sete Gibernau", "Alex Barros", "Colin Edwards", "Makoto Tamada", "Troy Bayliss", "Alex Hofmann", "Neil Hodgson", "Jonas Brevik", "Theo Marsh", "Ivo Castell", "Ruben Holt", "Emil Varga", "Otto Lindqvist", "Pavel Kron", "Nico Ferrand"};
		// Eight entries, as do defaultNames and the rows of riderStats. Each riderStats row holds
		// four values.
		riderNumbers = new String[]{"46", "15", "4", "45", "6", "12", "66", "50"};
		creditLines = new String[]{"MotoGP 3", "Version 0.3.7", "", "General Manager EMEA", "R Halvorsen", "", "Head of Development", "M Okafor", "", "Creative Producer", "J Lindgren", "", "Associate Producer", "K Moreau", "", "Assistant Producer", "P Alvarez", "", "Project Manager", "E Novak", "", "Associate Project Manager", "S Brandt", "", "Deployment Manager", "L Ortega", "", "QA Lead", "H Castillo", "", "QA Technician", "B Kowalski", "T Nakamura", "V Petrov", "Testline Partners", "Test Team East", "", "Sales Manager", "C Duarte", "", "Marketing Manager", "F Hoang", "", "PR Manager", "N Fischer", "", "Product Marketing Manager", "G Okoro", "", "Support", "support@studio.example", "", "www.publisher.example", "", "", "", "Game and Software", "\u00a9 2005 Northwind Corp.", "MotoGP(TM) URT 3 and", "\u00a9 2005 Velora Racing Co.", "MotoGP and related logos,", "characters, names, and", "distinctive likenesses", "thereof are the exclusive", "property of Velora Racing,", "Co. and/or their", "respective owners.", "Used under license.", "All Rights Reserved.", "", "Developed by", "Harbourstone Studio plc", "", "Harbourstone Studio plc and its", "logo are trademarks and/or", "registered trademarks of", "Harbourstone Studio plc", "", "Northwind, Northwind Mobile and", "their respective logos are", "trademarks and/or registered", "trademarks of Northwind Corp.", "Brightkey is a registered", "trademark of Northwind Mobile Corp.,", "and the Brightkey logo is a", "trademark of Northwind Mobile Corp.", "All Rights Reserved.", "All other trademarks,", "logos and copyrights are", "property of their respective", "owners.", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
		// Ten digits, then A to Z, then four empty strings, 40 entries in all.
		keyChars = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "", "", "", ""};
		softKeyLabels = new String[]{"SPC", "DEL", "ESP.", "EFF.", "SPA", "CANC.", "LEERT.", "ENTF", "ESP.", "CANC."};
		riderStats = new int[][]{{75, 73, 75, 80}, {78, 70, 70, 70}, {75, 73, 80, 75}, {70, 68, 70, 70}, {70, 68, 70, 68}, {64, 64, 69, 55}, {61, 60, 68, 65}, {66, 55, 63, 65}};
	}

	/**
	 * Writes GameScreen's seven option bytes to record 1 of "lang" when the store is empty or
	 * initializeSettings is 1, and otherwise loads them back. Byte 7 is not set on write and stays
	 * 0. Failures are caught and ignored, so callers get no signal.
	 */
	public final void syncSettings(GameScreen gameScreen, int initializeSettings) {
		byte[] record = new byte[8];

		try {
			langStore = RecordStore.openRecordStore("lang", true);
			if (langStore.getNumRecords() == 0 || initializeSettings == 1) {
				record[0] = gameScreen.uiLanguage;
				record[1] = gameScreen.raceLaps;
				record[2] = gameScreen.musicOption;
				record[3] = gameScreen.autoAccelerate;
				record[4] = gameScreen.detailOption;
				record[5] = gameScreen.championshipActive;
				record[6] = gameScreen.careerActive;
				// A forced save on an existing store overwrites record 1 rather than appending
				// another record.
				if (langStore.getNumRecords() == 0) {
					langStore.addRecord(record, 0, 8);
				} else {
					langStore.setRecord(1, record, 0, 8);
				}
			} else {
				record = langStore.getRecord(1);
				gameScreen.uiLanguage = record[0];
				gameScreen.raceLaps = record[1];
				gameScreen.musicOption = record[2];
				gameScreen.autoAccelerate = record[3];
				gameScreen.detailOption = record[4];
				gameScreen.championshipActive = record[5];
				gameScreen.careerActive = record[6];
			}

			langStore.closeRecordStore();
		} catch (Exception e) {}

	}

	/**
	 * Opening with create set to true makes an empty "ptable" store if none exists, so the check
	 * has that side effect. It returns true only when the store holds a record, and false on any
	 * exception.
	 */
	public final boolean hasPointTable(GameScreen gameScreen) {
		try {
			tableStore = RecordStore.openRecordStore("ptable", true);
			if (tableStore.getNumRecords() == 0) {
				tableStore.closeRecordStore();
				return false;
			}

			tableStore.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Record 1 of "hstable" is 2500 bytes staged in recordBuffer: 72 names of 12 bytes at 0-863,
	 * 72 teams at 864-1727, then times at 1728-2015 and bestLaps at 2016-2303 as four-byte ints.
	 * Bytes from 2304 on are whatever recordBuffer already holds.
	 */
	public final void syncHighScores(GameScreen gameScreen, int initializeTables) {
		int offset = 0;
		int j = 0;
		char[] chars = new char[12];

		try {
			tableStore = RecordStore.openRecordStore("hstable", true);
			int i;
			if (tableStore.getNumRecords() == 0 || initializeTables == 1) {
				// Defaults are applied only to a brand-new store. A forced save on an existing
				// store writes the arrays as they stand.
				if (tableStore.getNumRecords() == 0) {
					for (i = 0; i < 72; ++i) {
						// i & 7 cycles through the eight defaults, so entry 9 gets
						// defaultNames[1]. Names and teams start out identical.
						highScoreNames[i] = defaultNames[i & 7];
						highScoreTeams[i] = defaultNames[i & 7];
					}
				}

				offset = 0;

				for (i = 0; i < 72; ++i) {
					// Every entry must have at least 12 characters, as the defaults do. Each char
					// keeps only its low 8 bits.
					chars = highScoreNames[i].toCharArray();

					for (j = 0; j < 12; ++j) {
						gameScreen.recordBuffer[offset++] = (byte) chars[j];
					}
				}

				for (i = 0; i < 72; ++i) {
					chars = highScoreTeams[i].toCharArray();

					for (j = 0; j < 12; ++j) {
						gameScreen.recordBuffer[offset++] = (byte) chars[j];
					}
				}

				// writeInts returns the offset just past the ints it wrote, so bestLaps follows
				// times: 1728 + 72 × 4 = 2016.
				offset = this.writeInts(gameScreen.recordBuffer, offset, 0, this.times, 72);
				offset = this.writeInts(gameScreen.recordBuffer, offset, 0, bestLaps, 72);
				if (tableStore.getNumRecords() == 0) {
					tableStore.addRecord(gameScreen.recordBuffer, 0, 2500);
				} else {
					tableStore.setRecord(1, gameScreen.recordBuffer, 0, 2500);
				}
			} else {
				// Both recordBuffer and the stored record must be at least 2500 bytes, or
				// arraycopy throws and nothing is loaded.
				System.arraycopy(tableStore.getRecord(1), 0, gameScreen.recordBuffer, 0, 2500);
				offset = 0;

				for (i = 0; i < 72; ++i) {
					for (j = 0; j < 12; ++j) {
						// Bytes are cast straight to char, so values above 127 sign-extend: a
						// stored byte of -23 reads back as character 0xFFE9 rather than 0xE9.
						chars[j] = (char) gameScreen.recordBuffer[offset++];
					}

					highScoreNames[i] = String.valueOf(chars);
				}

				for (i = 0; i < 72; ++i) {
					for (j = 0; j < 12; ++j) {
						chars[j] = (char) gameScreen.recordBuffer[offset++];
					}

					highScoreTeams[i] = String.valueOf(chars);
				}

				offset = this.readInts(gameScreen.recordBuffer, offset, 0, this.times, 72);
				offset = this.readInts(gameScreen.recordBuffer, offset, 0, bestLaps, 72);
			}

			tableStore.closeRecordStore();
		} catch (Exception e) {}

	}

	/**
	 * Layout: name at 0-11 and team at 12-23; riderChoice at 36 and teamChoice at 37; 8 point ints
	 * at 38-69. championshipRound goes to 71, aiLevel, the upgrade points and playerRank to 72-75,
	 * upgrades to 76-79, weather and boost to 80-81, championshipRound and careerRound to 82-83.
	 * The second name is at 85-96, the second team at 97-108 and the money at 109-112.
	 */
	public final void syncPointTable(GameScreen gameScreen, int initializeTables) {
		int offset = 0;

		try {
			tableStore = RecordStore.openRecordStore("ptable", true);
			int i;
			// No defaults are filled in here. Both a new store and a forced save write
			// GameScreen's current values.
			if (tableStore.getNumRecords() == 0 || initializeTables == 1) {
				offset = 0;

				for (i = 0; i < 12; ++i) {
					gameScreen.recordBuffer[offset] = (byte) gameScreen.playerName[i];
					gameScreen.recordBuffer[offset + 12] = (byte) gameScreen.teamName[i];
					++offset;
				}

				// The loop above leaves offset at 12, so riderChoice lands at 12 + 24 = 36.
				gameScreen.recordBuffer[offset + 24] = (byte) gameScreen.riderChoice;
				gameScreen.recordBuffer[offset + 25] = (byte) gameScreen.teamChoice;
				// writeInts returns 12 + 8 × 4 = 44 without adding the extra 26, so the +27 to +31
				// offsets below land on 71-75.
				offset = this.writeInts(gameScreen.recordBuffer, offset, 26, gameScreen.riderPoints, 8);
				gameScreen.recordBuffer[offset + 27] = (byte) gameScreen.championshipRound;
				gameScreen.recordBuffer[offset + 28] = gameScreen.aiLevel;
				gameScreen.recordBuffer[offset + 29] = (byte) gameScreen.upgradePointsTotal;
				gameScreen.recordBuffer[offset + 30] = (byte) gameScreen.upgradePoints;
				gameScreen.recordBuffer[offset + 31] = (byte) gameScreen.playerRank;

				// Each pass advances offset, so the four upgrades fill 76-79 and offset ends at 48.
				for (i = 0; i < 4; ++i) {
					gameScreen.recordBuffer[offset + 32] = (byte) gameScreen.upgrades[i];
					++offset;
				}

				gameScreen.recordBuffer[offset + 32] = gameScreen.weather;
				gameScreen.recordBuffer[offset + 33] = (byte) gameScreen.boost;
				// championshipRound is written a second time here, at byte 82.
				gameScreen.recordBuffer[offset + 34] = (byte) gameScreen.championshipRound;
				gameScreen.recordBuffer[offset + 35] = (byte) gameScreen.careerRound;

				// offset starts at 48, so +37 puts the second name at 85. Bytes 70 and 84 are
				// never written and carry whatever recordBuffer held.
				for (i = 0; i < 12; ++i) {
					gameScreen.recordBuffer[offset + 37] = (byte) gameScreen.careerPlayerName[i];
					gameScreen.recordBuffer[offset + 49] = (byte) gameScreen.careerTeamName[i];
					++offset;
				}

				// offset is 60 here, so the money int lands at 60 + 49 = 109. The returned offset
				// is not needed.
				this.writeInts(gameScreen.recordBuffer, offset, 49, new int[] {gameScreen.credits}, 1);
				if (tableStore.getNumRecords() == 0) {
					// Only the first 500 bytes of recordBuffer are stored, which covers the layout
					// up to byte 112.
					tableStore.addRecord(gameScreen.recordBuffer, 0, 500);
				} else {
					tableStore.setRecord(1, gameScreen.recordBuffer, 0, 500);
				}
			} else {
				// The stored record must be at least 500 bytes, or arraycopy throws and none of
				// the fields below are loaded.
				System.arraycopy(tableStore.getRecord(1), 0, gameScreen.recordBuffer, 0, 500);
				offset = 0;

				for (i = 0; i < 12; ++i) {
					// Uses the same byte-to-char widening as the high-score names, so only codes
					// 0-127 come back unchanged.
					gameScreen.playerName[i] = (char) gameScreen.recordBuffer[offset];
					gameScreen.teamName[i] = (char) gameScreen.recordBuffer[offset + 12];
					++offset;
				}

				// Single-byte fields keep only their low 8 bits when saved, so values outside a
				// byte's range do not survive a save and load.
				gameScreen.riderChoice = gameScreen.recordBuffer[offset + 24];
				gameScreen.teamChoice = gameScreen.recordBuffer[offset + 25];
				offset = this.readInts(gameScreen.recordBuffer, offset, 26, gameScreen.riderPoints, 8);
				gameScreen.championshipRound = gameScreen.recordBuffer[offset + 27];
				gameScreen.aiLevel = gameScreen.recordBuffer[offset + 28];
				gameScreen.upgradePointsTotal = gameScreen.recordBuffer[offset + 29];
				gameScreen.upgradePoints = gameScreen.recordBuffer[offset + 30];
				gameScreen.playerRank = gameScreen.recordBuffer[offset + 31];

				for (i = 0; i < 4; ++i) {
					gameScreen.upgrades[i] = gameScreen.recordBuffer[offset + 32];
					// Keeps a separate copy of the loaded upgrades in savedUpgrades.
					gameScreen.savedUpgrades[i] = gameScreen.recordBuffer[offset + 32];
					++offset;
				}

				gameScreen.weather = gameScreen.recordBuffer[offset + 32];
				gameScreen.boost = gameScreen.recordBuffer[offset + 33];
				// Overwrites the championshipRound read from byte 71 with the copy stored at 82.
				gameScreen.championshipRound = gameScreen.recordBuffer[offset + 34];
				gameScreen.careerRound = gameScreen.recordBuffer[offset + 35];

				for (i = 0; i < 12; ++i) {
					gameScreen.careerPlayerName[i] = (char) gameScreen.recordBuffer[offset + 37];
					gameScreen.careerTeamName[i] = (char) gameScreen.recordBuffer[offset + 49];
					++offset;
				}

				int[] money = new int[1];
				this.readInts(gameScreen.recordBuffer, offset, 49, money, 1);
				gameScreen.credits = money[0];

				// Rounds are stored 1-based, while bikeType is 0-based.
				if (gameScreen.variant == 0) {
					gameScreen.bikeType = (byte) (gameScreen.championshipRound - 1);
				} else {
					gameScreen.bikeType = (byte) (gameScreen.careerRound - 1);
				}
			}

			tableStore.closeRecordStore();
		} catch (Exception e) {}

	}

	// Stores each int as four little-endian bytes.
	private int writeInts(byte[] bytes, int destOffset, int extraOffset, int[] src, int numSrc) {
		// extraOffset is added to every index but not to the returned value, which is destOffset
		// plus 4 × numSrc. The value 300 is stored as 44, 1, 0, 0.
		for (int i = 0; i < numSrc; ++i) {
			bytes[destOffset + extraOffset] = (byte) (src[i] & 255);
			bytes[destOffset + extraOffset + 1] = (byte) (src[i] >> 8 & 255);
			bytes[destOffset + extraOffset + 2] = (byte) (src[i] >> 16 & 255);
			bytes[destOffset + extraOffset + 3] = (byte) (src[i] >> 24 & 255);
			destOffset += 4;
		}

		return destOffset;
	}

	// Reads ints written by writeInts, treating each byte as unsigned.
	private int readInts(byte[] bytes, int srcOffset, int extraOffset, int[] dst, int numDst) {
		for (int i = 0; i < numDst; ++i) {
			// Adding 256 undoes byte sign extension: stored bytes 44, 1, 0, 0 give 44 + (1 << 8) =
			// 300. The top byte shifted by 24 wraps into the sign bit, so negative ints such as -1
			// (four 255 bytes) round-trip.
			dst[i] = bytes[srcOffset + extraOffset];
			if (dst[i] < 0) {
				dst[i] += 256;
			}

			int value = bytes[srcOffset + extraOffset + 1];
			if (value < 0) {
				value += 256;
			}

			dst[i] += value << 8;
			value = bytes[srcOffset + extraOffset + 2];
			if (value < 0) {
				value += 256;
			}

			dst[i] += value << 16;
			value = bytes[srcOffset + extraOffset + 3];
			if (value < 0) {
				value += 256;
			}

			dst[i] += value << 24;
			srcOffset += 4;
		}

		// Like writeInts, returns the offset past the last int without extraOffset, so callers can
		// keep passing the same extra.
		return srcOffset;
	}
}
