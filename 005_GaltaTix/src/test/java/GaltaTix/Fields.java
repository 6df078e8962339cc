package GaltaTix;

import javax.microedition.rms.RecordStore;

import testkit.Emulator;

/** Fields of a game object, also one of a restarted game (another class loader). */
final class Fields {

    private Fields() {
    }

    /** The game's screen once the started MIDlet shows it. */
    static Object start() {
        Emulator.start("GaltaTix.GaltaTix_2");
        return shown();
    }

    /** The screen of the game restarted in a fresh class loader, once it is shown. */
    static Object restart() {
        Emulator.restart("GaltaTix.GaltaTix_2");
        return shown();
    }

    private static Object shown() {
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() != null;
            }
        }, 5000);
        return Emulator.current();
    }

    static Object get(Object target, String name) throws Exception {
        return Emulator.read(target, name);
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        Emulator.write(target, name, value);
    }

    /** The phone's record stores are shared by all tests of the run: a test that needs none drops them. */
    static void clearSaves() {
        String[] stores = { "lang", "hstable", "ptable" };
        for (int i = 0; i < stores.length; i++) {
            try {
                RecordStore.deleteRecordStore(stores[i]);
            } catch (Exception e) {
                // not there
            }
        }
    }
}
