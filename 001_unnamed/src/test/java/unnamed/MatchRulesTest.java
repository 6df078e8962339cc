/*
 * Drives a MatchScreen with no keys. Each point is decided by calling the rally and score methods
 * directly, then the match is stepped and drawn until it sets up the next serve. The tests cover
 * the count through deuce and advantage, the fault and double-fault rule, and whether the velocity
 * from Player.approach lands the ball near its target.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class MatchRulesTest {
    private GameScreen game;
    private MatchScreen match;
    private Player you;
    private Player cpu;
    /**
     * A 176 by 208 image gives paint a surface to draw on while the match is stepped.
     */
    private Graphics g = Image.createImage(176, 208).getGraphics();

    @Before
    public void setUp() throws Exception {
        game = new GameScreen(null);
        game.scores.setSetting(0, 0, 0);
        game.restart(0);
        match = new MatchScreen(game, new CourtRenderer(176, 208), 0, "SERGEI");
        you = match.getPlayerA();
        cpu = match.getPlayerB();
    }

    /**
     * Rallies of a few shots, each lost by the player given, each played on until the next serve.
     */
    private void play(int... losers) {
        for (int loser : losers) {
            // Two hits make the shot count 2, so the reason-2 call that follows can never be taken
            // as a fault on a first serve, which needs a count of 1.
            match.getRally().hit(1);
            match.getRally().hit(2);
            match.updateScore(loser, 1);
            // later results of the same ball do not count
            match.updateScore(3 - loser, 2);
            playOn();
        }
    }

    private void playOn() {
        Rally rally = match.getRally();
        // newPoint replaces the rally only when rally.over is set, the court shows no message and
        // no follow-up message is left. The finished check ends the loop instead when the point
        // also ends the match.
        while (match.getRally() == rally && !match.isFinished()) {
            match.update();
            match.paint(g);
        }
    }

    private void assertScore(int yourGames, int yourPoints, int cpuGames, int cpuPoints) {
        assertEquals(yourGames, you.getGames());
        assertEquals(yourPoints, you.getPointIndex());
        assertEquals(cpuGames, cpu.getGames());
        assertEquals(cpuPoints, cpu.getPointIndex());
    }

    @Test
    public void deuceAdvantageAndGame() {
        play(2, 2);
        assertEquals("30", you.getScoreText());
        play(2, 1, 1, 1);
        assertScore(0, 3, 0, 3);
        // From deuce at 3-3 the winner of the point goes to index 4, the advantage.
        play(2);
        assertScore(0, 4, 0, 3);
        play(2);
        assertScore(1, 0, 0, 0);
        // Three points to the computer and three back to the player make deuce again, and the
        // computer's next point is its advantage: 0-3, then 3-3, then 3-4.
        play(1, 1, 1, 2, 2, 2, 1);
        assertScore(1, 3, 0, 4);
        // Losing from advantage moves the computer back from 4 to 3 instead of giving the player
        // the game.
        play(2);
        assertScore(1, 3, 0, 3);
    }

    @Test
    public void aFaultGivesASecondServeAndADoubleFaultThePoint() {
        match.getRally().hit(1);
        // onNetHit charges rally.hitter, here 1, with reason 2 on the first shot, so only
        // secondServe is set and no point is scored.
        match.onNetHit();
        playOn();
        assertScore(0, 0, 0, 0);
        match.getRally().hit(1);
        // A second fault in a row costs the point: the computer's index goes to 1 and secondServe
        // is cleared.
        match.updateScore(1, 2);
        playOn();
        assertScore(0, 0, 0, 1);
        // the next point starts with a first serve again
        match.getRally().hit(1);
        match.updateScore(1, 2);
        playOn();
        assertScore(0, 0, 0, 1);
    }

    @Test
    public void aShotLandsWhereItIsAimedOverTheNet() {
        Ball ball = match.getBall();
        // a ball that has flown on this side, low and close to the net when it is hit
        ball.getPosition().y = 2048;
        ball.getPosition().z = -2048;
        ball.step();
        ball.getPosition().x = 1000;
        ball.getPosition().y = 300;
        ball.getPosition().z = -1600;
        Vec3 target = new Vec3();
        target.x = -3000;
        target.z = 8000;
        // Shot type 5 starts the flight search at 26 steps, and the velocity is written into the
        // ball's own vector.
        you.approach(ball.getPosition(), target, ball.getVelocity(), 5);
        match.getRally().hit(1);
        while (ball.getBounceCount() == 0)
            ball.step();
        assertFalse(match.getRally().isOver());
        assertTrue(Math.abs(ball.getPosition().x - target.x) < 300);
        assertTrue(Math.abs(ball.getPosition().z - target.z) < 300);
    }
}
