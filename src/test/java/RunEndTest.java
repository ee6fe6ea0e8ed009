import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * J8, the end of a run: the last record goes to the end screen, sets the menu's mode and saves it.
 */
public class RunEndTest {
    private static final int FIRE = -5;

    @Test
    public void theLastRecordEndsTheRunAndTheMenuShowsItsModeAfterARestart() throws Exception {
        GameCanvas canvas = Phone.story(Phone.startStill(), 26);
        // At most 6 rounds of 8 frames and a FIRE, until the end screen, 67, shows.
        for (int i = 0; i < 6 && GameCanvas.screenId != 67; i++) {
            Phone.frames(8);
            Phone.tap(canvas, FIRE);
        }
        assertEquals(67, GameCanvas.screenId);
        // Reaching the end sets mode 83 and flags 16 and 13.
        assertEquals(83, StageData.mode);
        assertTrue(StageData.hasFlag(16));
        assertTrue(StageData.hasFlag(13));
        Phone.tap(canvas, FIRE);
        assertEquals(50, GameCanvas.screenId);

        // Mode and events are cleared, and loadStage(0) then reads them back from the save.
        StageData.mode = 0;
        StageData.events = 0;
        StageData.loadStage(0);
        assertEquals(83, StageData.mode);
        assertTrue(StageData.hasFlag(16));
    }
}
