import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: it creates the one GameCanvas and shows it. */
public final class ARPGMIDlet extends MIDlet {
    /** Set before the canvas is built, since the canvas constructor reads app properties through it. */
    public static MIDlet instance;
    private GameCanvas canvas;

    public ARPGMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Ends the application, as the main menu's exit item asks. */
    static void exit() {
        ((ARPGMIDlet) instance).notifyDestroyed();
    }
}
