import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J9: the tutorial match of the story's record 1 plays its seven scripted steps: texts that wait
 * for FIRE, the enemy's walk and strike, and the player's strike, grab and slam, while other
 * commands are locked out; then the story goes on.
 */
public class TutorialTest {
    private static final int FIRE = -5;


    @Test
    public void theScriptedStepsPlayAndTheStoryGoesOn() throws Exception {
        GameCanvas canvas = Phone.story(Phone.startStill(), 1);
        // Steps through the versus intro without sleeping.
        while (GameCanvas.screenId == 54) {
            GameCanvas.step();
        }
        // inSpecial is on for the tutorial, and intro is off because a tutorial has no count.
        assertTrue(BattleState.inSpecial);
        assertFalse(BattleState.intro);
        assertEquals(9, BattleLogic.opponentId);
        // the first frames of a match hold, without the count in a tutorial
        Phone.play(5);
        Phone.draw(canvas);

        // a waiting step: the attack key does nothing, FIRE moves on and the enemy walks up
        Phone.tap(canvas, -7);
        assertEquals(3, Phone.action(0));
        Phone.tap(canvas, FIRE);
        Phone.playUntil(1, 89);
        // scriptMove goes back to -1 when the enemy's scripted walk ends, 20 away from the player.
        for (int i = 0; i < 100 && BattleState.scriptMove != -1; i++) {
            Phone.play(1);
        }
        int gap = BattleLogic.getPosX(1) - BattleLogic.getPosX(0);
        assertEquals(20, gap > 0 ? gap : -gap);
        // the enemy's strike, then the player's
        Phone.tap(canvas, FIRE);
        // The enemy's strike hits the player, 60; afterwards the script's command is the player's
        // strike, 4.
        Phone.playUntil(0, 60);
        Phone.playUntil(0, 3);
        assertEquals(4, BattleState.scriptCommand);
        // the player's keys are held while the enemy's scripted move lasts
        for (int i = 0; i < 40 && BattleState.activeSide != -1; i++) {
            Phone.play(1);
        }
        // FIRE strikes the enemy, and the step then moves on, shown by scriptCommand 0.
        Phone.tap(canvas, FIRE);
        Phone.playUntil(1, 60);
        Phone.playUntil(1, 3);
        assertEquals(0, BattleState.scriptCommand);

        // the grab with the attack key, then the slam from the tie-up; FIRE is locked out meanwhile
        Phone.playUntil(0, 3);
        // In the grab step FIRE is locked out and the player stays at 3.
        Phone.tap(canvas, FIRE);
        assertEquals(3, Phone.action(0));
        Phone.tap(canvas, -7);
        Phone.playUntil(1, 1);
        // Waits, for at most 40 frames, until the script asks for the slam, 34.
        for (int i = 0; i < 40 && BattleState.scriptCommand != 34; i++) {
            Phone.play(1);
        }
        assertEquals(34, BattleState.scriptCommand);
        // UP slams the enemy down to 50; the command then goes back to -1.
        Phone.tap(canvas, -1);
        Phone.playUntil(1, 50);
        for (int i = 0; i < 40 && BattleState.scriptCommand != -1; i++) {
            Phone.play(1);
        }
        Phone.draw(canvas);
        // The last FIRE ends the tutorial, and the next step moves the story on to record 2 on
        // screen 70.
        Phone.tap(canvas, FIRE);
        assertFalse(BattleState.inSpecial);
        GameCanvas.step();
        assertEquals(2, BattleState.recordIndex);
        assertEquals(70, GameCanvas.screenId);
    }
}
