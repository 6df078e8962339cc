package GaltaTix;

import javax.microedition.rms.RecordStore;

import testkit.Emulator;

/** Drives the game through the keypad as a player does, on the game's own running loop. */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final Object game;

    private Play(Object game) {
        this.game = game;
    }

    static Play start() {
        Emulator.start("GaltaTix.GaltaTix_2");
        return shown();
    }

    /** The game restarted in a fresh class loader, once it is shown. */
    static Play restart() {
        Emulator.restart("GaltaTix.GaltaTix_2");
        return shown();
    }

    private static Play shown() {
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() != null;
            }
        }, 5000);
        return new Play(Emulator.current());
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

    int num(String field) {
        return ((Number) Emulator.read(game, field)).intValue();
    }

    int screen() {
        return num("currentScreenId");
    }

    void await(int screen) {
        await(screen, 5000);
    }

    void await(final int screen, long millis) {
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return screen() == screen;
            }
        }, millis);
    }

    private void awaitKey(final String field, final boolean set) {
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return (num(field) != 0) == set;
            }
        }, 3000);
    }

    /** A key press that the screen shown takes (it clears the pending-key flag), then its release. */
    void key(int code) {
        Emulator.press(code);
        // the count of the held key shows the press has arrived
        awaitKey("keyCount", true);
        awaitKey("keyFlag", false);
        Emulator.release(code);
        awaitKey("keyCount", false);
    }

    void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Moves the highlight of the list shown to the item and runs it with the select key. */
    void choose(int item) {
        while (num("selectedItem") < item) {
            key(DOWN);
        }
        while (num("selectedItem") > item) {
            key(UP);
        }
        key(FIRE);
    }

    /** On the on-screen keyboard: empties the name whose length field is given, then types text. */
    void type(String lengthField, String text) {
        cursorTo(41);
        while (num(lengthField) > 0) {
            key(FIRE);
        }
        for (int i = 0; i < text.length(); i++) {
            cursorTo("1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(text.charAt(i)));
            key(FIRE);
        }
    }

    /** Rows of ten keys, then SPC (40) and DEL (41) below them. */
    private void cursorTo(int target) {
        if (target >= 40) {
            while (num("keyCursor") < 40) {
                key(DOWN);
            }
        } else {
            while (num("keyCursor") / 10 > target / 10) {
                key(UP);
            }
        }
        while (num("keyCursor") < target) {
            key(target < 40 && num("keyCursor") / 10 < target / 10 ? DOWN : RIGHT);
        }
        while (num("keyCursor") > target) {
            key(LEFT);
        }
    }

    /** From the main menu to the setup of a new championship. */
    void championshipSetup() {
        choose(0);
        await(26);
        choose(1);
        await(41);
    }

    /** From the championship setup: AI level Normal, every upgrade point on handling, the calendar. */
    void startSeason() {
        choose(0);
        await(46);
        choose(1);
        await(47);
        keys(RIGHT, 18);
        key(LEFT_SOFT);
        await(48);
    }

    /** Picks the language of the first screen and loads; returns once the splashes start. */
    void language(int language) {
        await(24);
        while (num("uiLanguage") < language) {
            key(DOWN);
        }
        while (num("uiLanguage") > language) {
            key(UP);
        }
        Emulator.press(FIRE);
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return screen() != 24;
            }
        }, 3000);
        Emulator.release(FIRE);
        await(1, 15000);
    }

    /**
     * Rides the race shown as a player would: throttle held, steering back toward the middle of
     * the road, until the condition holds.
     */
    void ride(Emulator.Condition until, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int held = 0;
        Emulator.press(UP);
        try {
            while (!until.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("still riding on screen " + screen());
                }
                int side = at("slotX", 0);
                int steer = side < -60 ? RIGHT : (side > 60 ? LEFT : 0);
                if (steer != held) {
                    if (held != 0) {
                        Emulator.release(held);
                    }
                    if (steer != 0) {
                        Emulator.press(steer);
                    }
                    held = steer;
                }
                Thread.sleep(20);
            }
        } finally {
            if (held != 0) {
                Emulator.release(held);
            }
            Emulator.release(UP);
            awaitKey("keyCount", false);
        }
    }

    long time(String field) throws Exception {
        return ((Long) Emulator.read(game, field)).longValue();
    }

    int at(String field, int index) throws Exception {
        return ((int[]) Emulator.read(game, field))[index];
    }

    /** The race shown is over and the bike has stopped, so its results page shows. */
    Emulator.Condition finished() {
        return new Emulator.Condition() {
            public boolean holds() {
                try {
                    return screen() == 3 && time("finishTime") > 0 && at("speeds", 0) == 0;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /** The player's track distance has passed the given one. */
    Emulator.Condition past(final int distance) {
        return new Emulator.Condition() {
            public boolean holds() {
                try {
                    return at("distances", 0) > distance;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /** From the main menu to the first weekend of a new season (AI Normal, points on handling). */
    void firstWeekend() {
        championshipSetup();
        startSeason();
        key(LEFT_SOFT);
        await(49);
    }

    /** Pauses the race and quits it, confirmed, with the pause menu's last item. */
    void quit() {
        key(RIGHT_SOFT);
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return screen() == 53 || screen() == 63;
            }
        }, 3000);
        choose(screen() == 53 ? 1 : 2);
        await(62);
        choose(1);
    }

    /** From the main menu to the start of a quick race on the track, with the setup screen's other settings. */
    void quickRace(int track) {
        choose(0);
        await(26);
        choose(0);
        await(32);
        choose(1);
        await(33);
        choose(track);
        await(32);
        choose(0);
        await(3, 8000);
    }

    /** From the first screen to the main menu in English, with the splashes cut short. */
    void toMenu() throws Exception {
        language(0);
        Emulator.write(game, "countdown", 1);
        Emulator.write(game, "screenDeadline", 0L);
        await(25);
    }
}
