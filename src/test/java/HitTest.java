import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Hits and what they turn into: a strike connects only in reach and not on a rising wrestler, a
 * ground attack only on one who is down; a roll can make the hit a stun or a block, and the
 * defender can counter a strike at its fifth part on a roll over 95, to which easy mode adds 40
 * for the player.
 */
public class HitTest {

    /**
     * Waits, for at most 120 frames, until both sides stand at action 3.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 120 && (Phone.action(0) != 3 || Phone.action(1) != 3); i++) {
            Phone.play(1);
        }
    }

    private static void strikeFrom(int side, int x, int otherX) throws InterruptedException {
        settle();
        BattleLogic.setPosition(side, x, 0, 0);
        BattleLogic.setPosition(1 - side, otherX, 0, 0);
        // Starts the strike, action 4, directly, without keys or AI; the 8 frames carry it past
        // its hitting part.
        BattleLogic.resolveAction(side, 4);
        Phone.play(8);
    }

    @Test
    public void strikesConnectInReachAndTurnIntoStunsBlocksOrCounters() throws Exception {
        Phone.match(4, true);
        BattleLogic.setAttr(1, 50, 1000000);
        Phone.rolls(50);

        int energy = BattleLogic.getAttr(1, 42);
        // At 80 apart the strike is out of reach: the defender keeps standing and its energy,
        // attribute 42, is unchanged.
        strikeFrom(0, -40, 40);
        assertEquals(3, Phone.action(1));
        assertEquals(energy, BattleLogic.getAttr(1, 42));
        // At 20 apart the same strike connects.
        strikeFrom(0, -10, 10);
        assertTrue(BattleLogic.getAttr(1, 42) < energy);

        settle();
        // As the class notes say, a strike on action 39 does not connect, so the defender stays at
        // 39.
        BattleLogic.tryMove(1, 39);
        BattleLogic.resolveAction(0, 4);
        Phone.play(4);
        assertEquals(39, Phone.action(1));
        settle();
        // Move 14 leaves a standing defender at 3, as the class notes say of ground attacks.
        BattleLogic.tryMove(0, 14);
        Phone.play(8);
        assertEquals(3, Phone.action(1));

        // a roll within the stun chance staggers, and the stun ends in the daze
        Phone.rolls(0);
        strikeFrom(0, -10, 10);
        assertTrue(Phone.action(1) == 78 || Phone.action(1) == 81);
        // Either the stun timer, attribute 39, is still running, or the daze has already begun.
        assertTrue(BattleLogic.getAttr(1, 39) > 0 || Phone.action(1) == 81);
        for (int i = 0; i < 60 && Phone.action(1) != 81; i++) {
            Phone.play(1);
        }
        assertEquals(81, Phone.action(1));

        // over the stun chance (3, 4 after the first level's counter scale) and within the block
        // chance (20, 10 after the enemy's reaction scale) the strike is blocked
        settle();
        BattleLogic.setAttr(1, 41, BattleLogic.getAttr(1, 43));
        Phone.rolls(6);
        strikeFrom(0, -10, 10);
        assertTrue(Phone.action(1) == 79 || Phone.action(1) == 80);
        assertTrue(BattleLogic.getAttr(1, 40) > 0);

        // the player in easy mode counters the enemy's strike on a roll over 55
        Phone.rolls(55);
        energy = BattleLogic.getAttr(0, 42);
        // A roll of 55 is not over 55, so the player does not counter and loses energy.
        strikeFrom(1, 10, -10);
        assertTrue(BattleLogic.getAttr(0, 42) < energy);
        GameCanvas.resetInputState();
        settle();
        // 95 less easy mode's 40 is 55, so 56 is the lowest roll that counters; the player's
        // action turns into a strike, 4.
        Phone.rolls(56);
        BattleLogic.setPosition(1, 10, 0, 0);
        BattleLogic.setPosition(0, -10, 0, 0);
        BattleLogic.resolveAction(1, 4);
        for (int i = 0; i < 12 && Phone.action(0) != 4; i++) {
            Phone.play(1);
        }
        assertEquals(4, Phone.action(0));
    }
}
