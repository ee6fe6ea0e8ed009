import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J4: the choice's bars pick a branch; FIRE takes it and queues its event.
 */
public class ChoiceTest {
    private static final int FIRE = -5;

    @Test
    public void theChoiceTakesTheLowerBranchAndQueuesItsEvent() throws Exception {
        GameCanvas canvas = Phone.story(Phone.startStill(), 15);
        Phone.frames(8);
        // two steps of one speaker: the second replaces the text without sliding
        Phone.tap(canvas, FIRE);
        assertEquals(1, BattleState.stepIndex);
        Phone.tap(canvas, FIRE);
        Phone.frames(8);
        assertEquals(80, GameCanvas.screenId);
        Phone.frames(3);
        // Key -2 moves the choice to the lower bar; event 20 and record 20 belong to it, not 19.
        Phone.tap(canvas, -2);
        Phone.tap(canvas, FIRE);
        Phone.frames(4);
        assertTrue(StageData.hasFlag(20));
        assertFalse(StageData.hasFlag(19));
        assertEquals(20, BattleState.recordIndex);
        assertEquals(75, GameCanvas.screenId);
    }
}
