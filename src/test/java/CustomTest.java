import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J12: a custom wrestler from its character file is picked in the menu; its look is composed
 * from the seven layers of its file, its name and team come from the file, and it plays its
 * training matches, each win showing the points won on screen 68, before the story starts.
 */
public class CustomTest {
    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        // The composed look is layer 7, frame 0; the mask drops alpha so only the colour is
        // compared.
        GameCanvas.spriteSets[12].layers[7].frames[0].getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void aCustomWrestlerTrainsThenStartsTheStory() throws Exception {
        GameCanvas canvas = Phone.startStill();
        Phone.tap(canvas, -2);
        Phone.tap(canvas, -3);
        // Id 10 lies past the roster's ten names in unitNames.
        assertEquals(10, BattleLogic.playerId);
        assertEquals("Rookie", BattleLogic.playerName);
        Phone.draw(canvas);
        Phone.tap(canvas, -1);
        Phone.tap(canvas, -5);
        GameCanvas.step();
        assertEquals(54, GameCanvas.screenId);
        // One training match is left and record 3 is set before the first match starts.
        assertEquals(1, StageData.lives);
        assertEquals(3, BattleState.recordIndex);
        // the base's first colour, the head's second and the torso's first
        assertEquals(0xB08060, pixel(30, 40));
        assertEquals(0xC89070, pixel(8, 5));
        assertEquals(0x2050A0, pixel(8, 15));
        assertEquals(12, BattleLogic.getAttr(0, 46));
        while (GameCanvas.screenId == 54) {
            GameCanvas.step();
            Phone.draw(canvas);
        }
        while (BattleState.intro) {
            Phone.play(1);
        }
        Phone.draw(canvas);

        Phone.winByPin(canvas);
        assertEquals(68, GameCanvas.screenId);
        // The points won this match are what screen 68 shows.
        assertEquals(2, BattleState.comboScore);
        Phone.draw(canvas);
        Phone.tap(canvas, -5);
        GameCanvas.step();
        assertEquals(54, GameCanvas.screenId);
        // The won match used up a life, leaving none.
        assertEquals(0, StageData.lives);
        while (GameCanvas.screenId == 54) {
            GameCanvas.step();
        }
        while (BattleState.intro) {
            Phone.play(1);
        }
        Phone.winByPin(canvas);
        Phone.tap(canvas, -5);
        // With no matches left, the win leads to record 0 and screen 75, the story's start.
        assertEquals(0, BattleState.recordIndex);
        assertEquals(75, GameCanvas.screenId);
    }
}
