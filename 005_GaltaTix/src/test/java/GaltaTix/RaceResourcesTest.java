package GaltaTix;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

import testkit.Emulator;
import testkit.MIDletRunner;

/** The .spg containers hold an image and a palette wherever a race of any track and weather looks. */
@RunWith(MIDletRunner.class)
public class RaceResourcesTest {

    @Test
    public void everyTrackAndWeatherFindsItsRaceImages() throws Exception {
        GameScreen gs = new GameScreen(null);
        gs.startGame();
        for (int step = 2; step <= 27; step++) {
            Emulator.call(gs, "loadStep", step);
        }
        for (int track = 0; track < 15; track++) {
            for (int weather = 0; weather < 3; weather++) {
                GameScreen.bikeType = (byte) track;
                GameScreen.difficulty = (byte) weather;
                // the bike class is loaded already, so its frames are not dropped and collected first
                Fields.set(gs, "menuRow", ((int[]) Fields.get(gs, "bikeClass"))[track]);
                for (int step = 4; step <= 10; step++) {
                    Emulator.call(gs, "runLoadStep", step);
                }
                assertFalse("track " + track + ", weather " + weather, (Boolean) Fields.get(gs, "errorFlag"));
            }
        }
    }
}
