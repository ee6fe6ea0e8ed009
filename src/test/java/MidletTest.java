import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * J1: the MIDlet starts the canvas and its thread on the menu, pauses and goes on with the same
 * canvas, and ends with its settings saved.
 */
public class MidletTest {
    @Test
    public void startPauseResumeAndQuit() throws Exception {
        GameCanvas game = Phone.start();
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        Display display = Display.getDisplay(access.midlet);
        Object canvas = display.getCurrent();
        assertTrue(canvas instanceof GameCanvas);
        assertSame(game, canvas);
        assertEquals(50, GameCanvas.screenId);

        // the thread runs the menu: a key moves its selection to the easy setting and switches it
        for (int key : new int[] {-2, -2, -5}) {
            game.keyPressed(key);
            // The 200 ms sleeps let the running frame thread see each press and each release.
            Thread.sleep(200);
            game.keyReleased(key);
            Thread.sleep(200);
        }
        assertTrue(GameCanvas.isEasyMode());

        // Pausing sets StageData.paused, and resuming shows the same canvas again.
        access.pauseApp();
        assertTrue(StageData.paused);
        access.startApp();
        assertSame(canvas, display.getCurrent());
        // The 300 ms give the resumed thread time to clear paused.
        Thread.sleep(300);
        assertFalse(StageData.paused);

        // Destroying the MIDlet saves the settings, so record 1 then holds the easy flag as 1.
        access.destroyApp(true);
        RecordStore store = RecordStore.openRecordStore("save", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
    }
}
