import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless runtime inside the test JVM, with the system class
 * loader so the tests see the game's own classes, and drives it through the canvas' keyPressed.
 * Each test class runs in a JVM of its own (see the pom), so each starts from a fresh MIDlet and an
 * empty record store.
 */
public abstract class MidletHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    static GameCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (canvas != null) {
            return;
        }
        // The emulator gives instrumented MIDlets this property; the system class loader does not.
        System.setProperty("microedition.platform", "MicroEmulator-2.0");
        Headless.main(new String[] {"--appclassloader", "system", "AdvMain"});
        waitUntil(() -> AdvMain.instance != null && Display.getDisplay(AdvMain.instance).getCurrent() != null);
        canvas = (GameCanvas) Display.getDisplay(AdvMain.instance).getCurrent();
        waitUntil(() -> (Integer) get("phase") == 5);
        waitForState(11);
    }

    /** Presses a device key and waits until the run loop has taken it and gone back to sleep. */
    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        waitUntil(() -> !(Boolean) get("inputPending") && loopAsleep());
        Thread.sleep(60);
    }

    /** True while the run loop sleeps between rounds: the only sleep called from GameCanvas.run. */
    static boolean loopAsleep() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            int frame = 0;
            while (frame < stack.length && stack[frame].getClassName().equals("java.lang.Thread")) {
                frame++;
            }
            if (frame > 0 && frame < stack.length && stack[frame].getClassName().equals("GameCanvas")
                    && stack[frame].getMethodName().equals("run")) {
                return true;
            }
        }
        return false;
    }

    static void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    /** Polls the condition for up to ten seconds. */
    static void waitUntil(Condition condition) throws Exception {
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            Thread.sleep(20);
        }
    }

    static void waitForState(int state) throws Exception {
        waitUntil(() -> canvas.state == state);
        org.junit.Assert.assertEquals(state, canvas.state);
    }

    /** Reads a field of the canvas, private ones included. */
    static Object get(String name) throws Exception {
        return field(canvas, name);
    }

    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(String name, Object value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(canvas, value);
    }

    static String text(int id) throws Exception {
        java.lang.reflect.Method getText = GameCanvas.class.getDeclaredMethod("getText", int.class);
        getText.setAccessible(true);
        return (String) getText.invoke(canvas, id);
    }
}
