package unnamed;


import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import testkit.Emulator;

/**
 * Plays the game as a user does, through the emulator's keys and the menus' commands.
 */
public abstract class MenuDriver {
    protected static final int FIRE = -5;
    protected static final int SOFT_KEY = -6;

    protected GameScreen game;
    protected MainMenu menu;

    /** Starts the game and opens the main menu with a key on the logo. */
    protected void startToMenu() {
        final Displayable before = Emulator.current();
        Emulator.start("main.MainMIDlet");
        Emulator.waitUntil(() -> Emulator.current() instanceof GameScreen && Emulator.current() != before, 5000);
        game = (GameScreen) Emulator.current();
        Emulator.waitUntil(() -> game.state == 0, 10000);
        // the logo takes keys from its second frame on
        Emulator.sleep(300);
        Emulator.tap(FIRE, 100);
        awaitMenu();
    }

    protected void awaitMenu() {
        Emulator.waitUntil(() -> Emulator.current() instanceof MainMenu, 5000);
        menu = (MainMenu) Emulator.current();
    }

    /** Picks the item of the list shown, as the phone's select key does. */
    protected void choose(final String item) {
        Emulator.waitUntil(() -> indexOf(item) >= 0, 5000);
        List list = (List) Emulator.current();
        list.setSelectedIndex(indexOf(item), true);
        menu.commandAction(List.SELECT_COMMAND, list);
    }

    private static int indexOf(String item) {
        Displayable d = Emulator.current();
        for (int i = 0; d instanceof List && i < ((List) d).size(); i++)
            if (((List) d).getString(i).equals(item))
                return i;
        return -1;
    }

    protected void command(String label) {
        menu.commandAction(new Command(label, Command.OK, 1), Emulator.current());
    }

    protected void await(final Displayable d) {
        Emulator.waitUntil(() -> Emulator.current() == d, 5000);
    }

    protected void awaitTitle(final String title) {
        Emulator.waitUntil(() -> title.equals(Emulator.current().getTitle()), 5000);
    }

    /** From the main menu into a match against the first opponent. */
    protected void newMatch() {
        Emulator.waitUntil(() -> game.state == 5 && Emulator.current() == game, 5000);
        Emulator.tap(FIRE, 100);
        Emulator.waitUntil(() -> game.state == 1, 5000);
    }

    /** The soft key in a match; commands are taken again 1.5 s later. */
    protected void pause() {
        Emulator.tap(SOFT_KEY, 100);
        awaitMenu();
        Emulator.sleep(1600);
    }

    protected static Object field(Object o, String name) throws Exception {
        return Emulator.read(o, name);
    }
}
