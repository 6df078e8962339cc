import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import testkit.Emulator;

/** Runs the game on the headless phone and works its keypad for the tests. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6;

    static Game game;

    private Phone() {
    }

    /** The running game on its main menu; a game that is elsewhere or has ended is started anew. */
    static Game ready() {
        if (game == null || game.exiting || !onScreen(0)) {
            restart();
        }
        return game;
    }

    /** Ends the running game as the phone does, then starts it again and waits for the main menu. */
    static Game restart() {
        final MIDlet old = MIDletBridge.getCurrentMIDlet();
        if (game != null) {
            game.exiting = true;
            Emulator.waitUntil(() -> !game.gameThread.isAlive(), 5000);
        }
        Emulator.start("Game");
        Emulator.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != old, 10000);
        game = (Game) MIDletBridge.getCurrentMIDlet();
        Emulator.waitUntil(() -> onScreen(0), 20000);
        return game;
    }

    static void clearSaves() {
        for (String name : new String[] { "tocadata", "prefs" }) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception noStore) {
            }
        }
    }

    static boolean onScreen(int screenType) {
        return game.state == 22 && game.screenType == screenType && game.menuItems != null && game.arrowImage != null;
    }

    /** Holds a key until the game shows its effect, since the game samples held keys once a frame. */
    static void press(int code, Emulator.Condition until) {
        Emulator.press(code);
        try {
            Emulator.waitUntil(until, 5000);
        } finally {
            Emulator.release(code);
            Emulator.sleep(100);
        }
    }

    static void moveTo(int entry) {
        while (game.selectedItem != entry) {
            final int item = game.selectedItem;
            press(DOWN, () -> game.selectedItem != item);
        }
    }

    /** Moves down a menu to the entry and selects it, waiting for the screen it opens. */
    static void choose(int entry, int screenType) {
        moveTo(entry);
        press(FIRE, () -> game.screenType == screenType);
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }
}
