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
        // The emulator is a private field of Headless, so reflection reaches it to set up the
        // phone as Headless would.
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        // "--rms memory" keeps the records in memory; the resizable device gets the 240x320
        // screen.
        ArrayList<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                "--resizableDevice", "240", "320", "tnawrestling"));
        emulator.initParams(args, new DeviceEntry("Resizable device", null,
                "org/microemu/device/resizable/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Waits for at most 100 tries of 50 ms, 5 s, until the canvas shows the menu, screen 50.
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
        // Stops the frame loop; the 200 ms sleep lets it end before the test starts stepping
        // frames itself.
        GameCanvas.shutdown();
        Thread.sleep(200);
        return canvas;
    }

    /**
     * Starts the story from the menu and goes to one of its records, whose screen then takes over.
     */
    static GameCanvas story(GameCanvas canvas, int record) {
        tap(canvas, -5);
        // retry sets up the record just chosen, and the step then shows its screen.
        BattleState.recordIndex = record;
        BattleState.retry();
        GameCanvas.step();
        return canvas;
    }

    /**
     * Starts the story and goes to the match of a record: the versus intro plays through, then the
     * count before the bell.
     */
    static GameCanvas match(int record) throws Exception {
        return match(record, false);
    }

    /**
     * As match(record), with the menu's easy setting turned on first when easy is set.
     */
    static GameCanvas match(int record, boolean easy) throws Exception {
        GameCanvas canvas = startStill();
        if (easy) {
            for (int key : new int[] {-2, -2, -5, -1, -1}) {
                tap(canvas, key);
            }
        }
        story(canvas, record);
        // The versus intro, 54, is stepped at full speed; the count is played at 50 ms a frame,
        // because it runs on the clock.
        while (GameCanvas.screenId == 54) {
            GameCanvas.step();
        }
        while (BattleState.intro) {
            play(1);
        }
        return canvas;
    }

    static int action(int side) {
        return BattleLogic.getAttr(side, 0);
    }

    /**
     * Plays until a side's action is the one given, for at most 200 frames.
     */
    static void playUntil(int side, int action) throws InterruptedException {
        // Capped at 200 frames; the final assert then fails on a side that never reached the
        // action.
        for (int i = 0; i < 200 && action(side) != action; i++) {
            play(1);
        }
        org.junit.Assert.assertEquals(action, action(side));
    }

    /**
     * Wins the match by pinfall with the keys: the enemy waits and has no energy left, so every
     * roll over the kick-out chance keeps it down; the attack key grabs, UP slams, and the attack
     * key pins. Plays until another screen comes.
     */
    static void winByPin(GameCanvas canvas) throws InterruptedException {
        // A roll of 100, a waiting enemy and no energy mean the enemy never kicks out.
        rolls(100);
        BattleLogic.setAttr(1, 50, 1000000);
        BattleLogic.setAttr(1, 42, 0);
        BattleLogic.setPosition(0, -10, 0, 0);
        BattleLogic.setPosition(1, 10, 0, 0);
        tap(canvas, -7);
        play(4);
        tap(canvas, -1);
        playUntil(1, 52);
        tap(canvas, -7);
        for (int i = 0; i < 200 && GameCanvas.screenId == 60; i++) {
            play(1);
        }
    }

    /**
     * Holds a key for some frames at the game's pace.
     */
    static void hold(GameCanvas canvas, int keyCode, int count) throws InterruptedException {
        canvas.keyPressed(keyCode);
        // The key stays down for count frames, and one more frame shows it released.
        play(count);
        canvas.keyReleased(keyCode);
        play(1);
    }

    /**
     * Makes every roll of the game come out as value: nextInt() & 0x7fffffff is the draw.
     */
    static void rolls(final int value) {
        // Only nextInt() is replaced, so every roll that goes through it returns value.
        GameCanvas.random = new java.util.Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    /**
     * Steps without sleeping, so anything timed by the phone's clock hardly moves forward.
     */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            GameCanvas.step();
        }
    }

    /**
     * Frames at the game's pace, 50 ms each, as the match's clock runs on the phone's time.
     */
    static void play(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            GameCanvas.step();
            Thread.sleep(50);
        }
    }

    /**
     * Presses and lets go of a key over two frames, as a player's tap.
     */
    static void tap(GameCanvas canvas, int keyCode) {
        // One step sees the key down and the next sees it released, so each tap spans two frames.
        canvas.keyPressed(keyCode);
        GameCanvas.step();
        canvas.keyReleased(keyCode);
        GameCanvas.step();
    }

    static Image draw(GameCanvas canvas) {
        // Paints one frame into an image of the game's screen size, so the drawing code runs.
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        canvas.paint(image.getGraphics());
        return image;
    }
}
