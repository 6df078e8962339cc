package testkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * MicroEmulator's headless phone for the tests: the device and the in-memory record store of
 * {@code org.microemu.app.Headless}, and the game's classes loaded through an instrumented MIDlet
 * class loader over {@code target/classes}, as the emulator loads a MIDlet suite.
 */
public final class Emulator {

    private static final File CLASSES = new File("target/classes");
    private static final File TEST_CLASSES = new File("target/test-classes");

    private static MIDletClassLoader loader;
    private static MIDlet midlet;
    private static Thread midletThread;

    private Emulator() {
    }

    /** A new MIDlet class loader; the test class is loaded through it, uninstrumented. */
    static Class<?> reload(Class<?> testClass) {
        boot();
        try {
            loader = newLoader();
            midlet = null;
            return loader.loadClass(testClass.getName());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static MIDletClassLoader newLoader() throws Exception {
        MIDletClassLoader l = new MIDletClassLoader(Emulator.class.getClassLoader()) {
            // The game's and the tests' own classes load here; everything else (the phone, the
            // Nokia stand-in, JUnit, this harness) comes from the class path.
            protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                String file = name.replace('.', '/') + ".class";
                if (!new File(CLASSES, file).isFile() && !new File(TEST_CLASSES, file).isFile()) {
                    return getParent().loadClass(name);
                }
                return super.loadClass(name, resolve);
            }

            protected Class findClass(String name) throws ClassNotFoundException {
                File f = new File(TEST_CLASSES, name.replace('.', '/') + ".class");
                if (f.isFile()) {
                    byte[] b = read(f);
                    return defineClass(name, b, 0, b.length);
                }
                return super.findClass(name);
            }
        };
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.addAppClassPath(CLASSES.getAbsolutePath());
        l.configure(config, true);
        // Where the instrumented getResourceAsStream calls look, as the emulator sets it for a suite.
        MIDletResourceLoader.classLoader = l;
        return l;
    }

    /** The phone: device, display and record store, started once per test JVM. */
    private static synchronized void boot() {
        if (MIDletBridge.getMicroEmulator() != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        final String w = System.getProperty("device.width", "176");
        final String h = System.getProperty("device.height", "208");
        // With no MIDlet named, Headless brings up the device and the record store and starts its
        // launcher; the games are then started on that phone by start().
        Headless.main(new String[] { "--resizableDevice", w, h });
        waitUntil(new Condition() {
            public boolean holds() {
                return MIDletBridge.getMicroEmulator() != null;
            }
        }, 10000);
    }

    /**
     * Starts the MIDlet class the way the emulator does (new instance, then startApp) on a thread of
     * its own, since some games run their whole loop inside startApp. Returns the MIDlet.
     */
    public static MIDlet start(String midletClass) {
        try {
            final Class<?> c = loader.loadClass(midletClass);
            final Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            startMidlet.setAccessible(true);
            final Common common = (Common) MIDletBridge.getMicroEmulator();
            final MIDletAccess previous = MIDletBridge.getMIDletAccess();
            midletThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        startMidlet.invoke(common, c, previous);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, "MIDlet " + midletClass);
            midletThread.setDaemon(true);
            midletThread.start();
            waitUntil(new Condition() {
                public boolean holds() {
                    MIDlet m = MIDletBridge.getCurrentMIDlet();
                    return m != null && m.getClass() == c;
                }
            }, 10000);
            midlet = MIDletBridge.getCurrentMIDlet();
            return midlet;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The thread that called startApp; it ends when startApp returns. */
    public static Thread midletThread() {
        return midletThread;
    }

    /**
     * A restart: a fresh class loader (so the game's statics start clean) and the MIDlet started
     * again in it, on the same phone and record store. The test class stays in the old loader, so
     * reach the restarted game through {@link #get} and {@link #call}.
     */
    public static MIDlet restart(String midletClass) {
        try {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            if (access != null) {
                try {
                    access.destroyApp(true);
                } catch (Exception ignored) {
                }
            }
            loader = newLoader();
            return start(midletClass);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A static field of the running game, as in {@code get("TSU", "Player_Data")}. */
    public static Object get(String className, String field) {
        try {
            return read(loader.loadClass(className), field);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A field, private or not, of target or of a class it extends; target is a Class for a static
     * field.
     */
    public static Object read(Object target, String field) {
        try {
            return field(target, field).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a field found as {@link #read} finds it. */
    public static void write(Object target, String field, Object value) {
        try {
            field(target, field).set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object target, String name) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new IllegalStateException("no field " + name);
    }

    /** Calls a method of the running game by name on target (a class name for a static method). */
    public static Object call(Object target, String method, Object... args) {
        try {
            Class<?> c = target instanceof String ? loader.loadClass((String) target) : target.getClass();
            for (; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                        m.setAccessible(true);
                        return m.invoke(target instanceof String ? null : target, args);
                    }
                }
            }
            throw new NoSuchMethodException(method);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the phone shows now. */
    public static Displayable current() {
        DisplayAccess display = displayAccess();
        return display == null ? null : display.getCurrent();
    }

    private static DisplayAccess displayAccess() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    /** Presses a key as the phone's keypad does (key code, as Canvas.keyPressed receives it). */
    public static void press(int keyCode) {
        displayAccess().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        displayAccess().keyReleased(keyCode);
    }

    /**
     * Holds the key until the game shows its effect, then lets it go and gives the game a frame:
     * games read keys as held flags on their own ticks, so a shorter tap can pass unseen.
     */
    public static void press(int keyCode, Condition until) {
        press(keyCode);
        try {
            waitUntil(until, 5000);
        } finally {
            release(keyCode);
            sleep(100);
        }
    }

    /** Presses the key, holds it for holdMillis while the game runs, then releases it. */
    public static void tap(int keyCode, long holdMillis) {
        press(keyCode);
        sleep(holdMillis);
        release(keyCode);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A state of the game to wait for. */
    public interface Condition {
        boolean holds();
    }

    /** Waits until the condition holds; fails with an AssertionError after timeoutMillis. */
    public static void waitUntil(Condition condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms");
            }
            sleep(10);
        }
    }

    /** The bytes of a resource of the game, read from its class path. */
    public static byte[] resource(String path) {
        try {
            InputStream in = new URLClassLoader(new URL[] { CLASSES.toURI().toURL() }, null)
                    .getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
            return in == null ? null : read(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(File f) {
        try {
            return read(new java.io.FileInputStream(f));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
