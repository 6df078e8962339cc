/*
 * Works the main menu and the pause menu through MenuDriver. It opens and leaves the Options,
 * Instructions and About pages, pauses a match and either continues it or ends it, and starts a
 * new match from the pause menu, forcing its end to reach the result screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class MenuTest extends MenuDriver {

    @Test
    public void optionsInstructionsAndAboutOpenFromTheMenuAndComeBack() {
        startToMenu();
        choose("Options");
        awaitTitle("Options");
        command("Back");
        await(menu);
        choose("Instructions");
        awaitTitle("Instructions");
        command("Select");
        await(menu);
        choose("About");
        awaitTitle("About");
        command("Back");
        await(menu);
    }

    @Test
    public void pauseInAMatchThenContinueReturnsToItAndEndGameToTheLogo() throws Exception {
        startToMenu();
        choose("New Game");
        newMatch();
        Object match = field(game, "match");
        pause();
        choose("Continue Game");
        await(game);
        assertEquals(1, game.state);
        // Continuing must hand back the same MatchScreen object, so the match is not built again.
        assertSame(match, field(game, "match"));

        Emulator.sleep(1600);
        pause();
        choose("End Game");
        awaitTitle("Confirmation");
        command("Yes");
        Emulator.waitUntil(() -> game.state == 0 && Emulator.current() == game, 5000);
    }

    @Test
    public void newGameFromThePauseMenuPlaysAMatchThatReachesTheResultScreen() throws Exception {
        startToMenu();
        choose("New Game");
        newMatch();
        pause();
        choose("New Game");
        awaitTitle("Confirmation");
        command("Yes");
        newMatch();
        MatchScreen match = (MatchScreen) field(game, "match");
        // a key in the match, then the computer wins the last point of the match
        Emulator.tap(FIRE, 100);
        // The changes run under the game object's lock, so a thread that steps the match while
        // holding that lock sees all of them or none.
        synchronized (game) {
            match.getPlayerB().games = 2;
            match.getPlayerB().pointIndex = 3;
            match.getRally().hit(1);
            match.getRally().hit(2);
            // The computer has two games and 40, and the player is below 40, so this point wins
            // its third game and the next updates end the match.
            match.updateScore(1, 1);
        }
        Emulator.waitUntil(() -> game.state == 4, 10000);
        // the result screen waits for a key once it is drawn
        Emulator.sleep(4500);
        assertEquals(4, game.state);
        Emulator.tap(FIRE, 100);
        awaitMenu();
        assertTrue(menu.size() == 5);
    }
}
