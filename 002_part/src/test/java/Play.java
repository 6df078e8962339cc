
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;


import testkit.Emulator;

/** Plays the running game through its keypad and reads its private state for the tests. */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int SELECT = Canvas.KEY_NUM5, STAR = Canvas.KEY_STAR, HASH = Canvas.KEY_POUND;

    private Play() {
    }

    /** Starts the game on a fresh save and waits for the main menu. */
    static TSU start() throws Exception {
        try {
            RecordStore.deleteRecordStore("/Player.res");
        } catch (Exception noStoreYet) {
        }
        TSU midlet = (TSU) Emulator.start("TSU");
        awaitMenu(0);
        return midlet;
    }

    /** Leaves the game loop the way its exit entry does and waits for startApp to return. */
    static void quit() throws Exception {
        TextRenderer.exitRequested = true;
        TextRenderer.transitionDone = true;
        Emulator.midletThread().join(10000);
    }

    static void awaitMenu(final int state) {
        Emulator.waitUntil(() -> menu("currentFrame") != null && menu("state").equals(state) && !InputCanvas.inputLocked, 15000);
    }


    /** Left or right in a menu's entry list. */
    static void move(int code) {
        final Object entry = menu("subState");
        Emulator.press(code, () -> !menu("subState").equals(entry));
    }

    static void select(int nextState) {
        Emulator.press(SELECT, () -> menu("state").equals(nextState) && !InputCanvas.inputLocked);
    }

    /** Moves the highlighted entry to `entry` (from entry 0) and selects it. */
    static void choose(int entry, int nextState) {
        for (int i = 0; i < entry; i++) {
            move(RIGHT);
        }
        select(nextState);
    }

    static Object menu(String field) {
        return get(GameMenuScreen.class, field);
    }

    static Object race(String field) {
        return get(RaceGame.class, field);
    }

    static Object get(Class<?> c, String name) {
        return Emulator.read(c, name);
    }

    /** A field of target (c for a static field), private or not. */
    static Object get(Class<?> c, String name, Object target) {
        return Emulator.read(target == null ? c : target, name);
    }

    static void set(Class<?> c, String name, Object value) {
        Emulator.write(c, name, value);
    }

    /** The save record as it is stored. */
    static byte[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("/Player.res", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
