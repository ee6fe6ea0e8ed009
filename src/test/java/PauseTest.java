import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J11: the pause key opens the pause menu over the match, which holds it and its clock; FIRE
 * resumes, and the lower item leaves to the menu.
 */
public class PauseTest {
    @Test
    public void thePauseMenuHoldsTheMatchAndResumesOrLeaves() throws Exception {
        GameCanvas canvas = Phone.match(4);
        // The pause key, -6, opens the menu; for 20 frames the enemy's position, action and the
        // clock stay the same.
        Phone.tap(canvas, -6);
        assertTrue(GameCanvas.menuOpen);
        int x = BattleLogic.getPosX(1);
        int action = BattleLogic.getAttr(1, 0);
        int time = GameCanvas.currentTime();
        Phone.play(20);
        // the match's clock, which its holds, stuns and waits count on, stands still too
        assertEquals(time, GameCanvas.currentTime());
        assertEquals(x, BattleLogic.getPosX(1));
        assertEquals(action, BattleLogic.getAttr(1, 0));
        Phone.draw(canvas);
        // FIRE resumes, and in 20 frames the enemy moves or changes its action.
        Phone.tap(canvas, -5);
        assertFalse(GameCanvas.menuOpen);
        Phone.play(20);
        assertTrue(BattleLogic.getPosX(1) != x || BattleLogic.getAttr(1, 0) != action);

        // Key -8 opens the same menu; down and FIRE then leave to the menu screen, 50, and end the
        // match.
        Phone.tap(canvas, -8);
        assertTrue(GameCanvas.menuOpen);
        Phone.tap(canvas, -2);
        Phone.tap(canvas, -5);
        assertEquals(50, GameCanvas.screenId);
        assertFalse(BattleState.active);
    }
}
