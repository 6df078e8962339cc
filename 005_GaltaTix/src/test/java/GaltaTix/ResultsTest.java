package GaltaTix;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

/** The results page after a championship or career race, on a screen that is not shown. */
@RunWith(MIDletRunner.class)
public class ResultsTest {
    private GameScreen gs;
    private Graphics g = Image.createImage(176, 208).getGraphics();

    @Before
    public void setUp() {
        gs = new GameScreen(null);
        gs.startGame();
        Emulator.call(gs, "loadStep", 2);
        GameScreen.gameMode = 1;
        GameScreen.subMode = 2;
    }

    /** The right soft key on the results page. */
    private void next() {
        GameCanvas.keyFlag = 1;
        GameCanvas.keyState = 512;
        Emulator.call(gs, "drawPage", g, 16);
    }

    @Test
    public void everyChampionshipRaceShowsItsPointsBeforeTheStandings() throws Exception {
        GameScreen.variant = 0;
        GameScreen.bikeType = 0;
        Fields.set(gs, "bangCount", 2);
        next();
        // the standings
        assertEquals(1, GameScreen.lapCount2);
        next();
        assertEquals(2, GameScreen.lapCount2);
        assertEquals(52, gs.frameCount);

        // the next round's race
        GameScreen.subMode = 2;
        next();
        assertEquals(2, GameScreen.lapCount2);
        next();
        assertEquals(3, GameScreen.lapCount2);
    }

    @Test
    public void careerPrizeMoneyPastAByteIsKeptAndSaved() throws Exception {
        GameScreen.variant = 9;
        GameScreen.bikeType = 13;
        GameScreen.careerRaces = 14;
        GameScreen.credits = 250;
        Fields.set(gs, "bangCount", 1);
        // a win in the fifth career race pays 10 * 5
        next();
        assertEquals(58, gs.frameCount);
        assertEquals(300, GameScreen.credits);

        SaveManager save = (SaveManager) Fields.get(gs, "controller");
        save.syncPointTable(gs, 1);
        GameScreen.credits = 0;
        save.syncPointTable(gs, 0);
        assertEquals(300, GameScreen.credits);
    }
}
