/*
 * Drives the menu by taps on a stopped frame loop, checking the pick, the easy flag and its save,
 * then the story's start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * J2: the menu starts the story as the picked wrestler and keeps the easy setting.
 */
public class MenuTest {
    private static final int FIRE = -5;

    @Test
    public void menuStartsTheStoryAsThePickedWrestlerAndKeepsTheEasySetting() throws Exception {
        GameCanvas canvas = Phone.startStill();
        // Of these taps, the two right ones set playerId to 2, and FIRE on the lower item switches
        // easy on.
        Phone.tap(canvas, -2);
        Phone.tap(canvas, -4);
        Phone.tap(canvas, -4);
        Phone.tap(canvas, -2);
        Phone.tap(canvas, FIRE);
        assertEquals(2, BattleLogic.playerId);
        assertTrue(GameCanvas.isEasyMode());
        // The setting is saved at once: record 1 of the in-memory store begins with 1.
        RecordStore store = RecordStore.openRecordStore("save", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();

        // Two taps up return to the top item, whose FIRE opens record 0 on the slides screen, 75.
        Phone.tap(canvas, -1);
        Phone.tap(canvas, -1);
        Phone.tap(canvas, FIRE);
        assertTrue(BattleState.active);
        assertEquals(0, BattleState.recordIndex);
        assertEquals(75, GameCanvas.screenId);
    }
}
