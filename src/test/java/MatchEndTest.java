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
        // no kick out: every roll is over the chance
        Phone.rolls(100);
        BattleLogic.setAttr(1, 50, 1000000);
        BattleLogic.setAttr(1, 42, 0);
        BattleLogic.setPosition(0, -10, 0, 0);
        BattleLogic.setPosition(1, 10, 0, 0);
        Phone.tap(canvas, -5);
        Phone.play(4);
        Phone.tap(canvas, -1);
        for (int i = 0; i < 60 && BattleLogic.getAttr(1, 0) != 52; i++) {
            Phone.play(1);
        }
        Phone.tap(canvas, -5);
        for (int i = 0; i < 200 && GameCanvas.screenId == 60; i++) {
            Phone.play(1);
        }
        assertEquals(75, GameCanvas.screenId);
        assertEquals(5, BattleState.opcode);
        assertEquals(1, BattleState.mode);
        assertTrue(StageData.hasFlag(14));
    }
}
