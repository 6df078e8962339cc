/*
 * With no saves, choosing language 2 on the first screen (24) puts its strings in TEXT. A restart
 * on the same record store then shows screen 24 again with language 2 already highlighted.
 */
package GaltaTix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class LanguageTest {

    @Test
    public void theLanguageChosenFirstIsUsedAndOfferedAgainAtTheNextStart() throws Exception {
        Play.clearSaves();
        Play play = Play.start();
        play.language(2);
        assertEquals("Gran Premio", ((String[]) Emulator.read(play.game, "TEXT"))[36]);

        Play again = Play.restart();
        assertEquals(24, again.screen());
        assertEquals(2, again.num("uiLanguage"));
    }
}
