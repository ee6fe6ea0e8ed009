/*
 * Drives one AnimationPlayer on a sprite-set slot and builds composite pictures for that slot's
 * active layer. Pictures below index 10 load as one image. From index 10 up, snapshotPixels copies
 * a base source into the pixels buffer, loadLayerFrame or refreshFrame overlays later sources, and
 * commitPixels turns the buffer into a one-frame format-32 ImageSheet. The buffer must be snapshot
 * before any overlay and committed last. lastIndex lets showSequence skip a picture that is
 * already shown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteObject {
    /**
     * Used both as the slot that images load into and as the animator's sheet index.
     */
    int engineSlot;
    private int activeLayer;
    AnimationPlayer animator;
    short sequenceId;
    int[] pixels;
    /**
     * Frame count per part or layer, -1 until first recorded.
     */
    byte[] layerFrameCounts;
    int width;
    int height;
    /**
     * The last picture index shown; -1 forces showSequence to reload.
     */
    int lastIndex;
    int facing;

    public SpriteObject(int slot, int layer) {
        engineSlot = slot;
        activeLayer = layer;
        animator = new AnimationPlayer(engineSlot);
        sequenceId = 0;
        pixels = null;
        layerFrameCounts = new byte[7];
        if (layerFrameCounts != null) {
            for (int i = 0; i < 7; i++) {
                layerFrameCounts[i] = -1;
            }
        }
        width = 0;
        height = 0;
        lastIndex = -1;
    }

    public final void invalidate() {
        lastIndex = -1;
    }

    private void applyLayer() {
        int layer;
        // A negative layer leaves the slot's current layer untouched.
        if ((layer = activeLayer) >= 0) {
            GameCanvas.spriteSets[engineSlot].currentLayer = layer;
        }
    }

    public final void setLayer(int layer) {
        activeLayer = layer;
        GameCanvas.spriteSets[engineSlot].currentLayer = layer;
    }

    public final void update() {
        animator.tick();
    }

    public final void draw(Graphics graphics, int index) {
        applyLayer();
        // Bit 0 mirrors the animation, so it is drawn unmirrored only when facing equals index;
        // facing 2 with index 3 is mirrored. The whole flags word is replaced, so any other bits
        // are cleared.
        setFlags(facing == index ? 0 : 1);
        animator.draw(graphics);
    }

    public final void setFlags(int flags) {
        animator.flags = flags;
    }

    public final void setPosition(int x, int y) {
        animator.setPosition(x, y);
    }

    final int getX() {
        // Drops the 10 fractional bits, so a posX of 5120 gives 5.
        return animator.posX >> 10;
    }

    final int getY() {
        return animator.posY >> 10;
    }

    public final void showSequence(String path, int[] data, byte[][] table, int index) {
        // Reloads only for a new index or after invalidate.
        if (index != lastIndex || lastIndex < 0) {
            applyLayer();
            SpriteSet set = GameCanvas.spriteSets[engineSlot];
            // Indices from 10 up are composed from seven layered parts.
            if (index >= 10) {
                // The base source comes from rowBytes row 0 at the column in table[0][0], and its
                // frame comes from table[0][1].
                GameCanvas.loadSpriteSlot(path, 37, data, BattleLogic.rowBytes[0][table[0][0]],
                        engineSlot,
                        true, true, true);
                set.setLayerFrame(table[0][1], false);
                snapshotPixels();
                for (int i = 1; i < 7; i++) {
                    byte value;
                    // A negative source leaves that part out.
                    if ((value = BattleLogic.rowBytes[i][table[i][0]]) < 0)
                        continue;
                    loadLayerFrame(path, 37, data, value, table[i][1]);
                }
                commitPixels();
            } else {
                // Indices below 10 load a single image from source index + 1.
                GameCanvas.loadSpriteSlot(path, 37, data, index + 1, engineSlot, true, true,
                        true);
            }
            lastIndex = index;
            GameCanvas.tickTimer();
        }
    }

    /**
     * Does one part per call: part 0 loads and snapshots the base, parts 1 to 6 overlay when their
     * source is not negative, and part 6 also commits and drops the buffer, so parts must come in
     * order from 0 to 6. Unlike showSequence there is no lastIndex check, and below index 10 only
     * part 0 loads anything.
     */
    public final void showFrames(String path, int[] data, byte[][] table, int index, int part) {
        applyLayer();
        SpriteSet set = GameCanvas.spriteSets[engineSlot];
        if (index >= 10) {
            if (part == 0) {
                GameCanvas.loadSpriteSlot(path, 39, data, BattleLogic.rowBytes[0][table[0][0]], engineSlot,
                        true, true, true);
                set.setLayerFrame(table[0][1], false);
                // Records the frame count of the active layer's sheet only the first time.
                if (layerFrameCounts[0] == -1) {
                    layerFrameCounts[0] = (byte) GameCanvas.spriteSets[engineSlot].layers[activeLayer].frameCount;
                }
                snapshotPixels();
            } else {
                byte value;
                if ((value = BattleLogic.rowBytes[part][table[part][0]]) >= 0) {
                    loadLayerFrame(path, 39, data, value, table[part][1]);
                    if (layerFrameCounts[part] == -1) {
                        layerFrameCounts[part] = (byte) GameCanvas.spriteSets[engineSlot].layers[activeLayer].frameCount;
                    }
                }
                if (part == 6) {
                    commitPixels();
                    pixels = null;
                }
            }
        } else if (part == 0) {
            GameCanvas.loadSpriteSlot(path, 39, data, index + 1, engineSlot, true, true, true);
        }
        lastIndex = index;
        GameCanvas.tickTimer();
    }

    public final void showFrame(String path, int[] data, int layer) {
        setLayer(layer);
        SpriteSet set = GameCanvas.spriteSets[engineSlot];
        // Both the source column and the frame come from this layer's commandTable row.
        byte column = BattleLogic.commandTable[layer][0];
        // A source of -1 empties this layer instead of loading.
        if (BattleLogic.rowBytes[layer][column] == -1) {
            GameCanvas.spriteSets[engineSlot].layers[layer] = null;
            return;
        }
        GameCanvas.loadSpriteSlot(path, 37, data, BattleLogic.rowBytes[layer][column], engineSlot, true, true,
                true);
        set.setLayerFrame(BattleLogic.commandTable[layer][1], false);
        if (layerFrameCounts[layer] == -1) {
            layerFrameCounts[layer] = (byte) GameCanvas.spriteSets[engineSlot].layers[layer].frameCount;
        }
    }

    public final void clearPixels() {
        pixels = null;
    }

    public final void snapshotPixels() {
        SpriteSet set;
        ImageSheet sheet = (set = GameCanvas.spriteSets[engineSlot]).layers[activeLayer];
        // count is recomputed when the buffer is reallocated; otherwise the stored size already
        // equals the sheet's.
        int count = width * height;
        // The buffer is sized from the base sheet, again when its size changes; later layers are
        // assumed to share its width and height.
        if (pixels == null || this.width != sheet.width || this.height != sheet.height) {
            this.width = sheet.width;
            this.height = sheet.height;
            count = this.width * this.height;
            pixels = new int[count];
        }
        // A single-frame sheet has a decoded image to read. A multi-frame sheet is rebuilt from
        // rawData and the palette of the layer's current frame, so its rawData must not have been
        // released.
        if (sheet.frameCount == 1) {
            sheet.frames[0].getRGB(pixels, 0, this.width, 0, 0, this.width, this.height);
            return;
        }
        for (int i = 0; i < count; i++) {
            pixels[i] = sheet.palettes[set.currentFrames[activeLayer]][sheet.rawData[i] & 0xFF];
        }
    }

    private void loadLayerFrame(String path, int kind, int[] data, int source, int frame) {
        SpriteSet set = GameCanvas.spriteSets[engineSlot];
        // The size comes from the buffer, not from the newly loaded sheet.
        int count = width * height;
        GameCanvas.loadSpriteSlot(path, kind, data, source, engineSlot, true, true, true);
        ImageSheet sheet = set.layers[activeLayer];
        set.setLayerFrame(frame, false);
        // Without a base buffer, the layer is loaded but nothing is overlaid.
        if (pixels != null) {
            int[] frameRgb = null;
            if (sheet.frameCount == 1) {
                frameRgb = new int[count];
                sheet.frames[0].getRGB(frameRgb, 0, width, 0, 0, width, height);
            }
            // Overlay the layer, skipping magenta (transparent) pixels.
            for (int i = 0; i < count; i++) {
                int pixel;
                if ((pixel = sheet.frameCount == 1
                        ? frameRgb[i]
                        : sheet.palettes[set.currentFrames[activeLayer]][sheet.rawData[i] & 0xFF]) != 0xFF00FF) {
                    pixels[i] = pixel;
                }
            }
        }
    }

    /**
     * Overlays the sheet already in the given layer without loading it and leaves that layer
     * active; an empty layer changes no pixels.
     */
    public final void refreshFrame(int layer) {
        SpriteSet set = GameCanvas.spriteSets[engineSlot];
        int count = width * height;
        setLayer(layer);
        ImageSheet sheet;
        if ((sheet = set.layers[activeLayer]) == null) {
            return;
        }
        if (pixels != null) {
            int[] frameRgb = null;
            if (sheet.frameCount == 1) {
                frameRgb = new int[count];
                sheet.frames[0].getRGB(frameRgb, 0, width, 0, 0, width, height);
            }
            for (int i = 0; i < count; i++) {
                int pixel;
                if ((pixel = sheet.frameCount == 1
                        ? frameRgb[i]
                        : sheet.palettes[set.currentFrames[activeLayer]][sheet.rawData[i] & 0xFF]) != 0xFF00FF) {
                    pixels[i] = pixel;
                }
            }
        }
    }

    public final void commitPixels() {
        SpriteSet set;
        ImageSheet sheet;
        // An existing sheet frees its load data and gets the composite as frame 0. Otherwise a
        // one-frame format-32 sheet is built to the buffer's size.
        if ((sheet = (set = GameCanvas.spriteSets[engineSlot]).layers[activeLayer]) != null) {
            sheet.release(false);
        } else {
            sheet = new ImageSheet();
            set.layers[activeLayer] = sheet;
            sheet.frameCount = 1;
            sheet.frames = new Image[sheet.frameCount];
            sheet.format = 32;
            sheet.width = this.width;
            sheet.height = this.height;
            set.currentFrames[activeLayer] = 0;
        }
        // If creating the image throws an Exception, both the buffer and frame 0 are dropped.
        try {
            sheet.frames[0] = Image.createRGBImage(pixels, this.width, this.height, true);
        } catch (Exception e) {
            pixels = null;
            sheet.frames[0] = null;
        }
        set.setLayerFrame(0, true);
    }

    public final void setFacing(int facing) {
        this.facing = facing;
    }

    public final void setSequenceId(int id) {
        // Restarts from tick 0 and keeps the current looping setting.
        setSequence(id, animator.looping);
    }

    public final void setSequence(int id, boolean loop) {
        sequenceId = (short) id;
        // playSequence resets first, so even the same id restarts from the beginning.
        animator.playSequence(sequenceId, loop);
    }

    public final void changeSequence(int sequence) {
        // Progress carries over, as in AnimationPlayer.setSequence.
        animator.setSequence((short) sequence, animator.looping);
    }

    public final void setLooping(boolean looping) {
        animator.looping = looping;
    }

    public final int getDuration() {
        // The sum of the sequence's part durations; parts of 3 and 5 ticks give 8.
        return animator.totalDuration();
    }

    /**
     * The part of the sequence now showing, counted from 0.
     */
    public final int currentPart() {
        return animator.partIndex;
    }

    public final int lastPart() {
        // -1 for a sequence with no parts.
        return animator.partCount() - 1;
    }

    public final int getFrameCounter() {
        // Ticks since the sequence began. The count is held at the total duration once a one-shot
        // ends and goes back to 0 when a loop wraps.
        return animator.frameCounter;
    }
}
