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
        if (game != null && !game.exiting && game.pendingAction < 20) {
            Emulator.waitUntil(() -> onScreen(0), 20000);
        }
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

    /** Ends the running game the way its exit does. */
    static void stop() {
        if (game != null && !game.exiting) {
            game.exiting = true;
            Emulator.waitUntil(() -> !game.gameThread.isAlive(), 5000);
        }
    }

    /** From the main menu to the track introduction of save slot 0, naming the slot if it is empty. */
    static void championship(String name) {
        choose(0, 5);
        Emulator.press(FIRE, () -> game.nameEntryActive || game.screenType == 12);
        if (game.nameEntryActive) {
            game.nameBox.setString(name);
            game.commandAction(null, game.nameBox);
            Emulator.press(FIRE, () -> game.screenType == 8);
        } else {
            Emulator.press(FIRE, () -> game.screenType == 8);
        }
    }

    /** From the main menu to a time-trial race on track 0 for 1 to 4 players. */
    static void timeTrial(int players) {
        choose(1, 4);
        choose(players - 1, 6);
        Emulator.press(FIRE, () -> game.screenType == 7);
        Emulator.press(FIRE, () -> game.screenType == 13);
        race();
    }

    /** From the track introduction or the pre-race screen through the countdown, throttle on. */
    static void race() {
        if (game.screenType == 8) {
            Emulator.press(FIRE, () -> game.screenType == 13);
        }
        Emulator.press(FIRE, () -> game.pendingAction == 22 && game.player != null);
        Emulator.waitUntil(() -> game.timeOffset > 0, 10000);
        Emulator.press(UP, () -> game.player.input == 1);
    }

    /** Leaves a race through the pause menu's quit entry and its message, back to the main menu. */
    static void quitRace() {
        Emulator.press(SOFT1, () -> game.state == 22 && game.screenType == 1);
        choose(3, 15);
        Emulator.press(FIRE, () -> onScreen(0));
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

    /** Waits for a screen to be shown, with its entries made. */
    static void await(int screenType, long timeoutMillis) {
        Emulator.waitUntil(() -> game.screenType == screenType, timeoutMillis);
        Emulator.sleep(100);
    }


    static void moveTo(int entry) {
        while (game.selectedItem != entry) {
            final int item = game.selectedItem;
            Emulator.press(DOWN, () -> game.selectedItem != item);
        }
    }

    /** Moves down a menu to the entry and selects it, waiting for the screen it opens. */
    static void choose(int entry, int screenType) {
        moveTo(entry);
        Emulator.press(FIRE, () -> game.screenType == screenType);
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Drives the player's car until the condition holds, as a person does: every 200 ms it looks
     * where the car is across the road (lateral, to the left above 0) and where it is heading, and
     * when the car will be more than half a lane off the middle at the next look, holds the key
     * back toward it, else no key; so each key is held 200 ms or longer.
     */
    static void drive(Emulator.Condition until, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        int key = 0;
        int last = game.player.lateral;
        try {
            while (!until.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out driving");
                }
                int now = game.player.lateral;
                int lateral = 2 * now - last;
                last = now;
                int want = lateral > 2048 ? RIGHT : lateral < -2048 ? LEFT : 0;
                if (want != key) {
                    if (key != 0) {
                        Emulator.release(key);
                    }
                    if (want != 0) {
                        Emulator.press(want);
                    }
                    key = want;
                }
                Emulator.sleep(200);
            }
        } finally {
            if (key != 0) {
                Emulator.release(key);
            }
        }
    }
}
