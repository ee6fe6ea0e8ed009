import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and frame loop: the screens, the keys, the clock, the resource packs behind
 * the readers, the text and the saved progress. All state is static; the MIDlet makes one canvas.
 */
final class GameCanvas extends Canvas implements Runnable {
    // Sprite sets by slot: 3 and 4 the panels, 5, 6, 7, 8 and 11 the match's props, 12 the wrestlers.
    static final SpriteSet[] spriteSets = new SpriteSet[13];
    static int screenWidth;
    static int screenHeight;
    static boolean portrait;
    static int screenId = -1;
    private static int nextScreen = -1;
    // The pause menu over the match (screen 52); flag 4 means it holds the match and the enemy.
    static boolean menuOpen;
    static int menuFlags;
    private static int menuItem;
    static Random random = new Random();
    // Offset tables of the resource packs: entry i runs from table[i] to table[i + 1].
    static int[] resourceOffsets = new int[64];
    static int[] sequenceTable = new int[64];
    static byte[] recordData;
    static int readOffset;
    private static DataInputStream input;
    private static Font font;
    static int lineHeight;
    static int lastKey;
    // Key bits: the digits 0 to 9, * 10, # 11, the left soft key 12, the right soft key 13, then
    // FIRE 14, LEFT 15, RIGHT 16, UP 17, DOWN 18 and the clear key 19.
    private static long heldKeys;
    private static long tappedKeys;
    private static long keys;
    private static long lastKeys;
    // The match clock in milliseconds: it moves by the wall time between ticks, at most 100 a tick,
    // so loading, the phone's pauses and the pause menu do not count.
    private static int clock;
    private static int lastClock;
    private static long wallTime;
    private static boolean easyMode;
    private static String[] texts = new String[600];
    private static Display display;
    private static BattleState battle;
    private static boolean running;

    /**
     * The game needs only the MIDlet's display; the MIDlet itself ends by the phone's call.
     */
    GameCanvas(MIDlet owner, Display screen) {
        // Screen size first, then the texts, the "bd" tables and the menu's panel sets. screenId
        // stays -1 with nextScreen 50, so the first step enters the menu through enterScreen.
        display = screen;
        setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());
        loadTexts();
        loadData();
        loadMenuAssets();
        battle = new BattleState();
        BattleLogic.resetState();
        StageData.loadStage(0);
        nextScreen = 50;
        running = true;
    }

    /**
     * One frame every 50 ms at most, until shutdown clears running or the thread is interrupted.
     */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // While StageData.paused nothing steps or paints; showNotify clears it.
            if (!StageData.paused) {
                step();
                repaint();
                serviceRepaints();
            }
            // Aims at one frame every 50 ms. A 30 ms frame waits 20, and one of 45 ms or more
            // still waits 5.
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One frame: the keys of the frame are latched, the screen is updated, and a requested screen
     * takes over before the frame is drawn.
     */
    static void step() {
        // Last frame's keys move to lastKeys. tappedKeys is merged in so a key pressed and
        // released between two steps is still down for one frame.
        lastKeys = keys;
        keys = heldKeys | tappedKeys;
        // Cleared so a tap lasts one frame; heldKeys stays until keyReleased.
        tappedKeys = 0;
        switch (screenId) {
            case 50:
                updateMenu();
                break;
            case 54:
                BattleState.updateIntro();
                break;
            case 60:
                battle.tick();
                break;
            case 70:
            case 75:
                BattleState.updateSlide();
                break;
            case 80:
                BattleState.update();
                break;
            case 51:
            case 66:
            case 67:
            case 68:
                updateMessage();
                break;
            default:
                break;
        }
        // The new screen is entered after the update and before the paint, so its first update
        // runs in the next step.
        if (nextScreen != screenId) {
            enterScreen(nextScreen);
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (screenId) {
            case 50:
                drawMenu(g);
                break;
            case 54:
                BattleState.drawScene(g);
                break;
            case 60:
                battle.draw(g);
                if (menuOpen) {
                    drawPauseMenu(g);
                }
                break;
            case 70:
            case 75:
                BattleState.drawTitle(g);
                break;
            case 80:
                BattleState.drawPanels(g);
                break;
            case 51:
            case 66:
            case 67:
            case 68:
                drawMessage(g);
                break;
            default:
                break;
        }
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        portrait = h > w;
    }

    protected void showNotify() {
        StageData.paused = false;
    }

    protected void keyPressed(int keyCode) {
        lastKey = keyCode;
        long bits = keyBits(keyCode);
        heldKeys |= bits;
        // tappedKeys holds the press until the next step even if the key goes up first.
        tappedKeys |= bits;
    }

    protected void keyReleased(int keyCode) {
        heldKeys &= ~keyBits(keyCode);
    }

    private long keyBits(int keyCode) {
        long bits = 0;
        if (keyCode >= '0' && keyCode <= '9') {
            // '0' to '9' map to bits 0 to 9, so '5' is 1 << 5.
            bits = 1L << keyCode - '0';
        } else if (keyCode == '*') {
            bits = 1L << 10;
        } else if (keyCode == '#') {
            bits = 1L << 11;
        } else if (keyCode == -6) {
            bits = 1L << 12;
        } else if (keyCode == -7) {
            bits = 1L << 13;
        } else if (keyCode == -8) {
            bits = 1L << 19;
        }
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code that is no key; such a code
            // gets no action bit. A key may set a key bit and an action bit together.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            action = 0;
        }
        if (action == FIRE) {
            bits |= 1L << 14;
        } else if (action == LEFT) {
            bits |= 1L << 15;
        } else if (action == RIGHT) {
            bits |= 1L << 16;
        } else if (action == UP) {
            bits |= 1L << 17;
        } else if (action == DOWN) {
            bits |= 1L << 18;
        }
        return bits;
    }

    // Each key test takes the keys of this frame and the keys of the frame before.

    static boolean isPressed(long now, long before) {
        // Down in this frame and up in the one before.
        return (keys & now) != 0 && (lastKeys & before) == 0;
    }

    static boolean isHeld(long now, long before) {
        return (keys & now) != 0 && (lastKeys & before) != 0;
    }

    /**
     * Down in the frame before and up now, so FIRE and the soft keys act once, on letting go.
     */
    static boolean isJustReleased(long now, long before) {
        return (keys & now) == 0 && (lastKeys & before) != 0;
    }

    /**
     * Down in this frame, newly or still, so a key held into a new state counts at once; the frame
     * before does not matter.
     */
    static boolean isTapped(long now, long before) {
        return (keys & now) != 0;
    }

    static boolean hasHeldKey() {
        return keys != 0;
    }

    /**
     * heldKeys is cleared too, so a key still down counts as up until it is pressed again.
     */
    static void resetInputState() {
        heldKeys = 0;
        tappedKeys = 0;
        keys = 0;
        lastKeys = 0;
    }

    /**
     * Steps outside 0 to 100 ms, from a clock set back or a long stall, count as 100. The first
     * tick after start counts 100 as well, since wallTime starts at 0.
     */
    static void tickTimer() {
        long now = System.currentTimeMillis();
        long step = now - wallTime;
        if (step < 0 || step > 100) {
            step = 100;
        }
        wallTime = now;
        // lastClock keeps the time before this tick, for lastFrameTime.
        lastClock = clock;
        // the pause menu that holds the match holds its clock too
        if (!menuOpen || (menuFlags & 4) == 0) {
            clock += (int) step;
        }
    }

    static int currentTime() {
        return clock;
    }

    static int lastFrameTime() {
        return lastClock;
    }

    static void vibrate(int ms) {
        if (display != null) {
            display.vibrate(ms);
        }
    }

    /**
     * This build has no sound, so there is no music to stop.
     */
    static void stopMusic() {
    }

    static boolean isEasyMode() {
        return easyMode;
    }

    static int halfWidth() {
        return screenWidth >> 1;
    }

    static int currentScreen() {
        return screenId;
    }

    /**
     * The screen takes over at the end of the frame; the last request of a frame wins. Screen 52 is
     * the pause menu over the match.
     */
    static void requestScreen(int id) {
        // The pause menu opens over the match: screen 60 stays, nextScreen is untouched, and flag
        // 4 stops the match clock in tickTimer.
        if (id == 52) {
            menuOpen = true;
            menuFlags = 4;
            menuItem = 0;
            return;
        }
        nextScreen = id;
    }

    private static void enterScreen(int id) {
        // Every screen change closes the pause menu and puts the item back at 0.
        screenId = id;
        menuOpen = false;
        menuItem = 0;
        switch (id) {
            case 50:
                // The menu lets go of the match's sets, sheets and script.
                releaseMatch();
                break;
            case 54:
                setupMatch();
                BattleState.reset();
                break;
            case 60:
                BattleState.resetAll();
                break;
            case 70:
            case 75:
            case 80:
                // The panels are entries 12 to 14 of "ui", loaded once and kept until
                // releaseMatch.
                if (BattleState.panels == null) {
                    BattleState.panels = loadSheets("ui", 12, 3);
                }
                break;
            default:
                break;
        }
    }

    static void pauseGame() {
        // Stepping stops until showNotify. A match is put under the pause menu first, so it
        // resumes in the menu.
        StageData.paused = true;
        if (screenId == 60) {
            requestScreen(52);
        }
        saveSettings();
    }

    static void shutdown() {
        running = false;
        saveSettings();
    }

    /**
     * UP and DOWN pick resume or leave, FIRE takes it; the pause key resumes too.
     */
    static boolean handleMenuInput() {
        // Each mask joins a game action with a digit. 131076 is UP (bit 17) with 2 (bit 2), 262400
        // is DOWN (18) with 8, and 16416 is FIRE (14) with 5. Releasing the left soft key (4096,
        // bit 12) or clear (524288, bit 19) resumes; a FIRE release on the second item leaves the
        // match.
        if (isPressed(131076L, 131076L)) {
            menuItem = 0;
        }
        if (isPressed(262400L, 262400L)) {
            menuItem = 1;
        }
        if (isJustReleased(4096L, 4096L) || isJustReleased(524288L, 524288L)) {
            menuItem = 0;
            menuOpen = false;
        }
        if (isJustReleased(16416L, 16416L)) {
            menuOpen = false;
            if (menuItem == 1) {
                BattleLogic.reset();
                BattleState.active = false;
                StageData.lives = 0;
                requestScreen(50);
            }
        }
        return (menuFlags & 4) != 0;
    }

    private static void drawPauseMenu(Graphics g) {
        int w = screenWidth * 3 / 4;
        // The bar height is frame 4 of the panel set in slot 3, which loadMenuAssets fills at
        // start.
        int h = spriteSets[3].frameHeights[4];
        int y = screenHeight / 2 - h;
        // The panel runs from a bar height plus 4 pixels above the first bar to 4 pixels below the
        // second, 3h + 10 in all.
        StageData.fillPanel(g, 0, y - h - 4, screenWidth, 3 * h + 10);
        StageData.drawBar(g, (screenWidth - w) / 2, y, w, 420, menuItem == 0, 0);
        StageData.drawBar(g, (screenWidth - w) / 2, y + h + 2, w, 421, menuItem == 1, 0);
    }

    // The menu: start the story, the wrestler, and the easy setting.

    private static void updateMenu() {
        // Ids 0 to 9 are the built-in wrestlers; 10 and up are the custom files, characterFiles[id
        // - 10].
        int count = 10 + BattleLogic.characterFiles.length;
        if (isPressed(131076L, 131076L) && menuItem > 0) {
            menuItem--;
        }
        if (isPressed(262400L, 262400L) && menuItem < 2) {
            menuItem++;
        }
        // 65600 is RIGHT (bit 16) with 6 and 32784 is LEFT (bit 15) with 4. On the wrestler and
        // easy items a FIRE release turns like RIGHT.
        int turn = isPressed(65600L, 65600L) ? 1 : isPressed(32784L, 32784L) ? -1 : 0;
        if (isJustReleased(16416L, 16416L)) {
            if (menuItem == 0) {
                // a custom wrestler has the training matches of its file to play first
                StageData.lives = BattleLogic.playerId >= 10 ? BattleLogic.playerStats[0] : 0;
                BattleState.restart();
                return;
            }
            turn = 1;
        }
        if (turn != 0 && menuItem == 1) {
            // Adding count keeps the index from going negative: from 0 with 12 choices, turning
            // left gives (0 - 1 + 12) % 12 = 11.
            BattleLogic.playerId = (BattleLogic.playerId + turn + count) % count;
            if (BattleLogic.playerId >= 10) {
                // A custom wrestler's file is loaded as the choice passes over it, so the name
                // drawn under the bar is the one chosen.
                loadCharacter(BattleLogic.characterFiles[BattleLogic.playerId - 10], false);
            }
        }
        if (turn != 0 && menuItem == 2) {
            easyMode = !easyMode;
            saveSettings();
        }
    }

    private static void drawMenu(Graphics g) {
        StageData.fillPanel(g, 0, 0, screenWidth, screenHeight);
        selectFont();
        drawText(g, 500 + StageData.mode, screenWidth >> 1, screenHeight / 6, 17);
        int w = screenWidth * 3 / 4;
        int h = spriteSets[3].frameHeights[4];
        int x = (screenWidth - w) / 2;
        int y = screenHeight / 3;
        StageData.drawBar(g, x, y, w, 400, menuItem == 0, 0);
        // A built-in wrestler shows its roster name text; a custom one shows text 401, with its
        // file's name drawn below.
        int nameId = BattleLogic.playerId >= 10 ? 401 : StageData.unitNames[BattleLogic.playerId];
        StageData.drawBar(g, x, y + h + 4, w, nameId, menuItem == 1, 0);
        if (BattleLogic.playerId >= 10) {
            drawCharCodes(g, encodeText(BattleLogic.playerName), x + w / 2, y + 2 * h + 5, 17);
        }
        StageData.drawBar(g, x, y + 2 * (h + 4) + lineHeight, w, easyMode ? 403 : 402, menuItem == 2, 0);
    }

    // Screens of one message: game over (51), a lost match with lives left (66), the end of the run
    // (67) and the training points a custom wrestler won (68). FIRE goes on.

    private static void updateMessage() {
        // Screens 66 and 68 go on with the run: a life is taken if any are left, otherwise the run
        // advances. Screens 51 and 67 end the run and go back to the menu.
        if (!isJustReleased(16416L, 16416L)) {
            return;
        }
        if (screenId == 66 || screenId == 68) {
            if (StageData.lives > 0) {
                StageData.loseLife();
            } else {
                BattleState.advance();
            }
            return;
        }
        BattleState.active = false;
        requestScreen(50);
    }

    private static void drawMessage(Graphics g) {
        StageData.fillPanel(g, 0, 0, screenWidth, screenHeight);
        selectFont();
        // Text 410 + screenId - 50: 411 for screen 51, and 426 to 428 for screens 66 to 68.
        drawText(g, 410 + screenId - 50, screenWidth >> 1, screenHeight / 3, 17);
        if (screenId == 68) {
            drawString(g, String.valueOf(BattleState.comboScore), screenWidth >> 1, screenHeight / 3 + lineHeight, 17);
        }
        StageData.drawSoftKey(g, 1, 419);
    }

    // The match: its props, the wrestlers, the AI script and the players of the intro and the ring.

    private static void setupMatch() {
        // The props' sets are entries 2 to 6 of "ui".
        int[] slots = {5, 6, 7, 8, 11};
        // Slot 5 takes entry 2, slot 6 entry 3, slot 7 entry 4, slot 8 entry 5 and slot 11 entry
        // 6. A set still loaded is kept.
        for (int i = 0; i < slots.length; i++) {
            if (spriteSets[slots[i]] == null) {
                loadSpriteSet("ui", 0, resourceOffsets, 2 + i, slots[i], false, false);
            }
        }
        if (BattleState.introSheets == null) {
            // The intro sheets are entries 7 to 11 of "ui".
            BattleState.introSheets = loadSheets("ui", 7, 5);
        }
        loadScript();
        for (int i = 0; i < BattleLogic.unitAttrs.length; i++) {
            BattleLogic.unitAttrs[i] = 0;
        }
        for (int side = 0; side < 2; side++) {
            BattleLogic.setAttr(side, 35, -1);
            BattleLogic.setAttr(side, 39, -1);
            BattleLogic.setAttr(side, 40, -1);
            BattleLogic.setAttr(side, 51, -1);
            BattleState.controlled[side] = true;
            BattleState.unitActs[side] = 0;
        }
        BattleState.startLevel(BattleState.storyMatch);
        BattleLogic.resetBattle();
        BattleState.cursor = new SpriteObject(12, -1);
        BattleState.crowd = new AnimationPlayer(7);
        BattleState.crowd.playSequence((short) 0, true);
        BattleState.introCount = new AnimationPlayer(6);
        BattleState.introCount.playSequence((short) 0, true);
        BattleLogic.tryMove(0, 3);
        BattleLogic.tryMove(1, 3);
    }

    /**
     * The AI script: the table of entry offsets and the bit stream, with the working arrays of
     * ScriptVm. Entry 0 is where every evaluation starts.
     */
    static void loadScript() {
        // The pack opens at the start of entry 0, so the table needs no skip and the stream
        // follows it directly. resourceOffsets[1] is the table's length in bytes, a multiple of 4
        // since Bits writes whole words; the shift turns bytes into ints.
        openResourceSet("ai", resourceOffsets);
        ScriptVm.instructions = readInts(resourceOffsets[1] >> 2);
        ScriptVm.bitstream = readInts(resourceOffsets[2] - resourceOffsets[1] >> 2);
        closeResourceSet();
        // 15 slots a choice array match the most picks or events an entry's 4-bit counts allow.
        ScriptVm.registers = new int[52];
        ScriptVm.weights = new int[15];
        ScriptVm.values = new int[15];
        ScriptVm.flags = new int[15];
        ScriptVm.codes = new int[15];
        ScriptVm.targets = new int[1];
        ScriptVm.stackSize = 8;
        ScriptVm.stack = new int[16];
        ScriptVm.stackPointers = new int[2];
        ScriptVm.cache = new int[1];
        ScriptVm.initSlot(0);
        ScriptVm.initSlot(1);
        ScriptVm.active = true;
    }

    /**
     * The custom look's scratch layers are let go; the match itself is let go when the menu comes
     * back.
     */
    static void releaseCharAssets() {
        BattleLogic.clearSprites();
    }

    private static void releaseMatch() {
        BattleLogic.resetUnits();
        // Slots 3 and 4 stay for the menu; every slot from 5 on goes, the wrestlers' slot 12
        // included.
        for (int slot = 5; slot <= 12; slot++) {
            spriteSets[slot] = null;
        }
        BattleState.introSheets = null;
        BattleState.panels = null;
        ScriptVm.release();
    }

    static void loadMenuAssets() {
        // Slots 3 and 4 are loaded together, so slot 3 stands for both.
        if (spriteSets[3] == null) {
            loadSpriteSet("ui", 0, resourceOffsets, 0, 3, false, false);
            loadSpriteSet("ui", 0, resourceOffsets, 1, 4, false, false);
        }
    }

    // Resource packs: an int count, count + 1 int offsets from the end of that table, then the
    // entries. An entry is read once per opening, after the pack is opened.

    static void openResourceSet(String path, int[] offsets) {
        // One pack is open at a time, and opening one closes the last. The stream is left at the
        // end of the offset table, the point entry offsets count from. offsets needs room for
        // count + 1 values; resourceOffsets holds 64, so up to 63 entries.
        closeResourceSet();
        InputStream stream = GameCanvas.class.getResourceAsStream("/" + path);
        if (stream == null) {
            throw new RuntimeException("missing resource " + path);
        }
        input = new DataInputStream(stream);
        try {
            int count = input.readInt();
            for (int i = 0; i <= count; i++) {
                offsets[i] = input.readInt();
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    static void closeResourceSet() {
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
                // nothing is left to read
            }
            input = null;
        }
    }

    /**
     * Skips offsets[entry] from where the stream stands, which is right only straight after
     * openResourceSet. A second entry needs a fresh opening, or reading on in order.
     */
    private static void skipTo(int[] offsets, int entry) {
        try {
            input.skipBytes(offsets[entry]);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    static byte[] readRecordBytes(int entry) {
        skipTo(resourceOffsets, entry);
        return readBytes(resourceOffsets[entry + 1] - resourceOffsets[entry]);
    }

    /**
     * Big-endian. Each byte is masked so a negative byte does not spread its sign bits.
     */
    static int readU32At(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8
                | data[offset + 3] & 0xFF;
    }

    static byte readByte() {
        try {
            return input.readByte();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    static int readUnsignedByte() {
        return readByte() & 0xFF;
    }

    static short readShort() {
        try {
            return input.readShort();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    static int readInt() {
        try {
            return input.readInt();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    static byte[] readBytes(int count) {
        byte[] data = new byte[count];
        try {
            input.readFully(data);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return data;
    }

    private static int[] readInts(int count) {
        int[] data = new int[count];
        for (int i = 0; i < count; i++) {
            data[i] = readInt();
        }
        return data;
    }

    private static short[] readShorts() {
        // The count is a signed short, as DataGen writes it before a shorts entry.
        short[] data = new short[readShort()];
        for (int i = 0; i < data.length; i++) {
            data[i] = readShort();
        }
        return data;
    }

    /**
     * Fills the sprite set of a slot from a pack entry: the tiles, the frames with their cells, the
     * sequences with their parts, then the image sheets it draws from. kind tells the callers' uses
     * apart and does not change the reading.
     */
    static void loadSpriteSet(String path, int kind, int[] offsets, int entry, int slot, boolean keepFrames,
            boolean flag) {
        // The reads mirror DataGen.sprites field by field, each at the same width. The set goes
        // into its slot only once all of it has been read.
        openResourceSet(path, offsets);
        skipTo(offsets, entry);
        SpriteSet set = new SpriteSet();
        // The offsets and the cell x are kept in the wide arrays.
        set.flags = 0x7000;
        int tiles = readShort();
        set.tileTotal = (short) tiles;
        set.srcX = new short[tiles];
        set.srcY = new short[tiles];
        set.tileWidths = new short[tiles];
        set.tileHeights = new short[tiles];
        set.tileMaps = new short[1][tiles];
        for (int i = 0; i < tiles; i++) {
            set.srcX[i] = readShort();
            set.srcY[i] = readShort();
            set.tileWidths[i] = readShort();
            set.tileHeights[i] = readShort();
            // Tile map 0 is the identity: tile i draws tile i.
            set.tileMaps[0][i] = (short) i;
        }
        int frames = readShort();
        set.frameCount = (short) frames;
        set.frameTotal = (short) frames;
        set.frameWidths = new short[frames];
        set.frameHeights = new short[frames];
        set.altOffsetX = new short[frames];
        set.altOffsetY = new short[frames];
        set.cellCounts = new short[frames];
        set.cellStart = new short[frames];
        int cells = readShort();
        set.cellTotal = (short) cells;
        set.cellTiles = new short[cells];
        set.altCellX = new short[cells];
        set.cellY = new byte[cells];
        set.cellFlags = new byte[cells];
        int cell = 0;
        for (int i = 0; i < frames; i++) {
            set.frameWidths[i] = readShort();
            set.frameHeights[i] = readShort();
            set.altOffsetX[i] = readShort();
            set.altOffsetY[i] = readShort();
            set.cellCounts[i] = (short) readUnsignedByte();
            set.cellStart[i] = (short) cell;
            for (int j = 0; j < set.cellCounts[i]; j++, cell++) {
                set.cellTiles[cell] = readShort();
                set.altCellX[cell] = readShort();
                set.cellY[cell] = readByte();
                set.cellFlags[cell] = readByte();
            }
        }
        int sequences = readShort();
        set.partStart = new short[sequences];
        set.partCounts = new byte[sequences];
        int parts = readShort();
        set.partFrames = new short[parts];
        set.partX = new short[parts];
        set.partY = new short[parts];
        set.partDurations = new byte[parts];
        set.partFlags = new byte[parts];
        int part = 0;
        for (int i = 0; i < sequences; i++) {
            set.partStart[i] = (short) part;
            // partCounts keeps the signed byte, so counts of 128 to 255 read as negative there;
            // the loop masks them back.
            set.partCounts[i] = readByte();
            for (int j = 0; j < (set.partCounts[i] & 0xFF); j++, part++) {
                set.partFrames[part] = readShort();
                set.partX[part] = readShort();
                set.partY[part] = readShort();
                set.partDurations[part] = readByte();
                set.partFlags[part] = readByte();
            }
        }
        int sheets = readUnsignedByte();
        // At least one layer is made, so a set with no sheets still has a layers[0], left null.
        set.allocateLayers(sheets > 0 ? sheets : 1);
        for (int i = 0; i < sheets; i++) {
            set.layers[i] = new ImageSheet();
            set.layers[i].load(keepFrames, flag);
        }
        closeResourceSet();
        spriteSets[slot] = set;
    }

    /**
     * Loads one image sheet into the current layer of the slot's sprite set; close lets the pack
     * go afterwards.
     */
    static void loadSpriteSlot(String path, int kind, int[] offsets, int entry, int slot, boolean keepFrames,
            boolean flag, boolean close) {
        openResourceSet(path, offsets);
        skipTo(offsets, entry);
        SpriteSet set = spriteSets[slot];
        ImageSheet sheet = new ImageSheet();
        sheet.load(keepFrames, flag);
        // The slot's set has to exist already; the sheet replaces its current layer. With close
        // false the pack stays open for the caller's further reads.
        set.layers[set.currentLayer] = sheet;
        if (close) {
            closeResourceSet();
        }
    }

    private static ImageSheet[] loadSheets(String path, int first, int count) {
        // Reads count consecutive entries after a single skip, so each sheet's load has to take
        // exactly its own entry's bytes for the next one to start right.
        ImageSheet[] sheets = new ImageSheet[count];
        openResourceSet(path, resourceOffsets);
        skipTo(resourceOffsets, first);
        for (int i = 0; i < count; i++) {
            sheets[i] = new ImageSheet();
            sheets[i].load(false, false);
        }
        closeResourceSet();
        return sheets;
    }

    /**
     * The match tables of pack "bd", in order: the action table, the sprite rows, the roster, the
     * growth table, the move sets, the parts of a custom look, the roster's name texts and the
     * custom wrestlers' files.
     */
    private static void loadData() {
        // The eight entries follow one another, so each is read in turn with no skip.
        openResourceSet("bd", resourceOffsets);
        BattleLogic.unitTable = readShorts();
        short[] rows = readShorts();
        BattleLogic.generals = readShorts();
        short[] growth = readShorts();
        short[] moveSets = readShorts();
        short[] parts = readShorts();
        short[] names = readShorts();
        int files = readShort();
        BattleLogic.characterFiles = new String[files];
        try {
            for (int i = 0; i < files; i++) {
                BattleLogic.characterFiles[i] = input.readUTF();
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        closeResourceSet();
        // Sprite rows: the row count of each id, then three values a row (sequence, which sprite,
        // mirrored).
        int ids = rows[0];
        // The id count and each row count are kept as bytes, so up to 127 ids and 127 rows an id.
        BattleLogic.tableSize = (byte) ids;
        BattleLogic.rowCounts = new byte[ids];
        BattleLogic.moveTable = new short[ids][][];
        int at = 1;
        for (int id = 0; id < ids; id++) {
            BattleLogic.rowCounts[id] = (byte) rows[at++];
            BattleLogic.moveTable[id] = new short[BattleLogic.rowCounts[id]][3];
            for (int row = 0; row < BattleLogic.rowCounts[id]; row++, at += 3) {
                System.arraycopy(rows, at, BattleLogic.moveTable[id][row], 0, 3);
            }
        }
        BattleLogic.growthTable = toInts(growth);
        BattleLogic.moveSetTable = toInts(moveSets);
        // Parts: seven layers of equal length, each choice the "mw" entry of its sheet or -1.
        BattleLogic.rowBytes = new byte[7][parts.length / 7];
        // The length has to be a multiple of 7 and at least 7. 21 values give seven layers of 3,
        // and any remainder would index an eighth layer.
        for (int i = 0; i < parts.length; i++) {
            BattleLogic.rowBytes[i / (parts.length / 7)][i % (parts.length / 7)] = (byte) parts[i];
        }
        for (int i = 0; i < names.length; i++) {
            StageData.unitNames[i] = names[i];
        }
        BattleLogic.commandTable = new byte[7][2];
        BattleLogic.defaultRows = new byte[7][2];
        BattleLogic.stateRows = new byte[2][4];
        BattleLogic.turnFlags = new byte[3];
        BattleLogic.currentIds = new byte[3];
        BattleLogic.currentFlags = new byte[3];
        BattleLogic.units = new SpriteObject[2];
        // 71 attributes a side, the two sides one after the other.
        BattleLogic.unitAttrs = new int[2 * 71];
        BattleLogic.moveDelta = new int[2];
        BattleLogic.screenPoint = new int[3];
        BattleLogic.boundsBox = new int[4];
    }

    private static int[] toInts(short[] values) {
        int[] data = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = values[i];
        }
        return data;
    }

    /**
     * A custom wrestler's file: the name, the stats (style at 1, move set at 2), the team values
     * and the seven rows of the look; the opponent's go to its own fields and defaultRows.
     */
    static void loadCharacter(String file, boolean opponent) {
        // The file is a pack whose entry 0 is a character entry, read straight after opening.
        // commandTable and defaultRows have to exist already, so loadData runs first.
        openResourceSet(file, resourceOffsets);
        String name;
        try {
            name = input.readUTF();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // An unsigned byte gives the stat count, then that many stats.
        byte[] stats = readBytes(readUnsignedByte());
        byte[][] team = new byte[1][];
        team[0] = readBytes(4);
        byte[][] look = opponent ? BattleLogic.defaultRows : BattleLogic.commandTable;
        for (int row = 0; row < 7; row++) {
            look[row][0] = readByte();
            look[row][1] = readByte();
        }
        closeResourceSet();
        if (opponent) {
            BattleLogic.opponentName = name;
            BattleLogic.opponentStats = stats;
            BattleLogic.opponentTeam = team;
        } else {
            BattleLogic.playerName = name;
            BattleLogic.playerStats = stats;
            BattleLogic.playerTeam = team;
        }
    }

    // Text: the lines of t.txt are an id, a space and the text, drawn with the phone's font.

    private static void loadTexts() {
        // The whole file is read, then decoded as UTF-8. Lines are cut at \n and trimmed, which
        // also takes off a \r. Lines with no space after the id, or starting with #, are skipped;
        // ids have to stay below 600.
        try {
            InputStream stream = GameCanvas.class.getResourceAsStream("/t.txt");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int read = stream.read(buffer); read > 0; read = stream.read(buffer)) {
                data.write(buffer, 0, read);
            }
            stream.close();
            String all = new String(data.toByteArray(), "UTF-8");
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end).trim();
                int space = line.indexOf(' ');
                if (space > 0 && line.charAt(0) != '#') {
                    texts[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
                }
                start = end + 1;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    static String getText(int id) {
        // An id outside the table, or one without a line, gives the empty string.
        if (id < 0 || id >= texts.length || texts[id] == null) {
            return "";
        }
        return texts[id];
    }

    /**
     * The font is fetched on every use and sets lineHeight, which drawLines steps by, so a measure
     * or draw has to come before lineHeight is read.
     */
    static void selectFont() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
    }

    static int measureText(int id) {
        return measureString(getText(id));
    }

    static int measureString(String text) {
        selectFont();
        return font.stringWidth(text);
    }

    static short[] encodeText(String text) {
        short[] codes = new short[text.length()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = (short) text.charAt(i);
        }
        return codes;
    }

    static void drawText(Graphics g, int id, int x, int y, int anchor) {
        drawString(g, getText(id), x, y, anchor);
    }

    static void drawCharCodes(Graphics g, short[] codes, int x, int y, int anchor) {
        char[] chars = new char[codes.length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) codes[i];
        }
        drawString(g, new String(chars), x, y, anchor);
    }

    /**
     * Anchors without a vertical part hang from the top, and without a horizontal part from the
     * left.
     */
    static void drawString(Graphics g, String text, int x, int y, int anchor) {
        // MIDP takes anchor 0 as TOP | LEFT but rejects an anchor with only one part; 17 is
        // HCENTER | TOP.
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        selectFont();
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Breaks the text into lines no wider than width, at spaces where it can.
     */
    static Vector wrap(String text, int width) {
        selectFont();
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length() && font.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // A line that ran out of room ends at its last space. One without a space, or one that
            // reaches the end of the text, ends where it stopped. A single character too wide
            // still takes one, so the loop always moves on.
            if (end < text.length() && lastSpace > start) {
                end = lastSpace;
            } else if (end == start) {
                end++;
            }
            lines.addElement(text.substring(start, end).trim());
            start = end;
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
            }
        }
        return lines;
    }

    static int lineCount(int id, int width) {
        return wrap(getText(id), width).size();
    }

    /**
     * Draws the wrapped lines of a text from firstLine, at most maxLines of them and as many as fit
     * in the height.
     */
    static void drawTextBox(Graphics g, int id, int x, int y, int w, int h, int firstLine, int maxLines) {
        drawLines(g, wrap(getText(id), w), x, y, h, firstLine, maxLines, 0);
    }

    /**
     * Draws lines from firstLine down from y, at most maxLines of them and as many as fit in the
     * height.
     */
    static void drawLines(Graphics g, Vector lines, int x, int y, int h, int firstLine, int maxLines, int anchor) {
        // Stops after maxLines, or at the first line that would not fit whole in the height.
        for (int i = firstLine; i < lines.size() && i < firstLine + maxLines; i++) {
            int lineY = y + (i - firstLine) * lineHeight;
            if (lineY + lineHeight > y + h) {
                break;
            }
            drawString(g, (String) lines.elementAt(i), x, lineY, anchor);
        }
    }

    // Saving: record slot + 1 of store "save" holds the easy setting and StageData's progress.

    static void saveSettings() {
        saveProgress(0);
    }

    static void saveProgress(int slot) {
        // 29 bytes: the easy flag, then seven big-endian ints at 1 + 4i, mode at 1 and stunCount
        // at 25.
        byte[] data = new byte[29];
        data[0] = (byte) (easyMode ? 1 : 0);
        int[] values = {StageData.mode, StageData.events, StageData.achievements, StageData.winFlags,
                StageData.winStreak, StageData.comboCount, StageData.stunCount};
        for (int i = 0; i < values.length; i++) {
            for (int b = 0; b < 4; b++) {
                data[1 + 4 * i + b] = (byte) (values[i] >> 24 - 8 * b);
            }
        }
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            // Record ids start at 1, so slot s lives in record s + 1; empty records fill any slots
            // before it.
            while (store.getNumRecords() < slot + 1) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(slot + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            // the progress stays unsaved
        }
    }

    /**
     * The saved record of a slot, or null when there is none.
     */
    static byte[] readProgress(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            byte[] data = null;
            if (store.getNumRecords() >= slot + 1) {
                data = store.getRecord(slot + 1);
            }
            store.closeRecordStore();
            // An empty record, like the filler saveProgress adds, counts as nothing saved. A found
            // record also sets easyMode; the rest is for the caller.
            if (data != null && data.length > 0) {
                easyMode = data[0] != 0;
                return data;
            }
        } catch (Exception e) {
            // nothing saved
        }
        return null;
    }
}
