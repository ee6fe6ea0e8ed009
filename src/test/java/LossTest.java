import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * J8, a lost match: the enemy pins a spent player; with no lives left the game is over, and FIRE
 * goes back to the menu.
 */
public class LossTest {
    @Test
    public void theEnemysThreeCountEndsTheGame() throws Exception {
        GameCanvas canvas = Phone.match(4);
        // the enemy's choice on a player who is down is the pin, and no kick out comes
        Phone.rolls(100);
        // No energy and a roll of 100: the downed player gets no kick out from the enemy's pin.
        BattleLogic.setAttr(0, 42, 0);
        BattleLogic.setPosition(0, 0, 0, 0);
        BattleLogic.setPosition(1, 15, 0, 0);
        BattleLogic.tryMove(0, 52);
        // Capped at 200 frames; with no lives left the game ends on screen 51.
        for (int i = 0; i < 200 && GameCanvas.screenId == 60; i++) {
            Phone.play(1);
        }
        assertEquals(51, GameCanvas.screenId);
        // FIRE leaves to the menu, 50, and ends the match.
        Phone.tap(canvas, -5);
        assertEquals(50, GameCanvas.screenId);
        assertFalse(BattleState.active);
    }
}
