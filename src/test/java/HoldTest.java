import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rolls of a pin and a submission: a fresh wrestler kicks out of a pin and escapes a hold; a
 * spent one taps out once the hold has lasted 7000, which wins the match.
 */
public class HoldTest {
    @Test
    public void aFreshWrestlerGetsOutAndASpentOneTapsOut() throws Exception {
        GameCanvas canvas = Phone.match(4);
        BattleLogic.setAttr(1, 50, 1000000);
        Phone.rolls(50);
        BattleLogic.setPosition(0, -10, 0, 0);
        BattleLogic.setPosition(1, 10, 0, 0);
        // The enemy is put down at 52, and the attack key then pins it; with a roll of 50 it kicks
        // out, ending at 39.
        BattleLogic.tryMove(1, 52);
        Phone.tap(canvas, -7);
        Phone.playUntil(1, 71);
        Phone.playUntil(0, 73);
        assertEquals(39, Phone.action(1));

        Phone.playUntil(1, 3);
        BattleLogic.tryMove(1, 52);
        // Two taps of the attack key make the submission: 63 for the held side, 65 for the holder,
        // and a fresh wrestler escapes.
        Phone.tap(canvas, -7);
        Phone.tap(canvas, -7);
        Phone.playUntil(1, 63);
        Phone.playUntil(0, 65);

        Phone.playUntil(1, 3);
        // A roll of 100 and no energy mean no escape, so the hold runs to the 7000 tap out.
        Phone.rolls(100);
        BattleLogic.setAttr(1, 42, 0);
        BattleLogic.tryMove(1, 52);
        Phone.tap(canvas, -7);
        Phone.tap(canvas, -7);
        Phone.playUntil(1, 63);
        // 200 frames of 50 ms give 10 s, longer than the 7000 hold.
        for (int i = 0; i < 200 && GameCanvas.screenId == 60; i++) {
            Phone.play(1);
        }
        assertEquals(75, GameCanvas.screenId);
        // The win moves the story from record 4 to record 5.
        assertEquals(5, BattleState.recordIndex);
    }
}
