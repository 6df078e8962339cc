package GaltaTix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.MIDletRunner;

/** A career race on the second calendar track: its entry is paid, its prize money earned. */
@RunWith(MIDletRunner.class)
public class CareerRoundTest {

    @Test
    public void theEntryIsChargedAndThePlacePaysPrizeMoney() throws Exception {
        Play.clearSaves();
        Play play = Play.start();
        play.toMenu();
        play.choose(1);
        play.await(66);
        play.key(Play.LEFT_SOFT);
        play.await(27);
        play.choose(1);
        play.await(38);
        play.choose(0);
        play.await(57);
        play.choose(0);
        play.await(58);
        // money saved from earlier rounds
        GameScreen.credits = 25;
        play.choose(1);
        play.await(59);
        assertEquals(10, GameScreen.bikeType);
        play.choose(2);
        play.await(3, 8000);
        assertEquals(15, GameScreen.credits);

        play.ride(play.finished(), 90000);
        int place = play.num("racePosition");
        play.key(Play.RIGHT_SOFT);
        play.await(58);
        // the second round pays twice the place's prize
        assertEquals(15 + 2 * SaveManager.sprintPoints[place - 1], GameScreen.credits);
    }
}
