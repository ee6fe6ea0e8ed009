import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The ring's clamp: a point is held in the square of 115 and then in the diamond |x| + |z| <= 115
 * that the ropes make.
 */
public class ArenaTest {
    private static void assertPoint(int x, int z) {
        assertEquals(x, BattleLogic.screenPoint[0]);
        assertEquals(z, BattleLogic.screenPoint[2]);
    }

    @Test
    public void pointsOutsideTheRopesComeBackToThem() {
        BattleLogic.screenPoint = new int[3];
        // A point inside both shapes is left as it is, and the clamp returns false.
        assertFalse(BattleState.clampToArena(50, 20));
        assertPoint(50, 20);
        assertTrue(BattleState.clampToArena(200, 0));
        assertPoint(115, 0);
        // 100 + 50 exceeds 115, so x is cut to 65 and z kept.
        assertTrue(BattleState.clampToArena(100, 50));
        assertPoint(65, 50);
        // Negative points are held the same way.
        assertTrue(BattleState.clampToArena(-100, -50));
        assertPoint(-65, -50);
    }
}
