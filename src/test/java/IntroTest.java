import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J5: a match record shows both wrestlers on their pedestals with their names, then the match
 * starts with its count.
 */
public class IntroTest {
    @Test
    public void theVersusIntroShowsBothWrestlersThenTheMatchStarts() throws Exception {
        GameCanvas canvas = Phone.story(Phone.startStill(), 4);
        assertEquals(54, GameCanvas.screenId);
        assertEquals(3, BattleLogic.opponentId);
        // each wrestler's sheet is in its layer of the wrestlers' set: 7 the player, 8 the opponent
        assertEquals(48, GameCanvas.spriteSets[12].layers[7].width);
        assertEquals(48, GameCanvas.spriteSets[12].layers[8].width);
        int frames = 0;
        // Capped at 300 frames; the intro must last more than 50 frames before the match screen,
        // 60, takes over.
        while (GameCanvas.screenId == 54 && frames < 300) {
            GameCanvas.step();
            Phone.draw(canvas);
            frames++;
        }
        assertTrue(frames > 50);
        assertEquals(60, GameCanvas.screenId);
        // intro is still true because the count before the bell has not run yet.
        assertTrue(BattleState.intro);
        Phone.draw(canvas);
    }
}
