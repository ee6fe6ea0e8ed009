/*
 * Connects the MIDlet lifecycle to the game canvas: the first start builds the canvas and runs it
 * on its own thread, and pause and destroy forward to GameCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class tnawrestling extends MIDlet {
    private static GameCanvas canvas;
    private static Display display;

    public final void startApp() {
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this, display);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            // Later starts reuse the existing canvas rather than starting a second thread.
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
        }
    }

    public final void pauseApp() {
        if (canvas != null) {
            GameCanvas.pauseGame();
        }
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            GameCanvas.shutdown();
        }
    }
}
