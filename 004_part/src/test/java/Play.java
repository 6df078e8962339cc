
import javax.microedition.rms.RecordStore;

import testkit.Emulator;

/** Drives the game as a player does: keys on the running canvas, and what it shows. */
public class Play {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

    static GameCanvas game;

    /** Starts the MIDlet on a clean record store (values, if given, are the saved settings) up to the main menu. */
    static void start(String... values) throws Exception {
        for (String store : new String[] {"values", "loc"}) {
            try {
                RecordStore.deleteRecordStore(store);
            } catch (Exception e) {
            }
        }
        if (values.length > 0) {
            RecordStore rs = RecordStore.openRecordStore("values", true);
            for (String v : values) {
                rs.addRecord(v.getBytes(), 0, v.length());
            }
            rs.closeRecordStore();
        }
        Emulator.start("Aquababe");
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof GameCanvas;
            }
        }, 10000);
        game = (GameCanvas) Emulator.current();
        waitState(17);
        key(FIRE);
        waitState(4);
    }

    static void key(int code) {
        Emulator.press(code);
        Emulator.release(code);
    }

    static void waitState(final int state) {
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return game.state == state;
            }
        }, 20000);
    }

    /** From the main menu: Play, then the entry at index (0 = new game on a first run); closes the level's message. */
    static void play(int index) {
        key(FIRE);
        for (int i = 0; i < index; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitState(16);
        key(FIRE);
        waitState(2);
    }

    /** Settings with every level unlocked: volume 1, controls A, level 25, best 0, normal, effects. */
    static final String[] UNLOCKED = {"1", "0", "25", "0", "1", "0"};

    /** From the main menu with every level unlocked: Play, choose the level, start it and close its message. */
    static void select(int n) {
        key(FIRE);
        for (int i = n; i < 25; i++) {
            key(LEFT);
        }
        key(FIRE);
        // the first frame of play opens the level's message, if it has one
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return (game.state == 2 || game.state == 16) && (Integer) field(game, "progressTicks") > 0;
            }
        }, 10000);
        if (game.state == 16) {
            key(FIRE);
            waitState(2);
        }
    }

    /** Pause, then quit to the main menu. */
    static void quit() {
        Emulator.sleep(300);
        key(SOFT_RIGHT);
        waitState(4);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return game.state == 4 && game.level == null;
            }
        }, 10000);
    }

    /** One step per key, each waited for until the hero stands still again. */
    static void walk(int... keys) {
        for (int code : keys) {
            key(code);
            Emulator.waitUntil(new Emulator.Condition() {
                public boolean holds() {
                    return game.level == null || !game.level.isBlocked();
                }
            }, 2000);
            Emulator.sleep(300);
        }
    }

    /** The cell the hero stands on. */
    static int[] hero() {
        int size = (Integer) field(game.level, "size");
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                ActorStack s = game.level.stackAt(r, c);
                for (int k = 0; s != null && k < s.count; k++) {
                    if (s.actors[k] instanceof AnimatedActor && ((AnimatedActor) s.actors[k]).enabled) {
                        return new int[] {r, c};
                    }
                }
            }
        }
        return null;
    }

    static Object field(Object target, String name) {
        return Emulator.read(target, name);
    }

    static String record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return new String(rs.getRecord(id));
        } finally {
            rs.closeRecordStore();
        }
    }
}
