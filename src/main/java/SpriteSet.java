/*
 * Holds the geometry of a sprite sheet and draws its frames. A frame is a list of cells, each
 * either a tile rectangle copied from the current image layer or, when the cell's flag 4 is set,
 * another frame drawn recursively. Transform bit 1 mirrors cell positions around the frame's
 * anchor, and the transform is XORed with each cell's flags before drawing. allocateLayers must
 * run, and the current layer's sheet be assigned, before painting.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteSet {
    int flags;

    short frameCount;

    short[] srcX;

    short[] srcY;

    short[] tileWidths;

    short[] tileHeights;

    short tileTotal;

    short[] altOffsetX;

    byte[] offsetX;

    short[] altOffsetY;

    byte[] offsetY;

    short[] frameWidths;

    short[] frameHeights;

    short[] cellCounts;

    short[] cellStart;

    short[] cellTiles;

    short[] altCellX;

    byte[] cellX;

    byte[] cellY;

    byte[] cellFlags;

    short cellTotal;

    short[] partStart;

    byte[] partCounts;

    short[] partFrames;
    short[] partX;

    short[] partY;

    byte[] partDurations;

    byte[] partFlags;

    short frameTotal;

    short[][] tileMaps;
    /**
     * Frame id last set for each layer, handed to that layer's sheet before every draw.
     */
    int[] currentFrames;

    ImageSheet[] layers;

    int currentLayer = 0;

    /**
     * Replaces both per-layer arrays with fresh ones of count entries; currentLayer is left
     * unchanged.
     */
    final void allocateLayers(int count) {
        layers = null;
        layers = new ImageSheet[count];
        currentFrames = new int[count];
    }


    final void paint(Graphics graphics, int frame, int x, int y, int transform) {
        paintFrame(graphics, frame, x, y, transform);
    }

    /**
     * A negative frame draws nothing; cells are drawn last to first, and the count is masked so it
     * reads as 0 to 255.
     */
    final void paintFrame(Graphics graphics, int frame, int x, int y, int transform) {
        if (frame < 0) {
            return;
        }
        int originX;
        // Mirroring puts the anchor offset at the frame's right edge: width 40, offset 10 and x
        // 100 give origin 90 unflipped but 70 flipped.
        if ((transform & 1) == 0) {
            originX = x - getOffsetX(frame);
        } else {
            originX = x - frameWidths[frame] + getOffsetX(frame);
        }
        int originY;
        if ((transform & 2) == 0) {
            originY = y - getOffsetY(frame);
        } else {
            originY = y - frameHeights[frame] + getOffsetY(frame);
        }

        short start = cellStart[frame];
        for (int cell = (cellCounts[frame] & 0xFF) - 1; cell >= 0; cell--) {
            short tile = cellTiles[start + cell];
            int tileX;
            if ((transform & 1) == 0) {
                tileX = originX + getCellX(frame, cell);
            } else {
                tileX = originX + frameWidths[frame] - getCellX(frame, cell);
                // A mirrored tile is placed by its right edge, so its width is subtracted; a
                // nested frame accounts for its own width.
                if ((cellFlags[start + cell] & 4) == 0) {
                    tileX -= tileWidths[tile];
                }
            }
            int tileY = originY + getCellY(frame, cell);
            if ((cellFlags[start + cell] & 4) == 0) {
                // With horizontal mirroring and bit 8 of the combined transform set, the position
                // moves left by the tile's height minus its width.
                if ((transform & 1) != 0 && ((transform ^ cellFlags[start + cell]) & 8) != 0) {
                    tileX -= tileHeights[tile] - tileWidths[tile];
                }
                int combined = transform ^ cellFlags[start + cell];
                // tileMaps[0] maps the cell's tile to the source rectangle read from the image.
                short mapped = tileMaps[0][tile];
                short sx = srcX[mapped];
                short sy = srcY[mapped];
                short sw = tileWidths[mapped];
                short sh = tileHeights[mapped];
                byte flipBits = 0;
                if ((combined & 1) != 0) {
                    flipBits = 1;
                }
                if ((combined & 2) != 0) {
                    flipBits |= 2;
                }
                if ((combined & 8) != 0) {
                    flipBits |= 8;
                }
                // The layer's current frame is loaded before each draw from it.
                layers[currentLayer].loadFrame(currentFrames[currentLayer]);
                layers[currentLayer].drawRegion(graphics, sx, sy, sw, sh, flipBits, tileX, tileY, 0);
            } else {
                if (((transform ^ cellFlags[start + cell]) & 1) != 0) {
                    // Offsets the recursive call's mirrored origin: tileX - 2*offset + width, then
                    // minus width plus offset inside, leaves the nested origin at tileX - offset.
                    tileX -= 2 * getOffsetX(tile) - frameWidths[tile];
                }
                paint(graphics, tile, tileX, tileY, transform ^ cellFlags[start + cell]);
            }
        }
    }


    /**
     * Flag 0x1000 selects the short array over the byte array; 0x2000 and 0x4000 do the same for y
     * offsets and cell x.
     */
    final int getOffsetX(int frame) {
        if ((flags & 0x1000) == 0) {
            return offsetX[frame];
        } else {
            return altOffsetX[frame];
        }
    }

    final int getOffsetY(int frame) {
        if ((flags & 0x2000) == 0) {
            return offsetY[frame];
        } else {
            return altOffsetY[frame];
        }
    }

    final int getFrameWidth(int frame) {
        return frameWidths[frame];
    }

    final int getFrameHeight(int frame) {
        return frameHeights[frame];
    }

    final int getPartFrame(int frame, int point) {
        return partFrames[partStart[frame] + point];
    }

    final int getCellTile(int frame, int cell) {
        return cellTiles[cellStart[frame] + cell];
    }

    final int getCellX(int frame, int cell) {
        if ((flags & 0x4000) == 0) {
            return cellX[cellStart[frame] + cell];
        } else {
            return altCellX[cellStart[frame] + cell];
        }
    }

    final int getCellY(int frame, int cell) {
        return cellY[cellStart[frame] + cell];
    }



    /**
     * Negative frames are ignored; when unloadOld is set and the frame changes, the current
     * layer's previous frame is unloaded first.
     */
    public final void setLayerFrame(int frame, boolean unloadOld) {
        if (frame < 0) {
            return;
        }
        if (unloadOld && frame != currentFrames[currentLayer]) {
            layers[currentLayer].unloadFrame(currentFrames[currentLayer]);
        }
        currentFrames[currentLayer] = frame;
    }
}
