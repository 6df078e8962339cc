package testkit;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

/**
 * Runs a test class inside the MIDlet class loader the game runs in, so the test reaches the game's
 * own classes and statics directly. Use with {@code @RunWith(MIDletRunner.class)}; each test class
 * gets a fresh loader, so the game's statics start clean.
 */
public class MIDletRunner extends BlockJUnit4ClassRunner {

    public MIDletRunner(Class<?> testClass) throws InitializationError {
        super(Emulator.reload(testClass));
    }
}
