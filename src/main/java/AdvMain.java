/*
 * Runs the game as a MIDlet around one static GameCanvas. The first start creates the canvas, and
 * later starts and pauses call its hideNotify. Destruction saves the game first; an unconditional
 * destroy then drops the canvas, so the next start builds a new one.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AdvMain
        extends MIDlet {
    private Display display;
    String appVersion;
    private static GameCanvas mainCanvas;
    public static AdvMain instance;

    public void startApp() {
        try {
            try {
                appVersion = getAppProperty("MIDlet-Version");
            } catch (Exception e) {}

            display = Display.getDisplay(this);
            instance = this;
            // mainCanvas is static, so a restart reuses it and only shows it again.
            if (mainCanvas == null) {
                mainCanvas = new GameCanvas(this);
            } else {
                mainCanvas.hideNotify();
                display.setCurrent(mainCanvas);
            }
        } catch (Exception e) {
            return;
        }
    }

    public void pauseApp() {
        mainCanvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        mainCanvas.saveGame();
        if (unconditional) {
            Display.getDisplay(this).setCurrent(null);
            mainCanvas = null;
        } else {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Works through the static instance, so it needs startApp to have run first; it clears
     * instance afterwards.
     */
    public static void exitApp() {
        AdvMain app = instance;
        app.destroyApp(true);
        app.notifyDestroyed();
        instance = null;
    }
}
