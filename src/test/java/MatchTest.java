import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J6: the player's side of a match, played with the keys: walking, the dash off the ropes, a
 * strike (FIRE), a grapple (the attack key) and slam, the pin, the climb and dive, the finisher and
 * the submission.
 */
public class MatchTest {
    private static final int UP = -1;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;
    private static final int ATTACK = -7;

    @Test
    public void thePlayerWalksRunsStrikesGrapplesClimbsAndFinishes() throws Exception {
        GameCanvas canvas = Phone.match(4);
        Phone.rolls(50);
        BattleLogic.setAttr(1, 50, 1000000);

        int x = BattleLogic.getPosX(0);
        // Six frames of a held RIGHT move the player more than 10, and it stays at action 3.
        Phone.hold(canvas, RIGHT, 6);
        assertTrue(BattleLogic.getPosX(0) > x + 10);
        assertEquals(3, Phone.action(0));

        // Two quick taps of RIGHT start the dash off the ropes, 91, which then goes on to 92.
        Phone.tap(canvas, RIGHT);
        Phone.tap(canvas, RIGHT);
        assertEquals(91, Phone.action(0));
        Phone.playUntil(0, 92);
        Phone.playUntil(0, 3);

        BattleLogic.setPosition(0, -10, 0, 0);
        BattleLogic.setPosition(1, 10, 0, 0);
        int energy = BattleLogic.getAttr(1, 42);
        // FIRE strikes, 4; the enemy is hit, 60, and loses energy.
        Phone.tap(canvas, FIRE);
        assertEquals(4, Phone.action(0));
        Phone.playUntil(1, 60);
        assertTrue(BattleLogic.getAttr(1, 42) < energy);
        Phone.playUntil(1, 3);
        Phone.playUntil(0, 3);

        // The attack key grabs (player 0, enemy 1), and UP from the tie-up slams, 34, which leaves
        // the enemy down at 52.
        Phone.tap(canvas, ATTACK);
        Phone.playUntil(1, 1);
        assertEquals(0, Phone.action(0));
        Phone.tap(canvas, UP);
        assertEquals(34, Phone.action(0));
        Phone.playUntil(1, 52);
        // the attack key on a downed opponent pins once the half second for a second press is over
        Phone.tap(canvas, ATTACK);
        // The player pins at 70; the enemy kicks out at 71 on the roll of 50.
        Phone.playUntil(0, 70);
        Phone.playUntil(1, 71);
        Phone.playUntil(1, 3);
        Phone.draw(canvas);

        // a grab off the centre walks the pair there; a throw, once inside the centre box, ends that
        // walk
        BattleLogic.setPosition(0, -60, 0, 0);
        BattleLogic.setPosition(1, -40, 0, 0);
        Phone.tap(canvas, ATTACK);
        Phone.playUntil(1, 1);
        for (int i = 0; i < 20 && BattleLogic.getPosX(0) < -40; i++) {
            Phone.play(1);
        }
        // activeSide is 0 during the grab's walk and -1 once the throw ends it.
        assertEquals(0, BattleState.activeSide);
        Phone.tap(canvas, UP);
        assertEquals(34, Phone.action(0));
        assertEquals(-1, BattleState.activeSide);
        Phone.playUntil(1, 3);
        Phone.playUntil(0, 3);

        // the camera follows the wrestlers to the ring's edge
        int camera = BattleState.cameraX;
        // At x 108 near the edge, holding RIGHT moves the camera, so cameraX drops.
        BattleLogic.setPosition(0, 108, 0, 0);
        BattleLogic.setPosition(1, 60, 0, 0);
        Phone.hold(canvas, RIGHT, 3);
        assertTrue(BattleState.cameraX < camera);
        Phone.tap(canvas, ATTACK);
        // The attack key at the edge climbs, 84; on top, 86, the player is at y 30, and a second
        // press dives, 55.
        assertEquals(84, Phone.action(0));
        Phone.playUntil(0, 86);
        assertEquals(30, BattleLogic.getPosY(0));
        Phone.tap(canvas, ATTACK);
        Phone.playUntil(0, 55);
        Phone.playUntil(1, 50);
        Phone.playUntil(1, 3);
        Phone.playUntil(0, 3);

        BattleLogic.setPosition(0, -10, 0, 0);
        BattleLogic.setPosition(1, 20, 0, 0);
        // Attribute 45 at 999 is a full bar; the finisher, 100, empties it back to 0.
        BattleLogic.setAttr(0, 45, 999);
        Phone.tap(canvas, ATTACK);
        assertEquals(0, BattleState.activeSide);
        assertEquals(100, BattleState.specialMove);
        Phone.playUntil(0, 100);
        assertEquals(0, BattleLogic.getAttr(0, 45));
        Phone.playUntil(1, 52);

        // Two quick taps of the attack key on the downed enemy make the submission: 62 for the
        // player, 63 for the enemy.
        Phone.tap(canvas, ATTACK);
        Phone.tap(canvas, ATTACK);
        Phone.playUntil(0, 62);
        assertEquals(63, Phone.action(1));
    }
}
