package GaltaTix;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

/** The results page after a championship race, and the career money saved, on a screen that is not shown. */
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
        Emulator.write(gs, "racePosition", 2);
        // round 1's standings are shown
        Emulator.write(gs, "showStandings", 1);
        next();
        assertEquals(2, GameScreen.championshipRound);

        // the next round's race
        GameScreen.subMode = 2;
        next();
        assertEquals(2, GameScreen.championshipRound);
        next();
        assertEquals(3, GameScreen.championshipRound);
    }

    @Test
    public void careerMoneyPastAByteIsSaved() throws Exception {
        GameScreen.credits = 300;
        SaveManager save = (SaveManager) Emulator.read(gs, "saveManager");
        save.syncPointTable(gs, 1);
        GameScreen.credits = 0;
        save.syncPointTable(gs, 0);
        assertEquals(300, GameScreen.credits);
    }
}
