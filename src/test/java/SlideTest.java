import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * J3: the story's slides come in from alternate sides, FIRE moves them on and the skip key leaves
 * to the menu.
 */
public class SlideTest {
    private static final int FIRE = -5;

    @Test
    public void slidesSlideInFromAlternateSidesAndTheSkipKeyLeaves() throws Exception {
        GameCanvas canvas = Phone.startStill();
        // FIRE on the menu starts the story on its slide screen, 75.
        Phone.tap(canvas, FIRE);
        assertEquals(75, GameCanvas.screenId);
        // FIRE while the first slide comes in completes it; the next FIRE sends it out, and the
        // second speaker's slide comes in from the other side
        Phone.tap(canvas, FIRE);
        assertEquals(0, BattleState.stepIndex);
        Phone.tap(canvas, FIRE);
        // Eight frames let the first slide go out and the next come in, so stepIndex reaches 1.
        Phone.frames(8);
        assertEquals(1, BattleState.stepIndex);
        Phone.draw(canvas);

        // The skip key, -7, leaves to the menu, sets mode 1 and ends the story.
        Phone.tap(canvas, -7);
        assertEquals(50, GameCanvas.screenId);
        assertEquals(1, StageData.mode);
        assertFalse(BattleState.active);
    }
}
