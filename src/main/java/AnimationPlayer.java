import javax.microedition.lcdui.Graphics;

final class AnimationPlayer {
    // Position in fixed point with 10 fractional bits.
    int posX;
    int posY;
    int sheetIndex;
    int sequence = -1;
    int partIndex;
    private int partTicks;
    int frameCounter;
    int flags;
    boolean ended;
    boolean looping;

    AnimationPlayer() {
    }

    AnimationPlayer(int sheetIndex) {
        this.sheetIndex = sheetIndex;
        looping = false;
    }

    final void tick() {
        // Bit 0x100 freezes the player entirely; bit 0x200 only stops advancing, and draw still
        // shows the current part.
        if ((flags & 0x100) != 0) {
            return;
        }
        if ((flags & 0x200) == 0) {
            advance();
        }
    }

    final void draw(Graphics graphics) {
        // Nothing is drawn until a sequence is set, since sequence starts at -1.
        if (GameCanvas.spriteSets[sheetIndex] == null || sequence == -1) {
            return;
        }
        // Drop the 10 fractional bits, so posX 5120 draws at x 5.
        int x = posX >> 10;
        int y = posY >> 10;
        SpriteSet set = GameCanvas.spriteSets[sheetIndex];
        int offset = partIndex;
        int localFlags = flags;
        // Bit 0 of the flags mirrors the part horizontally.
        if ((localFlags & 1) == 0) {
            if (offset >= 0) {
                int part = set.partStart[sequence] + offset;
                set.paint(
                        graphics,
                        set.partFrames[part],
                        x + set.partX[part],
                        y + set.partY[part],
                        localFlags ^ set.partFlags[part]);
            }
        } else if (offset >= 0) {
            // When mirrored, the part's x offset is subtracted so it lands on the other side of
            // the anchor.
            int part = set.partStart[sequence] + offset;
            set.paint(
                    graphics,
                    set.partFrames[part],
                    x - set.partX[part],
                    y + set.partY[part],
                    localFlags ^ set.partFlags[part]);
        }
    }

    final void play(short sequence) {
        playSequence(sequence, true);
    }

    final void playSequence(short sequence, boolean loop) {
        reset();
        setSequence(sequence, loop);
    }

    final void setSequence(short sequence, boolean loop) {
        looping = loop;
        // Setting the sequence already playing keeps its progress untouched.
        if (sequence == this.sequence) {
            return;
        }
        this.sequence = sequence;
        // The counter is carried over so a sequence change keeps its timing; the loop stops early
        // if the new sequence is shorter and ends.
        int oldCounter = frameCounter;
        boolean wasEnded = ended;
        reset();
        // Fast-forward the new sequence to the previous counter value.
        while (frameCounter != oldCounter) {
            advance();
            if (ended) {
                break;
            }
        }
        // An ended state survives the switch even if the fast-forward did not reach the end.
        if (wasEnded) {
            ended = true;
        }
    }

    private void reset() {
        frameCounter = 0;
        partIndex = 0;
        partTicks = 0;
        ended = false;
    }

    /**
     * Each call is one tick; a part lasts as many ticks as its duration byte, and partIndex
     * moves on once that many have passed.
     */
    final void advance() {
        if (GameCanvas.spriteSets[sheetIndex] == null || sequence == -1) {
            return;
        }
        if (ended && !looping) {
            frameCounter = totalDuration();
            return;
        }
        int duration = GameCanvas.spriteSets[sheetIndex].partDurations[GameCanvas.spriteSets[sheetIndex].partStart[sequence]
                + partIndex]
                & 0xFF;
        // A duration of 0 or 255 marks a held part: the sequence ends at once at its full length.
        if (duration == 0 || duration == 255) {
            frameCounter = totalDuration();
            ended = true;
            return;
        }
        if (frameCounter >= totalDuration() && !looping) {
            frameCounter = totalDuration();
            ended = true;
            return;
        }
        frameCounter++;
        partTicks++;
        if (partTicks >= duration) {
            partTicks = 0;
            partIndex++;
            // Past the last tick a looping sequence restarts at part 0, while a one-shot steps
            // back so partIndex stays on its last part; ended is set in both cases.
            if (frameCounter >= totalDuration()) {
                if (looping) {
                    frameCounter = 0;
                    partIndex = 0;
                } else {
                    frameCounter = totalDuration();
                    partIndex--;
                }
                ended = true;
                partTicks = 0;
            }
        }
    }

    /**
     * Sums the duration bytes of every part; parts of 2, 3 and 5 ticks give 10.
     */
    final int totalDuration() {
        SpriteSet set = GameCanvas.spriteSets[sheetIndex];
        int total = 0;
        for (int i = 0; i < (set.partCounts[sequence] & 0xFF); i++) {
            total += set.partDurations[set.partStart[sequence] + i] & 0xFF;
        }
        return total;
    }

    /**
     * The number of parts in the sequence; the part index (partIndex) runs from 0 to one less.
     */
    final int partCount() {
        return GameCanvas.spriteSets[sheetIndex].partCounts[sequence] & 0xFF;
    }

    final void setPosition(int x, int y) {
        // Whole pixels go into fixed point, so x 5 is stored as 5120.
        posX = x << 10;
        posY = y << 10;
    }
}
