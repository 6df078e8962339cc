/*
 * Plays level one up to its only star, then checks the score after the bonus and that entry 3 of
 * the values record holds 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.MIDletRunner;

@RunWith(MIDletRunner.class)
public class LevelTest extends Play {

    @Test
    public void takingTheLastStarEndsTheLevelCountsTheBonusAndUnlocksTheNext() throws Exception {
        start();
        play(0);
        assertEquals(1, game.level.stars);
        // Five steps, so the bonus is 450 - 5 * 10 = 400.
        walk(DOWN, DOWN, RIGHT, RIGHT, RIGHT);
        waitState(6);
        waitState(2);
        // level 1 on normal gives 450, less 10 a move
        assertEquals(400, game.curScore);
        assertEquals("2", record("values", 3));
    }
}
