import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it builds the one CardGameCanvas on the first start and activates it on every start.
 * The canvas reads midlet and midletPaused, and ends the suite through destroyApp(true) once its
 * main loop has stopped.
 */
public final class GameMidlet extends MIDlet {
    public static GameMidlet midlet;
    // True until the canvas has its back buffer, so paint and the main loop wait for activate().
    public static boolean midletPaused = true;

    private CardGameCanvas canvas;

    public GameMidlet() {
        midlet = this;
    }

    protected final void startApp() {
        if (canvas == null) {
            canvas = new CardGameCanvas();
        }
        canvas.activate();
    }

    // hideNotify acts only while midletPaused is still false, so the flag is left to it.
    protected final void pauseApp() {
        canvas.hideNotify();
    }

    protected final void destroyApp(boolean unconditional) {
        midletPaused = true;
        notifyDestroyed();
    }
}
