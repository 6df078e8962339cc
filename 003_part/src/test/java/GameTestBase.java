import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test class that plays one game on fresh saves and ends it when done. */
public abstract class GameTestBase {

    @BeforeClass
    public static void freshSaves() {
        Phone.clearSaves();
    }

    @AfterClass
    public static void leave() {
        Phone.stop();
    }
}
