import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J10: in a dual-mode match the target mark lies in the ring; the attack key beside it picks it
 * up and the player carries it, a grab drops it where the player stands, and the enemy's AI goes
 * for it too.
 */
public class DualTest {
    @Test
    public void theTargetIsCarriedDroppedAndFetched() throws Exception {
        GameCanvas canvas = Phone.match(18);
        Phone.rolls(50);
        // Attribute 50 held high keeps the enemy waiting, as in Phone.winByPin; it is set back to
        // 0 further down so the AI can act.
        BattleLogic.setAttr(1, 50, 1000000);
        assertTrue(BattleState.dualMode);
        assertTrue(BattleState.controlled[2]);

        // The player stands beside the mark and the enemy far off, so the attack key picks up the
        // mark instead of grabbing.
        BattleLogic.setPosition(0, -6, 0, 0);
        BattleLogic.setPosition(1, 60, 0, 0);
        Phone.play(2);
        Phone.tap(canvas, -7);
        // Attribute 65 is 1 while a side carries the mark, and controlled[2] turns false for as
        // long as it is carried.
        assertEquals(1, BattleLogic.getAttr(0, 65));
        assertFalse(BattleState.controlled[2]);
        Phone.hold(canvas, -3, 8);
        Phone.draw(canvas);
        // While carried, the cursor is drawn at the player's x.
        assertEquals(BattleLogic.units[0].getX(), BattleState.cursor.getX());

        // a grab lets it go: the mark stays where the player let it go
        int x = BattleLogic.getPosX(0);
        Phone.tap(canvas, -7);
        assertEquals(0, BattleLogic.getAttr(0, 65));
        assertTrue(BattleState.controlled[2]);
        Phone.draw(canvas);
        // Once dropped, the mark is drawn at the projected screen point of the drop x, offset by
        // the camera.
        BattleLogic.projectPoint(x, 0, 0);
        assertEquals(BattleState.cameraX + BattleLogic.screenPoint[0], BattleState.cursor.getX());

        // the enemy fetches it: 95 of the close roll of 97 is the dual mode's pick
        Phone.playUntil(0, 3);
        BattleLogic.setPosition(1, x + 20, 0, 0);
        BattleLogic.setAttr(1, 50, 0);
        Phone.rolls(95);
        // Bounded to 100 frames, so an AI that never picks the mark up fails the asserts instead
        // of hanging.
        for (int i = 0; i < 100 && BattleLogic.getAttr(1, 65) == 0; i++) {
            Phone.play(1);
        }
        assertEquals(1, BattleLogic.getAttr(1, 65));
        // The enemy picks the mark up where it was dropped.
        assertEquals(x, BattleLogic.getPosX(1));
    }
}
