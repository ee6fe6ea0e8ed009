/*
 * Reads a sheet of 0 to 15 frames from the GameCanvas stream and decodes frames into Images on
 * demand. Format 32 keeps one palette per frame over a shared buffer of pixel indices; format 0
 * keeps one encoded image whose bytes from offset 33 are replaced by each frame's block before
 * decoding. loadFrame decodes, caches and selects a frame for drawFrame and drawRegion.
 * Multi-frame sheets decode from rawData, so release must come after the last decode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageSheet {
    protected Image[] frames;
    protected int frameCount;
    private int paletteSize;
    public int width;
    public int height;
    /**
     * Format 0 only: one frameDataSize block per frame. Block 0 is copied out of rawData so it can
     * be restored after another frame's block has been swapped in.
     */
    private byte[][] frameData;
    protected byte[] rawData;
    /**
     * -1 until loadFrame selects a frame; drawFrame needs a frame to be selected first.
     */
    private int currentFrame = -1;
    private int dataLength;
    private int frameDataSize;
    protected byte format;
    protected int[][] palettes;

    final void load(boolean keepFrames, boolean flag) {
        byte header = GameCanvas.readByte();
        // The low four bits give the frame count, and bits 4 and 5 give the format.
        frameCount = (byte) (header & 0xf);
        format = (byte) (header & 0x30);
        // Format 32: palettes followed by indexed pixels.
        if (format == 32) {
            paletteSize = GameCanvas.readUnsignedByte();
            // A stored 0 means 256 entries.
            if (paletteSize == 0)
                paletteSize = 256;
            palettes = new int[frameCount][paletteSize];
            for (int i = 0; i < frameCount; i++) {
                for (int j = 0; j < paletteSize; j++)
                    palettes[i][j] = GameCanvas.readInt();
            }
            width = GameCanvas.readShort();
            height = GameCanvas.readShort();
            int count = width * height;
            rawData = new byte[count];
            for (int k = 0; k < count; k++) {
                rawData[k] = GameCanvas.readByte();
            }
        }
        frames = new Image[frameCount];
        // Format 0: encoded image data; each further frame replaces the block at offset 33.
        if (format == 0) {
            dataLength = GameCanvas.readInt();
            frameDataSize = GameCanvas.readShort();
            rawData = GameCanvas.readBytes(dataLength);
            // Read as big-endian 16-bit values at bytes 18-19 and 22-23 of the encoded data.
            width = ((rawData[18] & 0xFF) << 8) | (rawData[19] & 0xFF);
            height = ((rawData[22] & 0xFF) << 8) | (rawData[23] & 0xFF);
            if (frameCount > 1) {
                frameData = new byte[frameCount][];
                frameData[0] = new byte[frameDataSize];
                for (int i = 0; i < frameDataSize; i++) {
                    frameData[0][i] = rawData[i + 33];
                }
                for (int i = 1; i < frameCount; i++) {
                    frameData[i] = GameCanvas.readBytes(frameDataSize);
                }
            } else if (keepFrames) {
                frameData = new byte[1][frameDataSize];
                for (int i = 0; i < frameDataSize; i++) {
                    frameData[0][i] = rawData[i + 33];
                }
            }
        }
        // A single frame is decoded right away and its load data is released.
        if (frameCount == 1) {
            loadFrame(0);
            release(keepFrames);
        }
    }

    final void loadFrame(int index) {
        if (index >= frameCount)
            return;
        if (frames[index] == null && index < frameCount) {
            if (format == 32) {
                if (frames[index] == null) {
                    int count = width * height;
                    int[] pixels = new int[count];
                    for (int j = 0; j < count; j++) {
                        pixels[j] = palettes[index][rawData[j] & 0xFF];
                    }
                    frames[index] = Image.createRGBImage(pixels, width, height, true);
                    System.gc();
                }
            } else {
                // rawData is scratch: the chosen frame's block overwrites the bytes from offset
                // 33, then the whole buffer is decoded.
                if (frameCount > 1) {
                    for (int i = 0; i < frameDataSize; i++) {
                        rawData[i + 33] = frameData[index][i];
                    }
                }
                frames[index] = Image.createImage(rawData, 0, dataLength);
            }
        }
        currentFrame = index;
    }

    final void drawFrame(Graphics graphics, int x, int y) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(frames[currentFrame], x, y, 20);
    }

    final void drawRegion(Graphics graphics, int x, int y, int w, int h, int flags, int destX, int destY, int anchor) {
        if (currentFrame < 0) {
            loadFrame(0);
        }
        if (x >= width)
            return;
        if (y >= height)
            return;
        if (x + w <= 0)
            return;
        if (y + h <= 0)
            return;
        // Clipping to the sheet: with width 20, x -3 and w 10 become x 0 and w 7, while x 15 with
        // w 10 becomes w 5.
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            y = 0;
        }
        if (x + w >= width) {
            w = width - x;
        }
        if (y + h >= height) {
            h = height - y;
        }
        if (format == 32) {
            // Map the flip/rotate flag bits to a Sprite transform constant.
            int transform = 0;
            // For example, flag 8 alone gives 6, flags 1 and 2 give 3, and flag 2 alone gives 1.
            if ((flags & 8) == 0 && (flags & 1) == 0 && (flags & 2) == 0) {
                transform = 0;
            } else if ((flags & 8) != 0 && (flags & 1) == 0 && (flags & 2) == 0) {
                transform = 6;
            } else if ((flags & 8) == 0 && (flags & 1) != 0 && (flags & 2) != 0) {
                transform = 3;
            } else if ((flags & 8) != 0 && (flags & 1) != 0 && (flags & 2) != 0) {
                transform = 5;
            } else if ((flags & 8) == 0 && (flags & 1) == 0 && (flags & 2) != 0) {
                transform = 1;
            } else if ((flags & 8) != 0 && (flags & 1) == 0 && (flags & 2) != 0) {
                transform = 4;
            } else if ((flags & 8) == 0 && (flags & 1) != 0 && (flags & 2) == 0) {
                transform = 2;
            } else if ((flags & 8) != 0 && (flags & 1) != 0 && (flags & 2) == 0) {
                transform = 7;
            }
            graphics.drawRegion(frames[currentFrame], x, y, w, h, transform, destX, destY, anchor);
        } else {
            // The whole frame is drawn shifted so the region lands at destX, destY inside a clip
            // of w by h; with flag 1 set, only the clip is set.
            graphics.setClip(destX, destY, w, h);
            if ((flags & 1) == 0) {
                graphics.drawImage(frames[currentFrame], destX - x, destY - y, anchor);
            }
        }
    }

    final void unloadFrame(int index) {
        // The next loadFrame of this index decodes it again.
        frames[index] = null;
    }

    final void release(boolean keep) {
        // rawData is always dropped, while palettes and frame blocks are dropped only when keep is
        // false.
        if (!keep) {
            palettes = null;
            frameData = null;
        }
        rawData = null;
        System.gc();
    }

    final int getWidth() {
        return width;
    }

    final int getHeight() {
        return height;
    }
}
