/*
 * Walks the championship setup menu: it types a player and team name, picks a profile and a team,
 * starts the season, and checks what GameScreen's static fields then hold. Typed names come back
 * padded with spaces to 12 characters.
 */
package GaltaTix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class ChampionshipSetupTest {

    @Test
    public void theSetupTakesATypedNameATeamNameAProfileAndATeam() throws Exception {
        Play.clearSaves();
        Play play = Play.start();
        play.toMenu();
        play.championshipSetup();
        play.choose(1);
        play.await(42);
        // The name is typed under the field that counts its length; "ANA" is 3 of the 12
        // characters.
        play.type("playerNameLength", "ANA");
        play.key(Play.RIGHT_SOFT);
        play.await(41);
        play.choose(2);
        play.await(43);
        play.type("teamNameLength", "RED5");
        play.key(Play.RIGHT_SOFT);
        play.await(41);
        play.choose(3);
        play.await(44);
        play.choose(2);
        play.await(41);
        // Entry 6 of the team list is stored as team 6 unchanged, unlike the profile entry.
        play.choose(4);
        play.await(45);
        play.choose(6);
        play.await(41);
        play.startSeason();

        assertEquals("ANA         ", String.valueOf(GameScreen.playerName));
        assertEquals("RED5        ", String.valueOf(GameScreen.teamName));
        // the third of the four profiles
        assertEquals(5, GameScreen.riderChoice);
        assertEquals(6, GameScreen.teamChoice);
        // The difficulty was left alone, so it keeps its value of 1.
        assertEquals(1, GameScreen.aiLevel);
        assertEquals(18, GameScreen.upgrades[0]);
        assertEquals(1, GameScreen.championshipActive);
    }
}
