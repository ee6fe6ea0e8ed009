import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: starts the MIDlet on MicroEmulator's headless phone (a 240x320 screen, records in
 * memory) as org.microemu.app.Headless does, then lets a test drive the frames and keys itself.
 */
final class Phone {

    /**
     * Starts the MIDlet and returns its canvas once the phone shows it.
     */
    static GameCanvas start() throws Exception {
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        ArrayList<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                "--resizableDevice", "240", "320", "tnawrestling"));
        emulator.initParams(args, new DeviceEntry("Resizable device", null,
                "org/microemu/device/resizable/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof GameCanvas && GameCanvas.screenId == 50); i++) {
            Thread.sleep(50);
        }
        return (GameCanvas) display.getCurrent();
    }

    /**
     * Starts the game and stops its frame loop, so that the test steps the frames.
     */
    static GameCanvas startStill() throws Exception {
        GameCanvas canvas = start();
        GameCanvas.shutdown();
        Thread.sleep(200);
        return canvas;
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            GameCanvas.step();
        }
    }

    /**
     * Presses and lets go of a key over two frames, as a player's tap.
     */
    static void tap(GameCanvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
        GameCanvas.step();
        canvas.keyReleased(keyCode);
        GameCanvas.step();
    }

    static Image draw(GameCanvas canvas) {
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        canvas.paint(image.getGraphics());
        return image;
    }
}
