import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J8, the end of a match: a three count wins it and the story goes on to its next record.
 */
public class MatchEndTest {
    @Test
    public void aPinfallWinMovesTheStoryOn() throws Exception {
        GameCanvas canvas = Phone.match(4);
        Phone.winByPin(canvas);
        // The pinfall win goes on to record 5 on the story screen, 75, and marks storyMatch 1 and
        // flag 14.
        assertEquals(75, GameCanvas.screenId);
        assertEquals(5, BattleState.recordIndex);
        assertEquals(1, BattleState.storyMatch);
        assertTrue(StageData.hasFlag(14));
    }
}
