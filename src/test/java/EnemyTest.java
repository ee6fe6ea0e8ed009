import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J7: the enemy runs the AI script on the match's inputs: it walks to a far player, attacks from
 * close by, and goes for its finisher once its bar is full.
 */
public class EnemyTest {
    @Test
    public void theEnemyWalksInAttacksAndUsesItsFinisher() throws Exception {
        GameCanvas canvas = Phone.match(4);
        // the weighted choices: 5 picks the strike among the close moves and the finisher on a full bar
        Phone.rolls(5);
        // At -100 the player is far away, so the enemy's first choice is the walk, action 89.
        BattleLogic.setPosition(0, -100, 0, 0);
        Phone.play(6);
        assertEquals(89, BattleLogic.getAttr(1, 0));
        boolean struck = false;
        // Action 4 is the strike; capped at 100 frames.
        for (int i = 0; i < 100 && !struck; i++) {
            Phone.play(1);
            struck = BattleLogic.getAttr(1, 0) == 4;
        }
        assertTrue(struck);
        int dx = BattleLogic.getPosX(1) - BattleLogic.getPosX(0);
        // The strike came from within 30: dx squared is at most 900.
        assertTrue(dx * dx <= 900);
        assertTrue(BattleLogic.aggressionScale > 0 && BattleLogic.reactionScale > 0 && BattleLogic.recoveryScale > 0
                && BattleLogic.guardScale > 0 && BattleLogic.stunScale > 0 && BattleLogic.counterScale > 0);

        for (int i = 0; i < 100 && (BattleLogic.getAttr(0, 0) != 3 || BattleLogic.getAttr(1, 0) != 3); i++) {
            Phone.play(1);
        }
        // Attribute 45 at 999 fills the bar, and attribute 50 at 0 lets the enemy act on it.
        BattleLogic.setAttr(1, 50, 0);
        BattleLogic.setAttr(1, 45, 999);
        for (int i = 0; i < 40 && BattleState.activeSide != 1; i++) {
            Phone.play(1);
        }
        assertEquals(1, BattleState.activeSide);
        // activeSide 1 and specialMove 100 show that the enemy's finisher is running.
        assertEquals(100, BattleState.specialMove);
    }
}
