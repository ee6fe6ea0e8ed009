import javax.microedition.lcdui.Graphics;

/**
 * The run's progress and the events won, saved with the settings, and the drawing of the panels
 * that the story, the menus and the match share. Everything is static.
 */
final class StageData {
    // The choice bars slide in over slideStep 0 to 2; choiceState 0 slides in, 1 waits and 2 slides
    // out.
    static int slideStep;
    static int choiceState;
    // The training matches a custom wrestler has left before the story.
    static int lives;
    // What the menu shows: 1 after leaving the story, 81 to 83 after a finished run.
    static int mode;
    // The phone has paused the game; the frame loop waits until the canvas shows again.
    static boolean paused;
    // The right soft key (skip) and the left soft key (pause) are held: their labels show pressed.
    static boolean skipHeld;
    static boolean pauseHeld;
    // Bit n is set once event n has happened.
    static int events;
    static int achievements;
    // Bit 0: the player struck in this match.
    static int flagsA;
    static byte cornerFlags;
    static int comboCount;
    static int stunCount;
    static int winStreak;
    static int winFlags;
    // The text ids of the roster's names, by wrestler id.
    static int[] unitNames = new int[10];
    // Frames the story has shown since its last turn; the band moves with them.
    private static int stageTicks;

    static void queueEvent(int id) {
        // Only ids 0 to 31 fit; Java takes a shift count modulo 32, so id 32 would set bit 0
        // again.
        events |= 1 << id;
    }

    static boolean hasFlag(int id) {
        return (events & 1 << id) != 0;
    }

    static void tickStage() {
        // While paused the band holds still, as its offset comes only from this count.
        if (!paused) {
            stageTicks++;
        }
    }

    static void clearTimers() {
        stageTicks = 0;
    }

    static void setMode(int value) {
        mode = value;
    }

    /**
     * The run is left: its choice bars and corner hits start over.
     */
    static void restart() {
        slideStep = 0;
        choiceState = 0;
        cornerFlags = 0;
        // The band then starts again with its first tile at the x it is given.
        clearTimers();
    }

    /**
     * A life is a custom wrestler's training match: the story's record 3, which leads to the story's
     * start.
     */
    static void loseLife() {
        // No lower bound is kept here: at 0 the count goes to -1.
        lives--;
        BattleState.recordIndex = 3;
        BattleState.retry();
    }

    /**
     * Reads back the progress saved in a slot.
     */
    static void loadStage(int slot) {
        byte[] data = GameCanvas.readProgress(slot);
        if (data == null) {
            // With no saved data every field keeps the value it had.
            return;
        }
        // All seven values are read before any field is set, so a failed read changes nothing.
        int[] values = new int[7];
        for (int i = 0; i < 7; i++) {
            // Byte 0 is skipped: value i starts at byte 1 + 4i, so value 6 ends at byte 28 and a
            // slot needs 29 bytes.
            values[i] = GameCanvas.readU32At(data, 1 + 4 * i);
        }
        mode = values[0];
        events = values[1];
        achievements = values[2];
        winFlags = values[3];
        winStreak = values[4];
        comboCount = values[5];
        stunCount = values[6];
    }

    // Panels are flat shapes in the size their callers give, drawn over the sprite frames that
    // set those sizes.

    /**
     * Fills the space between the two end frames of a sprite set, which stand at either side; a
     * mirrored frame stands left of its x.
     */
    static void drawBackdrop(Graphics g, int x, int width, int slot) {
        SpriteSet frames = GameCanvas.spriteSets[slot];
        int endWidth = frames.frameWidths[0];
        frames.paintFrame(g, 0, x, 0, 0);
        BattleState.fillRect(g, x + endWidth, 0, width, GameCanvas.screenHeight, 0x202848);
        // The whole backdrop is 2 * endWidth + width wide: with x 0, endWidth 10 and width 100 the
        // ends cover 0 to 10 and 110 to 120, the fill 10 to 110.
        frames.paintFrame(g, 0, x + 2 * endWidth + width, 0, 1);
    }

    /**
     * Tiles frame 4 of set 4 along the bottom from x, moving on with the story's frames.
     */
    static void drawBand(Graphics g, int x, int y, int transform) {
        SpriteSet frames = GameCanvas.spriteSets[4];
        int tile = frames.frameWidths[4];
        // The band moves left one pixel a frame and repeats every tile frames: tile 16 and 20
        // ticks start it at x - 4. Frame 4 needs a width above 0.
        for (int at = x - stageTicks % tile; at < GameCanvas.screenWidth; at += tile) {
            frames.paintFrame(g, 4, at, y, transform);
        }
    }

    /**
     * A bar of frame 4's height with its text, over the whole screen's clip; a selected bar is lit,
     * and style 1 puts the text on its left.
     */
    static void drawBar(Graphics g, int x, int y, int width, int textId, boolean selected, int style) {
        int height = GameCanvas.spriteSets[3].frameHeights[4];
        // The clip is reset so an earlier clip cannot cut the bar.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        BattleState.fillRect(g, x, y, width, height, selected ? 0xB91010 : 0x5A0808);
        GameCanvas.selectFont();
        // Height 20 and line height 12 put the text at y + 4.
        int textY = y + (height - GameCanvas.lineHeight) / 2;
        if (style == 1) {
            GameCanvas.drawText(g, textId, x + 4, textY, Graphics.LEFT);
        } else {
            GameCanvas.drawText(g, textId, x + width / 2, textY, Graphics.HCENTER);
        }
    }

    /**
     * A soft key's label in slot 0 (left), 1 (middle) or 2 (right) at the bottom, over the whole
     * screen's clip; a held key's label is lit.
     */
    static void drawSoftKey(Graphics g, int slot, int textId) {
        // The middle key never shows pressed.
        boolean held = slot == 0 && pauseHeld || slot == 2 && skipHeld;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.selectFont();
        int y = GameCanvas.screenHeight - GameCanvas.lineHeight - 1;
        // Multiplying before dividing keeps the right edge exact: a width of 240 gives x of 2, 120
        // and 238.
        int x = 2 + slot * (GameCanvas.screenWidth - 4) / 2;
        int anchor = slot == 0 ? Graphics.LEFT : slot == 1 ? Graphics.HCENTER : Graphics.RIGHT;
        if (held) {
            int w = GameCanvas.measureText(textId);
            // The lit box is found from the anchor, one pixel wider than the label on each side.
            int left = slot == 0 ? x : slot == 1 ? x - w / 2 : x - w;
            BattleState.fillRect(g, left - 1, y, w + 2, GameCanvas.lineHeight, 0xB91010);
        }
        GameCanvas.drawText(g, textId, x, y, anchor);
    }

    static void drawPanel(Graphics g, int x, int y, int width, int height) {
        BattleState.fillRect(g, x, y, width, height, 0x101830);
    }

    /**
     * The text's lines in the box; anchor 17 centres them across it, and a text that is not wrapped
     * stays on one line.
     */
    static void drawBox(Graphics g, int textId, int x, int y, int width, int height, boolean wrapped, int anchor) {
        // Anchor 17 is HCENTER with TOP, so x moves to the box's centre.
        if ((anchor & Graphics.HCENTER) != 0) {
            x += width / 2;
        }
        // An unwrapped text is given a width of 32767, wider than any line drawn here.
        java.util.Vector lines = GameCanvas.wrap(GameCanvas.getText(textId), wrapped ? width : 0x7FFF);
        GameCanvas.drawLines(g, lines, x, y, height, 0, lines.size(), anchor);
    }

    /**
     * The name plate under a portrait: frame 7's height, with frame 6 at its ends; style 1 and 2
     * mirror each other.
     */
    static void drawFrames(Graphics g, int x, int y, int width, boolean lit, int style) {
        SpriteSet frames = GameCanvas.spriteSets[3];
        BattleState.fillRect(g, x, y, width, frames.frameHeights[7], lit ? 0xB91010 : 0x5A0808);
        int end = frames.frameWidths[6];
        // the left end is mirrored unless in style 1, and a mirrored frame stands left of its x
        int mirrored = style == 1 ? 0 : 1;
        // With x 0, end 6 and width 50, both ends stay inside: 0 to 6 and 44 to 50.
        frames.paintFrame(g, 6, x + mirrored * end, y, mirrored);
        frames.paintFrame(g, 6, x + width - mirrored * end, y, 1 - mirrored);
    }

    static void fillPanel(Graphics g, int x, int y, int width, int height) {
        BattleState.fillRect(g, x, y, width, height, 0x101830);
    }

    /**
     * A name plate of frame 17's height; the upper one is lit.
     */
    static void drawNamePlate(Graphics g, int x, int y, int width, boolean lit, boolean upper) {
        int height = GameCanvas.spriteSets[3].frameHeights[17];
        // The upper plate is always lit.
        BattleState.fillRect(g, x, y, width, height, upper || lit ? 0xB91010 : 0x5A0808);
    }
}
