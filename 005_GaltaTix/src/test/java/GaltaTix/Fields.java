package GaltaTix;

import java.lang.reflect.Field;

import testkit.Emulator;

/** Fields of a game object, also one of a restarted game (another class loader). */
final class Fields {

    private Fields() {
    }

    static Field field(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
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
        return field(target, name).get(target);
    }

    /** The screen's SaveManager, given the M_BI tables startGame reads (that resource comes later). */
    static Object controllerWithTables(Object screen) throws Exception {
        Object c = get(screen, "controller");
        field(c, "times").set(c, new int[120]);
        field(c, "bestLaps").set(c, new int[120]);
        return c;
    }
}
