/*
 * Runs a record-driven sequence of dialogue, choices and fights as static state. advance reads
 * numbered records from the "wb" resource set and starts dialogue slides (updateSlide, drawTitle,
 * drawSlide, endTurn), a two-bar choice (update, drawPanels) or a fight. For a fight, resetAll
 * with updateIntro and drawScene animates the versus intro, and startLevel fills both sides'
 * attributes. tick then turns keys into input bits for BattleLogic.triggerAction, runs steerSide,
 * decideMove through ScriptVm and updateSide each frame, and draw paints the ring and HUD around
 * clampCamera's camera. Round ends reach onEvent, which returns to advance or other screens, and
 * nextScriptStep runs a seven-step tutorial.
 */
import javax.microedition.lcdui.Graphics;

final class BattleState {
    /**
     * restart zeroes this count, and onEvent increments it for a side 0 result outside the
     * tutorial while a run is active.
     */
    public static byte storyMatch;
    /**
     * True while a record run is in progress. restart and retry set it, and it clears when the run
     * ends, when updateSlide abandons the run, or when onEvent handles a side 1 result.
     */
    static boolean active;
    /**
     * Set by advance whenever a record past index 0 loads; retry clears it again after its own
     * advance.
     */
    static boolean moving;
    /**
     * Set when record 28 is requested and cleared on record 22, tested before character remapping;
     * while set, a request for record 35 loads record 44.
     */
    static boolean sideSwapped;
    /**
     * Set, with active cleared, when advance reaches a type 3 record that ends the run.
     */
    static boolean finished;
    /**
     * Set alongside finished only when the run ends with level / 15 equal to 2, that is for levels
     * 30 to 44.
     */
    static boolean raceOver;
    /**
     * Index of the loaded record: -1 while advance scans from the start, and 89 after a type 3
     * record has ended the run.
     */
    public static int recordIndex;
    /**
     * Type of the last record read by advance (0 to 3). tick also tests it, so the fire key can
     * end a dialogue turn during an active run.
     */
    private static int recordType;
    /**
     * Record that advance loads next; -1 means record 0. After a load it holds the loaded record's
     * own next index, and a choice overwrites it with a branch target.
     */
    private static int nextRecord;
    /**
     * Zeroed while advance scans; after a load it holds GameCanvas.readOffset, the byte position
     * just past the loaded record.
     */
    static int frameCounter;
    /**
     * Current dialogue step of the loaded record, from 0 to recordValues[8] - 1; recordValues[9 +
     * 2 * stepIndex] is its text.
     */
    static int stepIndex;
    /**
     * Flips between 0 and 1 each time the panel slides out to a new step, so successive speakers
     * enter from opposite sides. A same-character step keeps it.
     */
    private static int stepToggle;
    /**
     * Slide position of the dialogue panel: 0 at rest, negative while off-screen, down to -115 in
     * landscape or -300 in portrait.
     */
    private static int offset;
    /**
     * Added to offset each frame by updateSlide. Positive slides in, negative slides out, and 0
     * means the panel is at rest and its text is drawn.
     */
    private static int velocity;
    /**
     * Fields of the loaded record plus state: slot 2 is 0 during slides and 1 once the choice bars
     * open. The layout is described above the read loop in advance.
     */
    private static int[] recordValues = new int[29];
    /**
     * Portrait images for drawSlide: panels[0] is drawn first and panels[character + 1] over it,
     * so the array needs one more entry than the highest character value.
     */
    public static ImageSheet[] panels;
    /**
     * Which choice bar is highlighted. resetState selects the upper one, update moves the
     * highlight, and drawPanels draws the selected bar wider.
     */
    private static boolean upperSelected;
    private static boolean lowerSelected;
    /**
     * True while the fire mask is held during slides, so drawSlide paints the pressed icon frame
     * 49 instead of 48.
     */
    public static boolean fireHeld;
    /**
     * Intro offsets in 24.8 fixed point, which drawScene shifts right by 8. resetAll puts them
     * off-screen and updateIntro slides them in and out; 0x2000 is 32 pixels per frame.
     */
    private static int introBandSlide;
    private static int introUnitSlide;
    private static int introPlatformSlide;
    private static int introBackSlide;
    private static int introNameSlide;
    /**
     * Images for the versus intro: drawScene tiles sheets 0, 1 and 2 upward beside each unit and
     * draws sheets 3 and 4 once near the screen centre.
     */
    public static ImageSheet[] introSheets;
    /**
     * Colours of the two energy bars in drawHud, reset each frame and brightened for the frame in
     * which the bar's value changes.
     */
    private static int leftBarColor;
    private static int rightBarColor;
    /**
     * Energy values drawHud last saw for each side; a difference from the current attribute 42
     * brightens that bar. resetAll seeds them at fight start.
     */
    private static int leftLastValue;
    private static int rightLastValue;
    /**
     * Marker drawn at the dual mode target. Its animator runs only in dual mode, and draw moves
     * its sprite onto a unit whose attribute 65 is set.
     */
    static SpriteObject cursor;
    /**
     * Side whose scripted sequence steerSide is running, or -1 for none. While it is set, free
     * movement and the enemy AI are skipped.
     */
    static int activeSide;
    /**
     * Score that onEvent computes for a typed character (playerId 10 or more), between 0 and 2.
     */
    static int comboScore;
    /**
     * Action launched in phase 3 of the current sequence, taken from moveSetTable; -1 for
     * sequences built without one.
     */
    static int specialMove;
    /**
     * Sequence step that steerSide works on; updateSide also sets it to -1 when a carry ends after
     * the sequence has.
     */
    static int phase;
    /**
     * Position in path: -1 before the first entry, and steerSide treats pathIndex >= pathLength as
     * the end of the path.
     */
    static int pathIndex;
    static int pathLength;
    /**
     * Up to four sequence entries copied from moveSetTable, or one entry set directly for short
     * sequences.
     */
    static int[] path;
    /**
     * True during the countdown before a fight; tick then skips all unit updates, and drawHud
     * shows the countdown strip.
     */
    static boolean intro;
    /**
     * Milliseconds left in a pause of the player's free movement and of the enemy AI; tick counts
     * it down each frame while it is positive.
     */
    static int penaltyTimer;
    /**
     * Frame count for the intro strip in drawHud; tick advances it in introPhase 0 and 2.
     */
    private static int introEffectTick;
    /**
     * 0 while the strip grows, 1 while the countdown plays, and 2 once it has ended and the strip
     * finishes before the intro closes.
     */
    private static int introPhase;
    /**
     * Stage number from startLevel. level / 15 selects the growth tier, and startLevel derives the
     * enemy scaling from it.
     */
    static int level;
    /**
     * Direction of the last tap (0 to 3) for dash detection; a rope bounce sets it to -1, so the
     * next tap cannot complete a dash.
     */
    static int lastDirection;
    /**
     * Time of a first direction tap, or -1; a second tap in the same direction within 500 ms makes
     * a dash.
     */
    private static int directionTapTime;
    /**
     * Time of a first context key tap against a stunned enemy (state 5), or -1; tick decides
     * between a single and a double tap from it.
     */
    static int comboTapTime;
    /**
     * -1 when no shake runs. startShake sets 0, and tick returns it to -1 once shakeRange reaches
     * 0.
     */
    private static int shaking;
    /**
     * Vertical camera shift during a shake; draw subtracts it from the camera y.
     */
    private static int shakeOffset;
    private static int shakeRange;
    private static int shakeStep;
    /**
     * Fight style from recordValues[0] of a type 1 record: 0 starts the tutorial, 2 turns on
     * dualMode, and 3 disables context action 3 and sets ScriptVm register 48 to 0.
     */
    static int chosenStyle;
    static boolean promptVisible;
    /**
     * What the context key would do this frame; tick recomputes it before reading keys.
     */
    static int contextAction;
    /**
     * Frame counter for endStage steps; it restarts at -1 after each step.
     */
    private static int endTick;
    /**
     * 0 during play. A finished round-ending action sets it to 1 and tick raises it every few
     * frames, so onEvent fires once it passes 1.
     */
    private static int endStage;
    /**
     * Screen offset of the ring centre; clampCamera moves it toward the midpoint of both units at
     * up to 20 pixels per frame on each axis.
     */
    static int cameraX;
    static int cameraY;
    /**
     * True when the previous frame belonged to a sequence. It makes the next frame's key reading
     * ignore input and hides the HUD prompt.
     */
    private static boolean wasBlocked;
    static int[] layoutValues;
    /**
     * Animation values for each unit, with slot 2 for the cursor, handed to
     * BattleLogic.applyTeamChanges; an entry is written before each such call.
     */
    static int[] unitActs;
    /**
     * Flags for each unit plus slot 2 for the cursor. animationDone only waits for units whose
     * flag is set, and tick restarts the cursor's loop when its animation ends while slot 2 is
     * set.
     */
    static boolean[] controlled;
    /**
     * Side whose sprite carries the other unit, or -1. While it is set, draw places the other unit
     * at this side's sprite and animationDone watches this side.
     */
    static int focusSide;
    /**
     * Dual mode target point in ring coordinates, set by releaseCarry and kept within ±111 in x.
     */
    private static int targetX;
    private static int targetZ;
    /**
     * True when chosenStyle is 2; it enables the cursor, context action 1 and the AI's target
     * commands.
     */
    static boolean dualMode;
    /**
     * Meter level that drawHud shows (1 to 3). tick resets it to -1 each frame, and updateSide
     * sets it during charge actions.
     */
    private static int chargeLevel;
    static AnimationPlayer crowd;
    static AnimationPlayer introCount;
    /**
     * x extents of each unit's reach, relative to its position. updateSide tests hits by
     * overlapping the attacker's span with the defender's, and tick uses the player's span for
     * context action 1.
     */
    static int playerReachMin;
    static int playerReachMax;
    static int enemyReachMin;
    static int enemyReachMax;
    static int targetReachMin;
    static int targetReachMax;
    /**
     * Current tutorial step, 0 to 6; it is -1 just before nextScriptStep starts step 0.
     */
    private static int scriptStep;
    /**
     * Player goal of the current tutorial step, or -1; nextScriptStep keeps only one of
     * scriptCommand, scriptMove and scriptAction.
     */
    static int scriptCommand;
    static int scriptMove;
    private static int scriptAction;
    static boolean inSpecial;
    /**
     * Tutorial steps, four values each (text, move, action, command). They are read once from
     * resource record 1 and dropped when the tutorial ends.
     */
    private static int[] script;
    // A move set whose sequence follows the one that ends, while chaining is on.
    static boolean chainEnabled;
    /**
     * Move set for startChainedMove to start, or -1 when none is pending.
     */
    static int chainedMove = -1;

    /**
     * Puts the choice bars back at slide step 0 and choice state 0 (sliding in), with the upper
     * bar highlighted. Runs at each run start and when endTurn opens the choice.
     */
    static void resetState() {
        StageData.slideStep = 0;
        StageData.choiceState = 0;
        upperSelected = true;
        lowerSelected = false;
    }

    /**
     * Runs the choice screen. State 0 slides the bars in over two frames, state 1 reads keys, and
     * state 2 slides them out before moving on. Example: slideStep goes 0 to 1 and then to 2 on
     * two calls; on the third call the state becomes 1 and keys are read in that same frame.
     */
    static void update() {
        if (StageData.choiceState == 0) {
            if (StageData.slideStep < 2) {
                StageData.slideStep++;
                return;
            }
            StageData.choiceState = 1;
        } else if (StageData.choiceState == 2) {
            // Sliding out mirrors the slide in. When it is done, a remaining life goes through
            // StageData.loseLife; otherwise advance loads nextRecord, which the fire release below
            // set to the chosen branch.
            if (StageData.slideStep > 0) {
                StageData.slideStep--;
                return;
            }
            if (StageData.lives > 0) {
                StageData.loseLife();
                return;
            }
            advance();
            return;
        }
        // This mask moves the highlight to the lower bar; the upper bar's mask below is only
        // tested while the lower bar is highlighted.
        if (GameCanvas.isPressed(262400L, 262400L)) {
            upperSelected = false;
            lowerSelected = true;
        }
        if (!upperSelected && GameCanvas.isPressed(131076L, 131076L)) {
            upperSelected = true;
            lowerSelected = false;
        }
        // recordValues[6] and recordValues[7] are the branch targets for the upper and lower bar.
        // Opcodes 6 and 55, and 21 and 69, are a record and its character variant from advance, so
        // both report the same events.
        if (GameCanvas.isJustReleased(16416L, 16416L)) {
            nextRecord = recordValues[upperSelected ? 6 : 7];
            // choice is 0 for the upper bar and 1 for the lower, added to each record's first
            // event number; for example, record 15 with the lower bar queues event 20.
            int choice = upperSelected ? 0 : 1;
            switch (recordIndex) {
                case 6:
                case 55:
                    StageData.queueEvent(choice + 17);
                    break;
                case 15:
                    StageData.queueEvent(choice + 19);
                    break;
                case 21:
                case 69:
                    StageData.queueEvent(choice + 21);
                    break;
                default:
                    break;
            }
            // State 2 hides the bars over the next calls, and the branch loads only after they
            // have slid out.
            StageData.choiceState = 2;
        }
    }

    /**
     * Per-frame update of dialogue slides. It moves the panel, starts the next step once the panel
     * is fully out, and handles fire and skip. Landscape example: from offset 0 at velocity -35
     * the panel reads -35, -70, -105 and -140, and at -140 the next step begins.
     */
    static void updateSlide() {
        if (recordValues[2] == 0) {
            // Sliding in stops at 0 with velocity cleared, the resting state drawSlide waits for
            // before it draws text. From -115 at +35 the offset reads -80, -45, -10 and then 0.
            if ((offset += velocity) >= 0) {
                offset = 0;
                velocity = 0;
            }
            // Past the off-screen limit the panel has left. stepIndex moves on, and either the
            // record ends or the next speaker starts from the opposite side.
            if (offset < -115 && !GameCanvas.portrait || GameCanvas.portrait && offset < -300) {
                if (++stepIndex > recordValues[8]) {
                    advance();
                } else {
                    stepToggle ^= 1;
                    setSlideStart();
                }
            }
        }
        // fireHeld is recomputed every frame, so drawSlide shows the pressed icon only while the
        // mask is down.
        fireHeld = false;
        // tickStage runs every frame, whether or not the panel moves.
        StageData.tickStage();
        if (GameCanvas.isHeld(16416L, 16416L)) {
            fireHeld = true;
        }
        // On fire release a panel sliding in is snapped to rest, a panel sliding out is snapped to
        // its off-screen limit so the next frame moves on, and a panel at rest ends the turn. With
        // recordValues[2] set, only endTurn is reached.
        if (GameCanvas.isJustReleased(16416L, 16416L)) {
            if (GameCanvas.portrait) {
                if (recordValues[2] == 0 && offset < 0 && velocity > 0) {
                    // velocity stays positive, so on the next frame the step clamps to 0 and
                    // clears it.
                    offset = 0;
                } else if (recordValues[2] == 0 && offset > -300 && velocity < 0) {
                    // On the next frame the offset goes from -300 to -360, which passes the
                    // portrait limit check and starts the next step.
                    offset = -300;
                } else {
                    endTurn();
                }
            } else if (recordValues[2] == 0 && offset < 0 && velocity > 0) {
                offset = 0;
            } else if (recordValues[2] == 0 && offset > -115 && velocity < 0) {
                offset = -115;
            } else {
                endTurn();
            }
        }
        // Releasing this mask abandons the run: panels are freed, lives are zeroed, mode 1 is set,
        // screen 50 is requested and StageData.restart is called.
        if (GameCanvas.isJustReleased(8192L, 8192L)) {
            panels = null;
            active = false;
            StageData.lives = 0;
            StageData.setMode(1);
            GameCanvas.requestScreen(50);
            StageData.restart();
        }
        // StageData.skipHeld follows the same mask every frame.
        StageData.skipHeld = GameCanvas.isHeld(8192L, 8192L);
    }

    /**
     * Moves the versus intro each frame in three stages. First the band and name plates slide in.
     * Then the units and their layers approach, drifting slowly near the centre. Finally
     * everything slides on out. Offsets are 24.8 fixed point, so 0x1c00 is 28 pixels and 0x300 is
     * 3 pixels per frame.
     */
    public static void updateIntro() {
        // Stage one: the band slides in 28 pixels and the names 32 pixels per frame, each clamped
        // at 0, its resting position.
        if (introBandSlide < 0) {
            if ((introBandSlide += 0x1c00) > 0) {
                introBandSlide = 0;
            }
            if ((introNameSlide += 0x2000) > 0) {
                introNameSlide = 0;
                return;
            }
        } else if (introNameSlide < 0 && introUnitSlide < 0) {
            if ((introNameSlide += 0x2000) > 0) {
                introNameSlide = 0;
                return;
            }
        } else {
            // bound is a quarter of the screen width (the height in portrait) in 24.8 units,
            // because screenWidth << 6 equals (screenWidth / 4) << 8.
            int bound = GameCanvas.screenWidth << 6;
            if (GameCanvas.portrait) {
                bound = GameCanvas.screenHeight << 6;
            }
            // Far off-screen, the unit, platform and backdrop layers move together at 20 pixels
            // per frame. With screenWidth 240 they start at -284 pixels and pass -60 after 12
            // frames, at -44.
            if (introUnitSlide < -bound) {
                introUnitSlide += 0x1400;
                introPlatformSlide += 0x1400;
                introBackSlide += 0x1400;
                return;
            }
            // Near the centre each layer drifts at its own rate (0x300, 0x350, 0x330), so the
            // platform and backdrop separate slightly from the unit until it passes +bound.
            if (introUnitSlide < bound) {
                introUnitSlide += 0x300;
                introPlatformSlide += 0x350;
                introBackSlide += 0x330;
                return;
            }
            // Exit: the band and layers rush on and the names slide back out. Once the band has
            // passed two screen widths, screen 60 is requested, and resetAll's screen 60 branch
            // prepares the fight.
            introBandSlide += 0x1c00;
            introUnitSlide += 0x3000;
            introPlatformSlide += 0x3000;
            introBackSlide += 0x3000;
            introNameSlide -= 0x2000;
            if (introBandSlide > GameCanvas.screenWidth << 1 << 8) {
                GameCanvas.requestScreen(60);
            }
        }
    }

    /**
     * Starts a run from record 0, because nextRecord -1 makes advance load index 0. When playerId
     * is 10 or more and a life remains, StageData.loseLife runs instead and advance is not called
     * here.
     */
    public static void restart() {
        active = true;
        frameCounter = 0;
        recordIndex = -1;
        nextRecord = -1;
        storyMatch = 0;
        StageData.clearTimers();
        StageData.paused = false;
        resetState();
        if (BattleLogic.playerId >= 10 && StageData.lives > 0) {
            StageData.loseLife();
            return;
        }
        advance();
    }

    /**
     * Reloads the current record: it becomes nextRecord, and recordIndex goes back to -1 so
     * advance scans to it again. moving is cleared after advance, overriding the value advance
     * set.
     */
    public static void retry() {
        active = true;
        frameCounter = 0;
        nextRecord = recordIndex;
        recordIndex = -1;
        advance();
        moving = false;
    }

    /**
     * Loads the record whose index is nextRecord (0 when -1), after character remapping.
     * Records vary in length, so the list is read from the start on every call.
     */
    public static void advance() {
        inSpecial = false;
        // Tested on the requested index before remapping, so a request for record 22 clears the
        // flag even for characters whose request becomes 70.
        if (nextRecord == 28) {
            sideSwapped = true;
        } else if (nextRecord == 22) {
            sideSwapped = false;
        }
        // These test the record being left, before recordIndex is reset.
        if (recordIndex != 14 && recordIndex != 63) {
            if (recordIndex == 33 || recordIndex == 79) {
                StageData.queueEvent(24);
            }
        } else {
            StageData.queueEvent(23);
        }
        // some records have character specific variants
        if (BattleLogic.playerId == 2) {
            switch (nextRecord) {
                case 3:
                    nextRecord = 52;
                    break;
                case 16:
                    nextRecord = 64;
                    break;
                case 17:
                    nextRecord = 65;
                    break;
                default:
                    break;
            }
        } else if (BattleLogic.playerId == 0 || BattleLogic.playerId == 6 || BattleLogic.playerId == 3
                || BattleLogic.playerId == 1) {
            switch (nextRecord) {
                case 21:
                    nextRecord = 69;
                    break;
                case 22:
                    nextRecord = 70;
                    break;
                case 23:
                    nextRecord = 71;
                    break;
                case 25:
                    nextRecord = 73;
                    break;
                case 30:
                    nextRecord = 76;
                    break;
                case 36:
                    nextRecord = 80;
                    break;
                case 38:
                    nextRecord = 82;
                    break;
                case 46:
                    nextRecord = 84;
                    break;
                default:
                    break;
            }
        }
        // Second remapping: further variants for sets of player ids, and record 35 becomes 44
        // while sideSwapped is set.
        switch (nextRecord) {
            case 6:
                if (BattleLogic.playerId != 8 && BattleLogic.playerId != 3 && BattleLogic.playerId != 4) {
                    break;
                }
                nextRecord = 55;
                break;
            case 8:
                if (BattleLogic.playerId != 3 && BattleLogic.playerId != 4) {
                    break;
                }
                nextRecord = 57;
                break;
            case 19:
                if (BattleLogic.playerId != 7 && BattleLogic.playerId != 0 && BattleLogic.playerId != 6
                        && BattleLogic.playerId != 5 && BattleLogic.playerId != 3 && BattleLogic.playerId != 1) {
                    break;
                }
                nextRecord = 67;
                break;
            case 24:
                if (BattleLogic.playerId == 3) {
                    nextRecord = 72;
                }
                break;
            case 31:
                if (BattleLogic.playerId == 3) {
                    nextRecord = 77;
                }
                break;
            case 32:
                if (BattleLogic.playerId != 0 && BattleLogic.playerId != 6 && BattleLogic.playerId != 3
                        && BattleLogic.playerId != 1 && BattleLogic.playerId != 5) {
                    break;
                }
                nextRecord = 78;
                break;
            case 35:
                if (sideSwapped) {
                    nextRecord = 44;
                }
                break;
            default:
                break;
        }
        int target;
        // The scan target; -1, meaning no record has been chosen yet, stands for record 0.
        if ((target = nextRecord) == -1) {
            target = 0;
        }
        // Records are read from record 2 of the wb set. The set stays open only while scanning and
        // is closed on both exits below.
        GameCanvas.openResourceSet("wb", GameCanvas.resourceOffsets);
        GameCanvas.recordData = GameCanvas.readRecordBytes(2);
        frameCounter = 0;
        recordIndex = -1;
        // frameCounter was just zeroed, so reading restarts at byte 0 of the record data.
        GameCanvas.readOffset = frameCounter;
        // Record layout, in 32-bit values: type first, then for types other than 3 the next record
        // index. Type 1 adds six values into recordValues[0..5], and type 2 adds one into
        // recordValues[0]. Types 0 and 2 then hold a step count, two values per step (text,
        // character) from recordValues[9] on, and a choice flag. A flag of 1 adds the prompt, two
        // labels and the two branch targets into recordValues[3..7]. recordValues has 29 slots, so
        // at most 10 steps fit.
        while (recordIndex != target) {
            recordIndex++;
            recordType = GameCanvas.readU32At(GameCanvas.recordData, GameCanvas.readOffset);
            GameCanvas.readOffset += 4;
            if (recordType != 3) {
                // Every skipped record overwrites nextRecord, so after the loop it holds the
                // target record's next index.
                nextRecord = GameCanvas.readU32At(GameCanvas.recordData, GameCanvas.readOffset);
                GameCanvas.readOffset += 4;
                if (recordType == 1) {
                    for (int i = 0; i < 6; i++) {
                        recordValues[i] = GameCanvas.readU32At(GameCanvas.recordData, GameCanvas.readOffset);
                        GameCanvas.readOffset += 4;
                    }
                    // opponentId is set even for type 1 records skipped on the way, so the last
                    // type 1 record up to the target decides it.
                    BattleLogic.opponentId = recordValues[1];
                }
                if (recordType == 2) {
                    recordValues[0] = GameCanvas.readU32At(GameCanvas.recordData, GameCanvas.readOffset);
                    GameCanvas.readOffset += 4;
                }
                if (recordType != 0 && recordType != 2) {
                    continue;
                }
                int slideCount = GameCanvas.readU32At(GameCanvas.recordData, GameCanvas.readOffset);
                GameCanvas.readOffset += 4;
                recordValues[8] = slideCount;
                int index = 9;
                for (int slide = 0; slide < slideCount; slide++) {
                    for (int j = 0; j < 2; j++) {
                        recordValues[index] = GameCanvas.readU32At(GameCanvas.recordData, GameCanvas.readOffset);
                        GameCanvas.readOffset += 4;
                        index++;
                    }
                }
                int next = GameCanvas.readU32At(GameCanvas.recordData, GameCanvas.readOffset);
                GameCanvas.readOffset += 4;
                // Slot 2 is state, not record data: it is 0 while the steps play and endTurn sets
                // it to 1 when the choice opens.
                recordValues[2] = 0;
                // recordValues[1] becomes the choice flag, and endTurn opens the choice bars when
                // it is above 0.
                recordValues[1] = next;
                if (next == 1) {
                    recordValues[3] = GameCanvas.readU32At(GameCanvas.recordData, GameCanvas.readOffset);
                    GameCanvas.readOffset += 4;
                    recordValues[4] = GameCanvas.readU32At(GameCanvas.recordData, GameCanvas.readOffset);
                    GameCanvas.readOffset += 4;
                    recordValues[5] = GameCanvas.readU32At(GameCanvas.recordData, GameCanvas.readOffset);
                    GameCanvas.readOffset += 4;
                    recordValues[6] = GameCanvas.readU32At(GameCanvas.recordData, GameCanvas.readOffset);
                    GameCanvas.readOffset += 4;
                    recordValues[7] = GameCanvas.readU32At(GameCanvas.recordData, GameCanvas.readOffset);
                    GameCanvas.readOffset += 4;
                }
                continue;
            }
            // record type 3 ends the run
            if (StageData.hasFlag(16)) {
                StageData.queueEvent(10);
                GameCanvas.requestScreen(50);
                if (BattleLogic.playerId >= 10) {
                    StageData.setMode(81);
                } else {
                    StageData.setMode(82);
                }
            } else {
                GameCanvas.requestScreen(50);
                StageData.setMode(83);
            }
            StageData.queueEvent(16);
            if (BattleLogic.playerId >= 10) {
                StageData.queueEvent(12);
            } else {
                StageData.queueEvent(13);
            }
            // Ending the run sets bit 0 of the achievements and stops the run. recordIndex 89
            // keeps the code after the loop from treating this as a loaded record.
            StageData.achievements |= 1;
            finished = true;
            active = false;
            if (level / 15 == 2) {
                raceOver = true;
            }
            recordIndex = 89;
            // Units return to the free list before the resource set is closed and screen 67 is
            // requested.
            BattleLogic.resetUnitsForFinish(BattleLogic.freeList);
            GameCanvas.recordData = null;
            GameCanvas.closeResourceSet();
            GameCanvas.requestScreen(67);
            break;
        }
        // Setup after a real record has loaded; the panel starts off-screen for the first step.
        if (recordIndex != 89) {
            if (recordIndex > 0) {
                moving = true;
            }
            stepIndex = 0;
            stepToggle = 0;
            setSlideStart();
            // frameCounter keeps the end offset of the loaded record once reading stops.
            frameCounter = GameCanvas.readOffset;
            GameCanvas.recordData = null;
            GameCanvas.closeResourceSet();
            // Type 1 is a fight. Style 0 starts the tutorial against opponent 9, or opponent 0
            // when the player is 9, because 9 + 1 reaches 10, which wraps to 0.
            if (recordType == 1) {
                promptVisible = false;
                GameCanvas.requestScreen(54);
                if ((chosenStyle = recordValues[0]) == 0) {
                    // The 28-value script (seven steps of four) is read from record 1 only when it
                    // is not already loaded; nextScriptStep clears it when the tutorial ends.
                    if (script == null) {
                        GameCanvas.openResourceSet("wb", GameCanvas.resourceOffsets);
                        GameCanvas.recordData = GameCanvas.readRecordBytes(1);
                        GameCanvas.readOffset = 0;
                        script = new int[28];
                        for (int i = 0; i < 28; i++) {
                            script[i] = GameCanvas.readU32At(GameCanvas.recordData, GameCanvas.readOffset);
                            GameCanvas.readOffset += 4;
                        }
                        GameCanvas.recordData = null;
                        GameCanvas.closeResourceSet();
                    }
                    int opponent = 9;
                    if (BattleLogic.playerId == 9) {
                        opponent++;
                    }
                    if (opponent >= 10) {
                        opponent = 0;
                    }
                    BattleLogic.opponentId = opponent;
                    inSpecial = true;
                    // scriptStep is -1, so the call below moves to step 0 and applies its move,
                    // action or command.
                    scriptStep = -1;
                    nextScriptStep();
                }
            }
            // Dialogue records show screen 75 and call endTurn. setSlideStart has just put offset
            // below 0, so endTurn returns at its offset check and this call only clears timers and
            // the pause flag.
            if (recordType == 0) {
                GameCanvas.requestScreen(75);
                endTurn();
            }
            if (recordType == 2) {
                GameCanvas.requestScreen(75);
                endTurn();
            }
            if (recordType == 1) {
                GameCanvas.requestScreen(54);
                return;
            }
            if (recordType == 2 && GameCanvas.currentScreen() != 75) {
                GameCanvas.requestScreen(70);
            }
        }
    }

    /**
     * Ignored while a slide is moving in (offset below 0). From rest it slides the panel out, but
     * two steps in a row with the same character swap the text in place without sliding. After the
     * last step, a record with a choice (recordValues[1] > 0) opens the choice bars; otherwise the
     * next record loads.
     */
    private static void endTurn() {
        // Timers and pause are cleared on every call, even when the panel is still sliding in and
        // nothing else happens.
        StageData.clearTimers();
        StageData.paused = false;
        // Slot 2 above 0 means the choice bars are open, so the call goes straight to advance with
        // the branch target that update set.
        if (recordValues[2] <= 0) {
            if (offset < 0) {
                return;
            }
            // Starts the slide-out: offset is set to exactly 0 and velocity made negative, and
            // updateSlide counts the panel out from here.
            offset = 0;
            if (GameCanvas.portrait) {
                velocity = -60;
            } else {
                velocity = -35;
            }
            // More steps remain; otherwise the record is finished.
            if (stepIndex < recordValues[8] - 1) {
                int index = 10 + (stepIndex << 1);
                // recordValues[10 + 2i] is the character of step i, so this compares the current
                // step with the next one.
                if (recordValues[index] == recordValues[index + 2]) {
                    // Same speaker: the next step shows in place with velocity 0, so drawSlide
                    // draws its text at once and stepToggle is not flipped.
                    stepIndex++;
                    velocity = 0;
                }
                return;
            }
            // A record with a choice opens the bars on screen 80 instead of loading the next
            // record; velocity 0 keeps the last panel at rest behind them.
            if (recordValues[1] > 0) {
                recordValues[2] = 1;
                resetState();
                GameCanvas.requestScreen(80);
                velocity = 0;
                return;
            }
        }
        advance();
    }

    /**
     * Places the panel fully off-screen with an inward velocity: -115 at 35 per frame in
     * landscape, -300 at 60 in portrait. Landscape rests after four frames (-80, -45, -10, 0) and
     * portrait after five (-240, -180, -120, -60, 0).
     */
    public static void setSlideStart() {
        if (GameCanvas.portrait) {
            velocity = 60;
            offset = -300;
            return;
        }
        velocity = 35;
        offset = -115;
    }

    /**
     * Draws the choice screen: backdrop, band and the current slide, which shows the prompt
     * because the choice is open, then the two bars sliding in from the right edge. The
     * highlighted bar is wider by a twentieth of the screen width.
     */
    static void drawPanels(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        short w = GameCanvas.spriteSets[4].frameWidths[4];
        short h = GameCanvas.spriteSets[4].frameHeights[4];
        // Both bars start at 70% of the screen width; with screenWidth 240 that is 168, and 180
        // for the highlighted one.
        int upperWidth = 70 * GameCanvas.screenWidth / 100;
        int lowerWidth = 70 * GameCanvas.screenWidth / 100;
        short firstFrameW = GameCanvas.spriteSets[4].frameWidths[0];
        StageData.drawBackdrop(g, 0, GameCanvas.screenWidth - (firstFrameW << 1), 4);
        StageData.drawBand(g, -(w / 5), GameCanvas.screenHeight - h, 0);
        drawSlide(g);
        // barY matches baseY in drawSlide, which keeps the text above the bars.
        int barY = GameCanvas.screenHeight - 2 * GameCanvas.spriteSets[3].frameHeights[4] - 3;
        if (upperSelected) {
            upperWidth = 70 * GameCanvas.screenWidth / 100 + GameCanvas.screenWidth / 20;
        }
        if (lowerSelected) {
            lowerWidth = 70 * GameCanvas.screenWidth / 100 + GameCanvas.screenWidth / 20;
        }
        // At slideStep 2 a bar ends at the right edge: 240 - (2 * 84 + 0) gives x 72 for a
        // 168-wide bar. At slideStep 0 it starts at the right edge, off-screen, apart from width %
        // 2.
        int upperX = GameCanvas.screenWidth - (StageData.slideStep * (upperWidth / 2) + upperWidth % 2);
        GameCanvas.selectFont();
        StageData.drawBar(g, upperX, barY, upperWidth, recordValues[4], upperSelected, 1);
        // The lower bar sits one bar height plus 2 pixels below the upper one.
        StageData.drawBar(g, GameCanvas.screenWidth - (StageData.slideStep * (lowerWidth / 2) + lowerWidth % 2),
                barY + (GameCanvas.spriteSets[3].frameHeights[4] + 2), lowerWidth, recordValues[5], lowerSelected, 1);
    }

    /**
     * Draws a dialogue slide over the same backdrop and band as drawPanels, with soft key text 309
     * instead of the choice bars.
     */
    static void drawTitle(Graphics g) {
        short h = GameCanvas.spriteSets[4].frameHeights[4];
        short w = GameCanvas.spriteSets[4].frameWidths[4];
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        short firstFrameW = GameCanvas.spriteSets[4].frameWidths[0];
        StageData.drawBackdrop(g, 0, GameCanvas.screenWidth - (firstFrameW << 1), 4);
        StageData.drawBand(g, -(w / 5), GameCanvas.screenHeight - h, 0);
        drawSlide(g);
        StageData.drawSoftKey(g, 2, 309);
    }

    /**
     * recordValues[9 + 2i] is the text and recordValues[10 + 2i] the character of step i.
     * panels[character + 1] is drawn over panels[0]. Text and name are only drawn at rest
     * (velocity 0).
     */
    private static void drawSlide(Graphics g) {
        int index = 9 + (stepIndex << 1);
        int character = recordValues[index + 1];
        int portraitWidth = panels[0].width;
        GameCanvas.selectFont();
        int textW = GameCanvas.measureText(112);
        int minW = GameCanvas.spriteSets[3].frameWidths[6] << 1;
        // plateWidth is the larger of the portrait width plus 20% and the width of text 112 plus
        // two frame-6 widths. Example: a 60-wide portrait gives 72, and text 50 wide with frames
        // of 10 gives 70, so 72 wins.
        int plateWidth = portraitWidth + (portraitWidth << 1) / 10 >= textW + minW
                ? portraitWidth + (portraitWidth << 1) / 10 : textW + minW;
        // The portrait moves with offset, while the text box below moves at twice that rate from
        // the opposite side.
        int handleX = offset;
        int boxWidth = GameCanvas.screenWidth + 10;
        int boxY = (GameCanvas.screenHeight >> 1) - 30;
        if (GameCanvas.portrait) {
            boxWidth = GameCanvas.halfWidth();
            boxY = (GameCanvas.screenHeight >> 1) - 65;
        }
        int edgeX;
        int mirrored;
        int transform;
        int frameStyle;
        int boxX;
        int innerWidth;
        // Even steps bring the portrait in from the left and the box in from the right, and odd
        // steps mirror both. In landscape with offset -115, edgeX is screenWidth + 230 - boxWidth,
        // so the box starts 230 pixels right of its resting place.
        if ((stepToggle & 1) == 0) {
            edgeX = GameCanvas.screenWidth - (handleX << 1) - boxWidth;
            mirrored = 0;
            transform = 1;
            frameStyle = 2;
            boxX = edgeX + 42;
            innerWidth = boxWidth - 42;
        } else {
            edgeX = (handleX << 1) + boxWidth;
            // Odd steps measure handleX from the right edge, so the portrait enters from the
            // right.
            handleX = GameCanvas.screenWidth - handleX;
            transform = 0;
            mirrored = 1;
            frameStyle = 1;
            boxX = edgeX - boxWidth;
            innerWidth = boxWidth - 42;
        }
        // The clip covers the box's 130-pixel band, so the wedge and panel stay inside it.
        g.setClip(0, boxY, GameCanvas.screenWidth, 130);
        if (mirrored == 0) {
            // A 42-pixel slanted wedge joins the box on the side that faces the portrait.
            fillTriangle(g, boxX, boxY, edgeX, boxY + 130, edgeX + 42, boxY + 130, 12128528);
        } else {
            fillTriangle(g, boxX + innerWidth, boxY, boxX + innerWidth, boxY + 130, boxX + innerWidth + 42,
                    boxY + 130, 12128528);
        }
        StageData.drawPanel(g, boxX, boxY, innerWidth, 130);
        if (velocity == 0) {
            // Screen 75 also shows the fire icon at the bottom edge of the box, using the pressed
            // frame while fireHeld is set.
            if (GameCanvas.currentScreen() == 75) {
                int iconX = (GameCanvas.screenWidth >> 1) - (GameCanvas.spriteSets[3].frameWidths[48] >> 1);
                int iconY = boxY + 130 - (GameCanvas.spriteSets[3].frameHeights[48] >> 1);
                if (fireHeld) {
                    GameCanvas.spriteSets[3].paintFrame(g, 49, iconX, iconY, 0);
                } else {
                    GameCanvas.spriteSets[3].paintFrame(g, 48, iconX, iconY, 0);
                }
            }
            int textId = recordValues[index];
            // During the choice (recordValues[2] > 0) the prompt in recordValues[3] replaces the
            // step text.
            if (recordValues[2] > 0) {
                textId = recordValues[3];
            }
            int wrapWidth;
            int textX;
            // Portrait mode wraps the text beside the name plate, on whichever side the portrait
            // is not.
            if (GameCanvas.portrait) {
                wrapWidth = GameCanvas.screenWidth - plateWidth - 2;
                if (stepToggle == 0) {
                    textX = plateWidth + 1;
                } else {
                    textX = 1;
                }
            } else {
                wrapWidth = innerWidth - 2;
                textX = boxX + 1;
            }
            GameCanvas.selectFont();
            // Text is centred on the box middle (boxY + 65) but not above half the icon height
            // from the box top; maxTextH leaves room for the icon, and more of it on screen 75.
            int textHeight = GameCanvas.lineCount(textId, wrapWidth) * GameCanvas.lineHeight;
            int maxTextH = 130 - (GameCanvas.spriteSets[3].frameHeights[48] >> 2);
            if (GameCanvas.currentScreen() == 75) {
                maxTextH = 130 - GameCanvas.spriteSets[3].frameHeights[48];
            }
            int textY;
            if ((textY = boxY + 65 - (textHeight >> 1)) < boxY + (GameCanvas.spriteSets[3].frameHeights[48] >> 1)) {
                textY = boxY + (GameCanvas.spriteSets[3].frameHeights[48] >> 1);
            }
            // keep the text above the choice bars
            if (GameCanvas.portrait) {
                if (recordValues[2] > 0) {
                    int baseY = GameCanvas.screenHeight - 2 * GameCanvas.spriteSets[3].frameHeights[4] - 3;
                    if (textY + maxTextH > baseY) {
                        maxTextH -= textY + maxTextH - baseY;
                    }
                }
            } else if (recordValues[2] > 0) {
                int baseY = GameCanvas.screenHeight - 2 * GameCanvas.spriteSets[3].frameHeights[4] - 3;
                if (textY + maxTextH > baseY) {
                    maxTextH -= textY + maxTextH - baseY;
                }
            }
            StageData.drawBox(g, textId, textX, textY, wrapWidth, maxTextH, true, 17);
        }
        int panelW = panels[0].width;
        int panelH = panels[0].height;
        int panelY = (GameCanvas.screenHeight >> 1) - 30 - 10;
        if (GameCanvas.portrait) {
            panelY = GameCanvas.screenHeight >> 1;
        }
        // The anchor switches between 4 and 8 depending on which half of the screen the handle is
        // in. panelX then puts the name plate's left edge at the handle in the left half, or its
        // right edge there in the right half.
        int panelAlign = handleX < GameCanvas.screenWidth >> 1 ? 4 : 8;
        int panelX = handleX < GameCanvas.screenWidth >> 1 ? handleX : handleX - plateWidth;
        panels[0].drawRegion(g, 0, 0, panelW, panelH, transform, handleX, panelY, 0x20 | panelAlign);
        panels[character + 1].drawRegion(g, 0, 0, panelW, panelH, transform, handleX, panelY, 0x20 | panelAlign);
        StageData.drawFrames(g, panelX, panelY, plateWidth, false, frameStyle);
        if (velocity == 0) {
            GameCanvas.selectFont();
            // Character names are text ids from 108 on, drawn centred on the plate.
            int nameId = character + 108;
            short frameH = GameCanvas.spriteSets[3].frameHeights[7];
            GameCanvas.drawText(g, nameId, panelX + (plateWidth - GameCanvas.measureText(nameId) >> 1),
                    panelY + (frameH - GameCanvas.lineHeight >> 1), 0);
        }
    }

    /**
     * Paints the versus intro. For each side it draws a stand, platform, unit and tiled hangings,
     * then the centre band, two name plates and two centre images. Slide offsets are the intro
     * fields shifted right by 8, and portrait mode moves along y where landscape moves along x.
     * Nothing is drawn until BattleLogic.units exists.
     */
    public static void drawScene(Graphics g) {
        int top = -(GameCanvas.screenHeight / 16);
        if (GameCanvas.portrait) {
            top = GameCanvas.screenHeight / 18;
        }
        int bandPos = (GameCanvas.screenHeight >> 1) - 35;
        if (BattleLogic.units == null) {
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int nameSlide = 0;
        int backSlide = 0;
        int platformSlide = 0;
        int bandSlideX = 0;
        int nameSlideY = 0;
        int ropeSlideY = 0;
        int pillarSlideY = 0;
        int unitSlideY = 0;
        int bandSlideY = 0;
        // The band and names slide along y in portrait and along x in landscape.
        if (GameCanvas.portrait) {
            bandSlideY = introBandSlide >> 8;
            nameSlideY = introNameSlide >> 8;
        } else {
            bandSlideX = introBandSlide >> 8;
            nameSlide = introNameSlide >> 8;
        }
        int unitSlideX;
        if (GameCanvas.portrait) {
            bandPos = (GameCanvas.screenWidth >> 1) - 35;
            unitSlideY = introUnitSlide >> 8;
            pillarSlideY = introUnitSlide >> 8;
            ropeSlideY = introUnitSlide >> 8;
            unitSlideX = -(GameCanvas.screenWidth / 14);
        } else {
            unitSlideX = introUnitSlide >> 8;
            platformSlide = introPlatformSlide >> 8;
            backSlide = introBackSlide >> 8;
        }
        // The loop body is written for side 0. The block at its end negates the slide values, so
        // side 1 comes in from the opposite direction.
        for (int side = 0; side < 2; side++) {
            int frame = GameCanvas.spriteSets[12].getPartFrame(BattleLogic.units[side].sequenceId, 0);
            short bodyHeight = GameCanvas.spriteSets[12].frameHeights[frame];
            int totalHeight = bodyHeight + GameCanvas.spriteSets[5].frameHeights[0];
            short pedestalHeight = GameCanvas.spriteSets[11].frameHeights[2];
            int rowY = top + bandPos;
            int pedestalY;
            int pedestalX;
            if (GameCanvas.portrait) {
                int columnX = GameCanvas.screenWidth >> 2;
                if (side > 0) {
                    columnX *= 3;
                }
                // Portrait stands sit at a quarter and at three quarters of the width, and the
                // unit's height centres the whole group vertically.
                pedestalY = unitSlideY + (GameCanvas.screenHeight >> 1) + (totalHeight >> 1) - pedestalHeight;
                if (side == 1) {
                    // The negation applies on the side 1 pass, so side 1 is shifted by screenWidth
                    // / 14 the other way.
                    unitSlideX = -unitSlideX;
                }
                pedestalX = columnX + unitSlideX;
            } else {
                pedestalX = unitSlideX + (GameCanvas.screenWidth >> 1);
                pedestalY = rowY;
            }
            GameCanvas.spriteSets[11].paintFrame(g, 1, pedestalX, pedestalY, 0);
            GameCanvas.spriteSets[11].paintFrame(g, 0, pedestalX, pedestalY, 0);
            int baseWidth = GameCanvas.spriteSets[5].getFrameWidth(0);
            int postWidth = GameCanvas.spriteSets[11].getFrameWidth(4);
            int ropeWidth = introSheets[0].getWidth();
            int clipWidth = GameCanvas.spriteSets[11].getFrameWidth(2);
            int clipHeight = GameCanvas.spriteSets[11].getFrameHeight(2);
            int floorY;
            int floorX;
            int clipX;
            if (GameCanvas.portrait) {
                floorY = unitSlideY + (GameCanvas.screenHeight >> 1) + (totalHeight >> 1);
                floorX = unitSlideX + (GameCanvas.screenWidth >> 1) * side;
                if (side == 0) {
                    clipX = 0;
                } else {
                    clipX = GameCanvas.screenWidth / 2 + 35;
                }
            } else {
                floorX = unitSlideX + (GameCanvas.screenWidth >> 1);
                floorY = rowY;
                clipX = floorX;
                // The landscape clip width depends on backSlide, so frames 2 and 3 are cut off at
                // a point that moves with the backdrop layer.
                clipWidth = floorX - baseWidth / 2
                        - (backSlide + GameCanvas.screenWidth / 2 - (baseWidth * 3 / 2 + postWidth + (ropeWidth << 1)))
                        + 5;
                g.setClip(floorX - clipWidth, floorY - clipHeight, clipWidth, clipHeight);
                GameCanvas.spriteSets[11].paintFrame(g, 2, floorX, floorY, 0);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            g.setClip(clipX, floorY - clipHeight, clipWidth, clipHeight);
            GameCanvas.spriteSets[11].paintFrame(g, 3, floorX, floorY, 0);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int platformWidth = GameCanvas.spriteSets[5].getFrameWidth(0);
            int platformHeight = GameCanvas.spriteSets[5].getFrameHeight(0);
            int unitX;
            int unitY;
            if (GameCanvas.portrait) {
                unitX = floorX + (GameCanvas.screenWidth >> 2);
                rowY = (GameCanvas.screenHeight >> 1) + (totalHeight >> 1);
                unitY = pillarSlideY + rowY - platformHeight + 1;
            } else {
                unitX = platformSlide + (GameCanvas.screenWidth >> 1);
                unitY = rowY - (platformHeight >> 1) - 1;
            }
            GameCanvas.spriteSets[5].paintFrame(g, 0, unitX - (platformWidth >> 1), unitY + platformHeight, 0);
            // The unit stands on the platform 6 pixels below unitY (-24 + 30).
            BattleLogic.units[side].setPosition(unitX, unitY - 24 + 30);
            BattleLogic.units[side].draw(g, side == 0 ? 0 : 2);
            int ropeTop;
            // ropeTop is the top of the stand and ropeMid is its middle; the two tiled columns
            // start from these points.
            int ropeMid = (ropeTop = rowY - pedestalHeight) + (pedestalHeight >> 1);
            int postBase = GameCanvas.spriteSets[5].getFrameWidth(0);
            int postOffset;
            if (GameCanvas.portrait) {
                postOffset = (postBase >> 1) - GameCanvas.screenWidth / 42;
                unitY = ropeTop + ropeSlideY;
            } else {
                postOffset = postBase * 3 >> 2;
                unitX = (GameCanvas.screenWidth >> 1) + backSlide;
            }
            GameCanvas.spriteSets[11].paintFrame(g, 4, unitX - postOffset, unitY, 0);
            GameCanvas.spriteSets[11].paintFrame(g, 5, unitX + postOffset, unitY, 0);
            int ropeOffset = postOffset + GameCanvas.spriteSets[11].getFrameWidth(4);
            if (!GameCanvas.portrait) {
                unitX = (GameCanvas.screenWidth >> 1) + backSlide;
            }
            int chainWidth = introSheets[1].getWidth();
            int chainHeight = introSheets[1].getHeight();
            int chainTransform = 0;
            if (GameCanvas.portrait) {
                ropeTop += unitSlideY;
                ropeMid += unitSlideY;
                // In portrait the tiling stops at ropeTop minus the screen height, but never below
                // 0.
                top = ropeTop - GameCanvas.screenHeight >= 0 ? ropeTop - GameCanvas.screenHeight : 0;
            }
            // Sheet 1 is tiled upward from ropeTop in mirrored pairs on either side of unitX,
            // alternating transform 0 and 2 on each tile.
            for (; ropeTop > top; ropeTop -= chainHeight) {
                introSheets[1].drawRegion(g, 0, 0, chainWidth, chainHeight, chainTransform, unitX + ropeOffset, ropeTop, 36);
                introSheets[1].drawRegion(g, 0, 0, chainWidth, chainHeight, chainTransform, unitX - ropeOffset, ropeTop, 40);
                chainTransform = chainTransform == 2 ? 0 : 2;
            }
            int linkY = ropeMid;
            int linkWidth = introSheets[0].getWidth();
            int linkHeight = introSheets[0].getHeight();
            int linkTransform = 0;
            int linkOffset = ropeOffset + (linkWidth << 1);
            // Sheet 0 is tiled the same way from ropeMid, further out, and sheet 2 is drawn at
            // each joint with the next tile's transform.
            while (linkY > top) {
                introSheets[0].drawRegion(g, 0, 0, linkWidth, linkHeight, linkTransform, unitX + linkOffset, linkY, 36);
                introSheets[0].drawRegion(g, 0, 0, linkWidth, linkHeight, linkTransform, unitX - linkOffset, linkY, 40);
                linkTransform = linkTransform == 2 ? 0 : 2;
                linkY -= linkHeight;
                int capWidth = introSheets[2].getWidth();
                int capHeight = introSheets[2].getHeight();
                introSheets[2].drawRegion(g, 0, 0, capWidth, capHeight, linkTransform, unitX + linkOffset, linkY, 10);
                introSheets[2].drawRegion(g, 0, 0, capWidth, capHeight, linkTransform, unitX - linkOffset, linkY, 6);
            }
            // the second side slides in from the opposite direction
            if (GameCanvas.portrait) {
                // Resets the tiling limit for side 1's pass.
                top = GameCanvas.screenWidth - bandPos;
                unitSlideY = -introUnitSlide >> 8;
                pillarSlideY = -introUnitSlide >> 8;
                ropeSlideY = -introUnitSlide >> 8;
            } else {
                top = GameCanvas.screenHeight - bandPos;
                unitSlideX = -introUnitSlide >> 8;
                platformSlide = -introPlatformSlide >> 8;
                backSlide = -introBackSlide >> 8;
            }
        }
        if (GameCanvas.portrait) {
            // The band is drawn after both sides, so it covers them.
            StageData.fillPanel(g, bandPos, bandSlideY, 70, GameCanvas.screenHeight);
            nameSlide = introNameSlide >> 8;
        } else {
            StageData.fillPanel(g, bandSlideX, bandPos, GameCanvas.screenWidth, 70);
        }
        int plateY = bandPos - 5;
        // The upper plate follows nameSlide and the lower one -nameSlide at the mirrored height,
        // so the two enter from opposite sides.
        int plateX = nameSlide + (GameCanvas.screenWidth >> 1);
        if (GameCanvas.portrait) {
            plateX = nameSlide + GameCanvas.screenWidth / 5;
            plateY = GameCanvas.spriteSets[3].getFrameHeight(32);
        }
        int plateWidth = (GameCanvas.screenWidth << 1) / 3;
        int plateHeight = GameCanvas.spriteSets[3].getFrameHeight(17);
        StageData.drawNamePlate(g, plateX - plateWidth / 2, plateY - plateHeight / 2, plateWidth, false, true);
        // Names appear only once the plates have stopped (introNameSlide == 0). Ids of 10 and
        // above use typed names instead of table entries.
        if (introNameSlide == 0) {
            GameCanvas.selectFont();
            // Typed characters (id 10 or more) draw their stored name as character codes, centred
            // the same way as table names.
            if (BattleLogic.playerId >= 10) {
                short[] nameCodes = GameCanvas.encodeText(BattleLogic.playerName);
                int textX = plateWidth - GameCanvas.measureString(BattleLogic.playerName) >> 1;
                int textY = GameCanvas.spriteSets[3].getFrameHeight(19) - GameCanvas.lineHeight >> 1;
                GameCanvas.drawCharCodes(g, nameCodes, plateX - plateWidth / 2 + textX,
                        plateY - plateHeight / 2 + textY, 0);
            } else {
                int nameId = StageData.unitNames[BattleLogic.playerId];
                int textX = plateWidth - GameCanvas.measureText(nameId) >> 1;
                int textY = GameCanvas.spriteSets[3].getFrameHeight(19) - GameCanvas.lineHeight >> 1;
                GameCanvas.drawText(g, nameId, plateX - plateWidth / 2 + textX,
                        plateY - plateHeight / 2 + textY, 0);
            }
        }
        int lowerPlateY = GameCanvas.screenHeight - plateY;
        int lowerPlateX = -nameSlide + (GameCanvas.screenWidth >> 1);
        if (GameCanvas.portrait) {
            lowerPlateX = -nameSlide + GameCanvas.screenWidth - GameCanvas.screenWidth / 5;
        }
        StageData.drawNamePlate(g, lowerPlateX - plateWidth / 2, lowerPlateY - plateHeight / 2, plateWidth, false,
                false);
        if (introNameSlide == 0) {
            GameCanvas.selectFont();
            if (BattleLogic.opponentId >= 10) {
                short[] nameCodes = GameCanvas.encodeText(BattleLogic.opponentName);
                int textX = plateWidth - GameCanvas.measureString(BattleLogic.opponentName) >> 1;
                int textY = GameCanvas.spriteSets[3].getFrameHeight(19) - GameCanvas.lineHeight >> 1;
                GameCanvas.drawCharCodes(g, nameCodes, lowerPlateX - plateWidth / 2 + textX,
                        lowerPlateY - plateHeight / 2 + textY, 0);
            } else {
                int nameId = StageData.unitNames[BattleLogic.opponentId];
                int textX = plateWidth - GameCanvas.measureText(nameId) >> 1;
                int textY = GameCanvas.spriteSets[3].getFrameHeight(19) - GameCanvas.lineHeight >> 1;
                GameCanvas.drawText(g, nameId, lowerPlateX - plateWidth / 2 + textX,
                        lowerPlateY - plateHeight / 2 + textY, 0);
            }
        }
        // Sheets 3 and 4 sit on either side of the centre, about 6 pixels out, and slide with the
        // name plates in opposite directions.
        int leftWidth = introSheets[3].getWidth();
        int leftHeight = introSheets[3].getHeight();
        int leftX = nameSlide + (GameCanvas.screenWidth >> 1) + 6;
        int leftY = (GameCanvas.screenHeight >> 1) - (leftHeight << 1) / 3;
        if (GameCanvas.portrait) {
            leftY = nameSlideY + (GameCanvas.screenHeight >> 1) - (leftHeight << 1) / 3;
            leftX = (GameCanvas.screenWidth >> 1) + 6;
        }
        introSheets[3].drawRegion(g, 0, 0, leftWidth, leftHeight, 0, leftX - 1, leftY, 24);
        int rightWidth = introSheets[4].getWidth();
        int rightHeight = introSheets[4].getHeight();
        int rightX = -nameSlide + (GameCanvas.screenWidth >> 1) - 6;
        int rightY = (GameCanvas.screenHeight >> 1) - rightHeight / 3;
        if (GameCanvas.portrait) {
            rightX = (GameCanvas.screenWidth >> 1) - 6;
            rightY = -nameSlideY + (GameCanvas.screenHeight >> 1) - rightHeight / 3;
        }
        introSheets[4].drawRegion(g, 0, 0, rightWidth, rightHeight, 0, rightX, rightY, 20);
    }

    /**
     * Construction sets the static fight state: both bar colours, a four-entry path, no shake, and
     * unit arrays of three entries (two units plus the cursor).
     */
    public BattleState() {
        leftBarColor = -3407872;
        rightBarColor = -3407872;
        path = new int[4];
        shaking = -1;
        shakeOffset = 0;
        wasBlocked = false;
        unitActs = new int[3];
        controlled = new boolean[3];
        layoutValues = new int[] {24, 32, 34, 30, 48, 24, 57, 20};
    }

    /**
     * Stops any shake and clears the prompt, then resetAll prepares the current screen.
     */
    public static void reset() {
        shaking = -1;
        promptVisible = false;
        resetAll();
    }

    /**
     * Per-frame fight update. After timers and the menu it plays the intro countdown and lets fire
     * advance a waiting tutorial step. It then works out the context action, turns keys into input
     * bits for side 0, runs steerSide or free movement, the enemy AI and both updateSide calls,
     * and finally the end stage, shake, camera and pause key.
     */
    public final void tick() {
        GameCanvas.tickTimer();
        if (GameCanvas.menuOpen && GameCanvas.handleMenuInput()) {
            return;
        }
        // introPhase 0 holds the first 4 frames. introPhase 2 holds until tick 8, and then the
        // intro ends. Meanwhile the strip in drawHud grows with introEffectTick.
        if (introPhase == 0) {
            if (introEffectTick < 4) {
                introEffectTick++;
                return;
            }
            introPhase = 1;
        }
        if (introPhase == 2) {
            if (introEffectTick < 8) {
                introEffectTick++;
                return;
            }
            intro = false;
        }
        // The intro's count plays sequences 0, 1, 2 and 3 in turn. When the last one ends,
        // introPhase goes to 2.
        if (intro) {
            introCount.advance();
            // A new sequence starts when the current one has ended or its frame counter is 0, and
            // music stops before each of sequences 1 to 3.
            if (introCount.frameCounter == 0 || introCount.ended) {
                if (introCount.sequence == 0) {
                    GameCanvas.stopMusic();
                    introCount.playSequence((short) 1, true);
                } else if (introCount.sequence == 1) {
                    GameCanvas.stopMusic();
                    introCount.playSequence((short) 2, true);
                } else {
                    if (introCount.sequence != 2) {
                        introPhase = 2;
                        return;
                    }
                    GameCanvas.stopMusic();
                    introCount.playSequence((short) 3, true);
                }
            }
        }
        // Fire is used up here when the tutorial waits on a text-only step (all three goals -1),
        // or when the run is active and its last record is a dialogue type; otherwise the press
        // reaches the key reading below.
        if (GameCanvas.isPressed(16416L, 16416L)) {
            boolean handled = false;
            if (inSpecial && scriptCommand == -1 && scriptMove == -1 && scriptAction == -1) {
                nextScriptStep();
                handled = true;
            }
            if (!handled && active && (recordType == 2 || recordType == 0)) {
                endTurn();
                handled = true;
            }
            if (handled) {
                return;
            }
        }
        // work out which context action the fire key would trigger
        contextAction = -1;
        if (!inSpecial) {
            int action;
            // contextAction codes: -1 is none. 0 is a free special (action 86) or a climb near the
            // edge. 1 is reaching the cursor target in dual mode. 2 is a full special bar (999)
            // against an opponent in state 0 or walking. 3 is an opponent in state 5. The 0x100
            // branch below reads these codes.
            if ((action = BattleLogic.getAttr(0, 0)) == 86) {
                contextAction = 0;
            } else if (BattleLogic.isStance(action) || action == 89) {
                int x = BattleLogic.getPosX(0);
                int z = BattleLogic.getPosZ(0);
                int enemyAction;
                int enemyState;
                // A climb is offered when the enemy state is neither 7 nor 4, the player is within
                // 10 of the floor in y, and the player is on the edge.
                if ((enemyState = BattleLogic.getUnitStat(enemyAction = BattleLogic.getAttr(1, 0), 2)) != 7
                        && enemyState != 4
                        && (BattleLogic.getPosY(0) > 0 ? BattleLogic.getPosY(0) : -BattleLogic.getPosY(0)) < 10
                        && BattleLogic.isOnEdge(x, z)) {
                    boolean canClimb = true;
                    // An enemy in action 88 on the same side of the centre blocks the climb: x 100
                    // with the enemy at 80 gives a product of 8000, which is above 0.
                    if (enemyAction == 88 && BattleLogic.getPosX(1) * x > 0) {
                        canClimb = false;
                    }
                    if (canClimb) {
                        contextAction = 0;
                    }
                }
                if (contextAction == -1) {
                    if (enemyState != 0 && enemyAction != 89 && enemyAction != 95
                            || BattleLogic.getAttr(0, 45) < 999) {
                        // Dual mode target: neither side is carrying (attribute 65), z is within 7
                        // of the target, and the player's reach span at x overlaps the target's.
                        // Example: x 20 with reach 10 to 40 gives 30..60, and a target at 50 with
                        // span -10 to 10 gives 40..60, so they overlap.
                        if (dualMode && enemyAction != 88 && BattleLogic.getAttr(0, 65) == 0
                                && BattleLogic.getAttr(1, 65) == 0
                                && (z - targetZ > 0 ? z - targetZ : -(z - targetZ)) < 7) {
                            int reachMin = playerReachMin + x;
                            int reachMax = playerReachMax + x;
                            if (reachMin <= targetX + targetReachMax && reachMax >= targetX + targetReachMin) {
                                contextAction = 1;
                            }
                        } else if (contextAction == -1 && enemyState == 5 && chosenStyle != 3) {
                            contextAction = 3;
                        }
                    } else {
                        // Reached when the special bar is full (999) and the enemy is in state 0
                        // or walking (89 or 95).
                        contextAction = 2;
                    }
                }
            }
        }
        chargeLevel = -1;
        if (penaltyTimer > 0) {
            // Adds lastFrameTime() - currentTime(), the same countdown step the updateSide
            // cooldowns use. If the two differ by 50, 300 becomes 250, and the timer may end below
            // 0.
            penaltyTimer += GameCanvas.lastFrameTime() - GameCanvas.currentTime();
        }
        if (!intro) {
            updateUnit(0);
            updateUnit(1);
            if (dualMode) {
                cursor.animator.tick();
            }
            // Once the cursor's animation ends while slot 2 is controlled, the cursor is switched
            // to value 6 and set looping.
            if (controlled[2] && cursor.animator.ended) {
                unitActs[2] = 6;
                BattleLogic.applyTeamChanges(unitActs);
                cursor.setLooping(true);
            }
            // While the enemy runs a sequence, pending taps are forgotten, so they cannot combine
            // with later ones.
            if (activeSide == 1) {
                comboTapTime = -1;
                directionTapTime = -1;
            }
            int playerAction = BattleLogic.getAttr(0, 0);
            // Input bits for triggerAction: 1 is nothing, 32 fire, 256 the context key, 128 a
            // context double tap, 2, 4, 8 and 16 directions while in action 0, and 512 a dash.
            int input = 1;
            int keys;
            readKeys: {
                // Keys are read only when the previous frame was not in a sequence and side 0 has
                // neither a stun (39) nor a recovery (40) running.
                if (!wasBlocked && BattleLogic.getAttr(0, 40) < 0 && BattleLogic.getAttr(0, 39) < 0) {
                    // Fire counts outside the tutorial, or inside it when the current command is
                    // 4.
                    if (GameCanvas.isPressed(16416L, 16416L) && (!inSpecial || scriptCommand == 4)) {
                        input = 32;
                    }
                    int enemyState;
                    if ((enemyState = BattleLogic.getUnitStat(BattleLogic.getAttr(1, 0), 2)) != 5) {
                        comboTapTime = -1;
                    }
                    // A single context tap against a stunned enemy waits up to 500 ms for a second
                    // tap. If none comes, it becomes 256 and replaces any other input. Example: a
                    // tap at 1000 with no second tap gives keys 256 on the first frame after 1500.
                    if (comboTapTime != -1 && GameCanvas.currentTime() - comboTapTime > 500) {
                        comboTapTime = -1;
                        keys = 256;
                    } else {
                        if (GameCanvas.isPressed(8200L, 8200L)) {
                            // In the tutorial the context key is ignored unless the command is 0
                            // or 68.
                            if (inSpecial && scriptCommand != 0 && scriptCommand != 68) {
                                keys = 1;
                                break readKeys;
                            }
                            // A first tap against a stunned enemy starts the double-tap timer;
                            // against any other enemy it sends 256 at once. A second tap within
                            // the window sends 128.
                            if (comboTapTime == -1) {
                                if (enemyState == 5) {
                                    comboTapTime = GameCanvas.currentTime();
                                } else {
                                    input = 256;
                                }
                            } else {
                                input = 128;
                                comboTapTime = -1;
                            }
                        }
                        // A direction tap older than 500 ms no longer counts toward a dash.
                        if (directionTapTime != -1 && GameCanvas.currentTime() - directionTapTime > 500) {
                            directionTapTime = -1;
                        }
                        // In action 0 the four direction masks send their own bits (2, 4, 16, 8)
                        // instead of going through dash detection.
                        if (BattleLogic.getAttr(0, 0) == 0) {
                            if (GameCanvas.isPressed(131076L, 131076L)) {
                                input = 2;
                            } else if (GameCanvas.isPressed(65600L, 65600L)) {
                                input = 4;
                            } else if (GameCanvas.isPressed(262400L, 262400L)) {
                                input = 16;
                            } else if (GameCanvas.isPressed(32784L, 32784L)) {
                                input = 8;
                            }
                        } else if (GameCanvas.isPressed(131076L, 131076L) || GameCanvas.isPressed(262400L, 262400L)
                                || GameCanvas.isPressed(32784L, 32784L) || GameCanvas.isPressed(65600L, 65600L)) {
                            // Direction codes are 3, 0 and 1 for the masks tested below, and 2 for
                            // the remaining one.
                            int direction = 2;
                            if (GameCanvas.isPressed(262400L, 262400L)) {
                                direction = 3;
                            } else if (GameCanvas.isPressed(32784L, 32784L)) {
                                direction = 0;
                            } else if (GameCanvas.isPressed(65600L, 65600L)) {
                                direction = 1;
                            }
                            // a quick second tap in the same direction is a dash
                            if (directionTapTime != -1 && lastDirection == direction) {
                                // A dash needs the same direction twice within 500 ms and is not
                                // allowed in the tutorial. A tap in a different direction restarts
                                // the timer with that direction, and a late matching tap just
                                // clears it.
                                if (!inSpecial && GameCanvas.currentTime() - directionTapTime < 500) {
                                    input = 512;
                                }
                                directionTapTime = -1;
                            } else {
                                directionTapTime = GameCanvas.currentTime();
                                lastDirection = direction;
                            }
                        }
                        keys = input;
                    }
                } else {
                    keys = input;
                }
            }
            int flags = keys;
            // 0x100 is the context action. contextAction decides what it does, and flags becomes 1
            // or -1 once it is spent.
            if ((keys & 0x100) != 0) {
                // A full special bar (context action 2) from a stance sends the enemy into action
                // 3 and claims the sequence for the player.
                if (BattleLogic.isStance(playerAction) && contextAction == 2) {
                    BattleLogic.resolveAction(1, 3);
                    claimSide(0);
                    flags = 1;
                }
                // In action 3 the climb (context 0) starts action 84 and gives up any sequence the
                // player owned. Context 1 picks up the target when the enemy is not carrying,
                // setting attribute 65 and zeroing the hit count in 66.
                if (playerAction == 3) {
                    if (contextAction == 0) {
                        if (activeSide == 0) {
                            activeSide = -1;
                        }
                        BattleLogic.resolveAction(0, 84);
                        flags = -1;
                    }
                    if (contextAction == 1 && BattleLogic.getAttr(1, 65) == 0) {
                        BattleLogic.setAttr(0, 65, 1);
                        BattleLogic.resolveAction(0, 3);
                        BattleLogic.setAttr(0, 66, 0);
                        flags = -1;
                    }
                }
            }
            // Called every frame, even with flags 1; -1 marks the input as already used.
            BattleLogic.triggerAction(0, flags);
            boolean updatePlayer = true;
            // steerSide may end the sequence and set activeSide to -1, which lets free movement
            // run in the same frame.
            if (activeSide != -1) {
                steerSide(activeSide);
            }
            if (activeSide == -1) {
                int action = BattleLogic.getAttr(0, 0);
                int actionFlags;
                // Free control needs an action without the 0x6000 flags, no stun or recovery
                // running, and the penalty ended.
                if (((actionFlags = BattleLogic.getUnitStat(action, 17)) & 0x6000) == 0
                        && BattleLogic.getAttr(0, 40) < 0 && BattleLogic.getAttr(0, 39) < 0 && penaltyTimer <= 0) {
                    // With no key held and an attack possible, the player stops in action 3.
                    if (!GameCanvas.hasHeldKey() && BattleLogic.canAttackAny()) {
                        BattleLogic.resolveAction(0, 3);
                        updatePlayer = false;
                    } else if (BattleLogic.isStance(action)) {
                        // From a stance a direction tap starts walking (89), except while a type 0
                        // dialogue record is current in an active run.
                        if ((!active || recordType != 0)
                                && (GameCanvas.isTapped(32784L, 32784L) || GameCanvas.isTapped(65600L, 65600L)
                                        || GameCanvas.isTapped(131076L, 131076L)
                                        || GameCanvas.isTapped(262400L, 262400L))) {
                            BattleLogic.resolveAction(0, 89);
                            updatePlayer = false;
                        }
                    } else if ((actionFlags & 8) != 0) {
                        // While walking, releasing all directions stops the unit when it can
                        // attack. Otherwise the first held mask in the order tested gives one step
                        // of getWalkSpeed.
                        if (!GameCanvas.isHeld(32784L, 32784L) && !GameCanvas.isHeld(65600L, 65600L)
                                && !GameCanvas.isHeld(131076L, 131076L) && !GameCanvas.isHeld(262400L, 262400L)
                                && BattleLogic.canAttackAny()) {
                            BattleLogic.resolveAction(0, 3);
                            updatePlayer = false;
                        } else {
                            int speed = BattleLogic.getWalkSpeed(0);
                            int dx = 0;
                            int dz = 0;
                            if (GameCanvas.isHeld(32784L, 32784L)) {
                                dx = -speed;
                            } else if (GameCanvas.isHeld(65600L, 65600L)) {
                                dx = speed;
                            } else if (GameCanvas.isHeld(131076L, 131076L)) {
                                dz = -speed;
                            } else if (GameCanvas.isHeld(262400L, 262400L)) {
                                dz = speed;
                            }
                            // moveBy reports true whenever a step was asked for, so updateSide(0)
                            // is skipped for that frame.
                            updatePlayer = !moveBy(0, dx, dz, 0, 0, false);
                        }
                    }
                }
            }
            if (updatePlayer) {
                updateSide(0);
            }
            int enemyAction = BattleLogic.getAttr(1, 0);
            int currentAction = BattleLogic.getAttr(0, 0);
            // The enemy AI runs only when neither side is in action 45 or 47 and enemy attribute
            // 67 is not positive; a side in 45 or 47 clears both sides' orders instead.
            if (enemyAction != 45 && enemyAction != 47 && currentAction != 45 && currentAction != 47
                    && BattleLogic.getAttr(1, 67) <= 0) {
                // The AI also needs no sequence, no carry focus, a controlled enemy, no tutorial
                // and no penalty.
                if (activeSide == -1 && focusSide == -1 && controlled[1] && !inSpecial && penaltyTimer <= 0) {
                    decideMove();
                }
            } else {
                clearOrders();
            }
            updateSide(1);
            syncFacing(0);
            syncFacing(1);
            // wasBlocked makes the next frame ignore keys. It is set while the enemy owns the
            // sequence, or while the player owns one outside phase 2 or with a specialMove from
            // 100 to 121.
            wasBlocked = activeSide == 1;
            if (activeSide == 0 && (phase != 2 || specialMove >= 100 && specialMove <= 121)) {
                wasBlocked = true;
            }
        }
        // endStage steps once endTick reaches 3, and endTick then restarts at -1. The first step
        // therefore comes after 3 frames and later ones every 4.
        if (endStage > 0 && ++endTick >= 3) {
            endTick = -1;
            endStage++;
        }
        // Shake trace: offset -1 with step 12 gives 11, capped to 5 as the range drops to 5 and
        // the step becomes -12. Next -7 is capped to -5, then 7 is capped to 4, and so on until
        // the range reaches 0.
        if (shaking >= 0) {
            if ((shakeOffset += shakeStep) < -shakeRange) {
                shakeOffset = -shakeRange;
                shakeStep = 12;
            }
            if (shakeOffset > shakeRange) {
                shakeOffset = --shakeRange;
                shakeStep = -12;
            }
            if (shakeRange <= 0) {
                shaking = -1;
            }
        }
        // Side 0's sprite is placed before clampCamera projects both units.
        BattleLogic.placeSprite(0, false);
        clampCamera();
        crowd.advance();
        StageData.pauseHeld = GameCanvas.isHeld(4096L, 4096L);
        // Releasing either mask opens screen 52; pauseHeld follows only the first mask.
        if (GameCanvas.isJustReleased(4096L, 4096L) || GameCanvas.isJustReleased(524288L, 524288L)) {
            GameCanvas.requestScreen(52);
        }
    }

    /**
     * Resets input and prepares the current screen: screen 54 places every intro layer off-screen,
     * and screen 60 prepares the fight. Landscape example with width 240: the band and names start
     * at -240 pixels, and the units, platforms and backdrop at -284.
     */
    public static void resetAll() {
        GameCanvas.resetInputState();
        if (GameCanvas.screenId == 54) {
            int width = GameCanvas.screenWidth;
            if (GameCanvas.portrait) {
                width = GameCanvas.screenHeight * 3 >> 1;
            }
            introBandSlide = -width << 8;
            introNameSlide = -GameCanvas.screenWidth << 8;
            int start = -(width + 44 << 8);
            introBackSlide = start;
            introPlatformSlide = start;
            introUnitSlide = start;
            BattleLogic.units[1].facing = 0;
            BattleLogic.units[0].facing = 0;
        }
        if (GameCanvas.screenId == 60) {
            wasBlocked = false;
            // Seeding the last energy values keeps both bars from flashing on the first frame.
            leftLastValue = BattleLogic.getAttr(0, 42);
            rightLastValue = BattleLogic.getAttr(1, 42);
            directionTapTime = -1;
            comboTapTime = -1;
            StageData.stunCount = 0;
            StageData.flagsA &= ~1;
            // The countdown is skipped in the tutorial.
            intro = !inSpecial;
            introEffectTick = 0;
            introPhase = 0;
        }
        StageData.pauseHeld = false;
        StageData.skipHeld = false;
    }

    /**
     * Starts a shake that tick winds down (see the trace there) and calls vibrate with 1000.
     */
    private static void startShake() {
        shakeOffset = -1;
        shaking = 0;
        shakeStep = 12;
        shakeRange = 6;
        GameCanvas.vibrate(1000);
    }

    /**
     * Aims the camera so the midpoint of both units sits at the screen centre, keeping unit 0 at
     * least 20 pixels inside the side edges. The camera moves at most 20 pixels per axis per
     * frame; cameraX 120 heading for 170 goes 140, 160, 170.
     */
    private static void clampCamera() {
        BattleLogic.projectUnit(0);
        // projectUnit overwrites screenPoint, so unit 0's point is copied before unit 1 is
        // projected.
        int firstX = BattleLogic.screenPoint[0];
        int firstY = BattleLogic.screenPoint[1];
        BattleLogic.projectUnit(1);
        int midX = firstX + BattleLogic.screenPoint[0] >> 1;
        int midY = firstY + BattleLogic.screenPoint[1] >> 1;
        int wantedX = GameCanvas.screenWidth / 2 - midX;
        int wantedY = GameCanvas.screenHeight / 2 - midY;
        if (wantedX + firstX < 20) {
            wantedX = 20 - firstX;
        }
        if (wantedX + firstX > GameCanvas.screenWidth - 20) {
            wantedX = GameCanvas.screenWidth - 20 - firstX;
        }
        if (cameraX > wantedX) {
            cameraX = cameraX - 20 >= wantedX ? cameraX - 20 : wantedX;
        }
        if (cameraX < wantedX) {
            cameraX = cameraX + 20 <= wantedX ? cameraX + 20 : wantedX;
        }
        if (cameraY > wantedY) {
            cameraY = cameraY - 20 >= wantedY ? cameraY - 20 : wantedY;
        }
        if (cameraY < wantedY) {
            cameraY = cameraY + 20 <= wantedY ? cameraY + 20 : wantedY;
        }
    }

    /**
     * Maps side 0 to 1 and side 1 to 0; any other value, such as the cursor slot 2, gives -1.
     */
    public static int opponent(int side) {
        if (side == 0) {
            return 1;
        }
        if (side == 1) {
            return 0;
        }
        return -1;
    }

    /**
     * Sets both sides up for a fight at the given stage: base stats from the character, derived hp
     * and energy, power edges, start positions and facing, then the enemy scaling for the stage.
     * Attribute 1 of each side holds the other side's index.
     */
    public static void startLevel(int stage) {
        endStage = 0;
        level = stage;
        focusSide = -1;
        dualMode = false;
        for (int side = 0; side < 2; side++) {
            byte[] defaults = side == 1 ? BattleLogic.opponentStats : BattleLogic.playerStats;
            byte[][] team = side == 1 ? BattleLogic.opponentTeam : BattleLogic.playerTeam;
            // The special bar (45), pending command (51), counter count and window (56, 57) and
            // combo count and timer (61, 62) all start empty.
            BattleLogic.setAttr(side, 45, 0);
            BattleLogic.setAttr(side, 51, -1);
            BattleLogic.setAttr(side, 56, -1);
            BattleLogic.setAttr(side, 57, 0);
            BattleLogic.setAttr(side, 61, -1);
            BattleLogic.setAttr(side, 62, 0);
            int id = BattleLogic.opponentId;
            if (side == 0) {
                id = BattleLogic.playerId;
            }
            // Ids 10 and above are typed characters whose stats come from the byte arrays; only
            // the player side loads its character file.
            if (id >= 10) {
                id = -1;
            }
            if (id == -1 && side == 0) {
                GameCanvas.loadCharacter(BattleLogic.characterFiles[BattleLogic.playerId - 10], false);
            }
            int style;
            int moveSet;
            int power;
            int vitality;
            int skill;
            int stamina;
            // Typed stats: style and move set come from defaults[1] and defaults[2], and power,
            // vitality, skill and stamina from team[0] entries 0, 3, 2 and 1.
            if (id == -1) {
                style = defaults[1];
                moveSet = defaults[2];
                power = team[0][0];
                vitality = team[0][3];
                skill = team[0][2];
                stamina = team[0][1];
            } else {
                moveSet = id;
                // Built-in characters read generals in blocks of 23: style at 0, and power, skill,
                // stamina and vitality at 3, 4, 5 and 6.
                style = BattleLogic.generals[id * 23];
                int tier = stage / 15;
                int base = id * 23;
                int basePower = BattleLogic.generals[base + 3];
                int baseVitality = BattleLogic.generals[base + 6];
                int baseSkill = BattleLogic.generals[base + 4];
                int baseStamina = BattleLogic.generals[base + 5];
                // growthTable holds 17 entries per style and 4 per tier. Power, vitality, stamina
                // and skill read offsets 0, 1, 2 and 3 in that order, which is not the order of
                // attributes 46 to 49. Each entry is a percentage: basePower 50 with an entry of
                // 120 gives a power of 60.
                int growth = style * 17 + (tier << 2);
                power = basePower * BattleLogic.growthTable[growth] / 100;
                vitality = baseVitality * BattleLogic.growthTable[growth + 1] / 100;
                skill = baseSkill * BattleLogic.growthTable[growth + 3] / 100;
                stamina = baseStamina * BattleLogic.growthTable[growth + 2] / 100;
            }
            // Attributes 46 to 49 hold power, vitality, skill and stamina; 58 to 60 get the fixed
            // values 4, 9 and 3.
            BattleLogic.setAttr(side, 54, style);
            BattleLogic.setAttr(side, 58, 4);
            BattleLogic.setAttr(side, 59, 9);
            BattleLogic.setAttr(side, 60, 3);
            BattleLogic.setAttr(side, 46, power);
            BattleLogic.setAttr(side, 47, vitality);
            BattleLogic.setAttr(side, 48, skill);
            BattleLogic.setAttr(side, 49, stamina);
            BattleLogic.setAttr(side, 65, 0);
            // Attribute 52 is vitality * 10 + 500, later used in the charge limit, so vitality 10
            // gives 600. Max energy is 1000 * (100 + 5 * vitality) / 100, so vitality 10 gives
            // 1500.
            BattleLogic.setAttr(side, 52, vitality * 10 + 500);
            int maxHp = BattleLogic.getMaxHp(side);
            int maxEnergy = 1000 * (100 + BattleLogic.getAttr(side, 47) * 5) / 100;
            BattleLogic.setAttr(side, 41, maxHp);
            BattleLogic.setAttr(side, 43, maxHp);
            BattleLogic.setAttr(side, 42, maxEnergy);
            BattleLogic.setAttr(side, 44, maxEnergy);
            BattleLogic.setAttr(side, 36, moveSet);
        }
        for (int side = 0; side < 2; side++) {
            // Attribute 53 is 70 plus five times the power edge over the other side: powers 60 and
            // 50 give 120 and 20.
            int diff = BattleLogic.getAttr(side, 46) - BattleLogic.getAttr(side ^ 1, 46);
            BattleLogic.setAttr(side, 53, diff * 5 + 70);
        }
        dualMode = chosenStyle == 2;
        targetX = 0;
        targetZ = 0;
        BattleLogic.setAttr(0, 65, 0);
        unitActs[2] = 6;
        controlled[2] = dualMode;
        // Units start 80 apart at x -40 and 40, with attribute 31 signed so that each faces the
        // other.
        BattleLogic.setPosition(0, -40, 0, 0);
        BattleLogic.setPosition(1, 40, 0, 0);
        BattleLogic.setAttr(0, 31, 4096);
        BattleLogic.setAttr(1, 31, -4096);
        BattleLogic.setAttr(0, 1, 1);
        BattleLogic.setAttr(1, 1, 0);
        cameraX = GameCanvas.screenWidth / 2;
        cameraY = GameCanvas.screenHeight / 2;
        activeSide = -1;
        chargeLevel = -1;
        focusSide = -1;
        // enemy strength grows with the level, in 16.16 fixed point
        int stepInLevel = level * 11 / 15;
        int rank = 1 + stepInLevel % 11;
        int tier = stepInLevel / 11;
        long attrScale = rank * 1966 + 37355;
        long healthScale = rank * 3932 + 38666;
        long aggressionScale;
        long reactionScale = aggressionScale = rank * 1310 + 57671;
        long guardScale = 65536;
        long counterScale = rank * -1638 + 83558;
        long stunScale = rank * -1310 + 146800;
        long recoveryScale = guardScale;
        if (tier <= 0) {
            attrScale = rank * 2293 + 30474;
            healthScale = rank * 3276 + 29491;
            reactionScale = aggressionScale = rank * 1966 + 30801;
            // guardScale is copied from recoveryScale before tier 2 changes recoveryScale, so it
            // stays 65536 (1.0) in every tier.
            guardScale = recoveryScale;
            counterScale = rank * -3276 + 101580;
            stunScale = rank * -3276 + 196608;
        }
        if (tier > 1) {
            attrScale = rank * 1966 + 43909;
            healthScale = rank * 1310 + 64225;
            reactionScale = aggressionScale = rank * 655 + 64880;
            guardScale = recoveryScale;
            counterScale = rank * -6029 + 71565;
            stunScale = rank * -1638 + 134348;
            recoveryScale = rank * -3276 + 65536;
        }
        // The enemy's power, vitality, stamina and skill are scaled in place. Max energy (44) and
        // max hp (43) use healthScale, and the current values 42 and 41 are set to the results.
        scaleEnemyAttr(46, attrScale);
        scaleEnemyAttr(47, attrScale);
        scaleEnemyAttr(49, attrScale);
        scaleEnemyAttr(48, attrScale);
        BattleLogic.setAttr(1, 42, scaleEnemyAttr(44, healthScale));
        BattleLogic.setAttr(1, 41, scaleEnemyAttr(43, healthScale));
        // The scales are stored in BattleLogic; rollCounter reads stunScale and counterScale from
        // there.
        BattleLogic.healthScale = (int) healthScale;
        BattleLogic.aggressionScale = (int) aggressionScale;
        BattleLogic.reactionScale = (int) reactionScale;
        BattleLogic.guardScale = (int) guardScale;
        BattleLogic.counterScale = (int) counterScale;
        BattleLogic.stunScale = (int) stunScale;
        BattleLogic.recoveryScale = (int) recoveryScale;
    }

    /**
     * Multiplies enemy attribute attr by a 16.16 scale in long arithmetic and stores the result:
     * 1500 * 32767 >> 16 gives 749.
     */
    private static int scaleEnemyAttr(int attr, long scale) {
        int value = (int) (BattleLogic.getAttr(1, attr) * scale >> 16);
        BattleLogic.setAttr(1, attr, value);
        return value;
    }

    /**
     * Gives side the sequence only when none runs. It empties the special bar, fills hp from
     * attribute 43, and copies the move set's row of moveSetTable: six entries of specialMove,
     * path length and up to four path entries. ScriptVm.tick then starts the path, and hp is set
     * to getMaxHp afterwards.
     */
    private static void claimSide(int side) {
        if (activeSide == -1) {
            BattleLogic.setAttr(side, 45, 0);
            BattleLogic.setAttr(side, 41, BattleLogic.getAttr(side, 43));
            activeSide = side;
            int moveSet = BattleLogic.getAttr(side, 36);
            specialMove = BattleLogic.moveSetTable[moveSet * 6];
            pathLength = BattleLogic.moveSetTable[moveSet * 6 + 1];
            pathIndex = -1;
            System.arraycopy(BattleLogic.moveSetTable, moveSet * 6 + 2, path, 0, pathLength);
            ScriptVm.tick(side);
            BattleLogic.setAttr(side, 41, BattleLogic.getMaxHp(side));
        }
    }

    /**
     * Starts the chained move set's sequence for the side that owns the sequence, as claimSide
     * does, and uses the chain up.
     */
    static void startChainedMove() {
        int moveSet = chainedMove;
        chainedMove = -1;
        specialMove = BattleLogic.moveSetTable[moveSet * 6];
        pathLength = BattleLogic.moveSetTable[moveSet * 6 + 1];
        pathIndex = -1;
        System.arraycopy(BattleLogic.moveSetTable, moveSet * 6 + 2, path, 0, pathLength);
        ScriptVm.tick(activeSide);
    }

    /**
     * Leaving action 14 part way through its flight puts the side down at the flight's target, as
     * the end of the action would.
     */
    static void handleSpecial(int side) {
        if (BattleLogic.getAttr(side, 8) > 0) {
            restorePosition(side);
        }
    }

    /**
     * A move started against a side that is free to move gives a short buzz.
     */
    static void triggerEffect() {
        GameCanvas.vibrate(100);
    }

    /**
     * Drives the side that owns the sequence according to phase. Each case moves toward its goal
     * and calls ScriptVm.tick once the goal is reached. After the last path entry the side
     * keeps control until animationDone, and then activeSide returns to -1.
     */
    private static void steerSide(int side) {
        // Path finished: the side keeps control until its animation is done.
        if (pathIndex >= pathLength) {
            if (animationDone(side)) {
                activeSide = -1;
            }
            return;
        }
        int action = BattleLogic.getAttr(side, 0);
        int other;
        int otherAction = BattleLogic.getAttr(other = opponent(side), 0);
        int x = BattleLogic.getPosX(side);
        int z = BattleLogic.getPosZ(side);
        int otherX = BattleLogic.getPosX(other);
        int otherZ = BattleLogic.getPosZ(other);
        switch (phase) {
            case 0:
                // Phase 0: when carrying and the other's animation is done, go to the next entry.
                // A side carried by the other switches to 43. Otherwise it approaches to within 20
                // and grabs (action 0) when the other is in a stance.
                if (action == 0 && otherAction == 1 && animationDone(other)) {
                    ScriptVm.tick(side);
                    return;
                }
                if (action == 1 && otherAction == 0) {
                    BattleLogic.resolveAction(side, 43);
                    return;
                }
                if (moveTowards(side, otherX, otherZ, 20) && BattleLogic.isStance(otherAction)) {
                    BattleLogic.resolveAction(side, 0);
                    return;
                }
                break;
            case 1: {
                int otherState;
                // Phase 1 ends when the other reaches state 5. A carry in progress is broken with
                // both sides in action 3, and an other in 7, 80 or 79 is moved to 78. Otherwise
                // the side approaches and uses action 4, unless the other is in state 6.
                if ((otherState = BattleLogic.getUnitStat(otherAction, 2)) == 5) {
                    ScriptVm.tick(side);
                    return;
                }
                if (action == 0 && otherAction == 1) {
                    BattleLogic.resolveAction(side, 3);
                    BattleLogic.resolveAction(other, 3);
                    return;
                }
                if (otherAction != 7 && otherAction != 80 && otherAction != 79) {
                    if (moveTowards(side, otherX, otherZ, 20) && otherState != 6) {
                        BattleLogic.resolveAction(side, 4);
                    }
                    return;
                }
                BattleLogic.resolveAction(other, 78);
                return;
            }
            case 2:
                // Phase 2: while carrying, the side walks to the centre and releases there. Both
                // animations are then run to their end within this frame before the next entry.
                // Without a carry, the side grabs as in phase 0.
                if (action == 0 && otherAction == 1) {
                    if (moveTowards(side, 0, 0, 0)) {
                        unitActs[side] = 42;
                        controlled[other] = true;
                        focusSide = -1;
                        BattleLogic.applyTeamChanges(unitActs);
                        BattleLogic.placeSprite(side, false);
                        while (!animationDone(side) || !animationDone(other)) {
                            BattleLogic.units[side].animator.tick();
                            BattleLogic.units[other].animator.tick();
                        }
                        ScriptVm.tick(side);
                        return;
                    }
                    break;
                }
                if (BattleLogic.isStance(otherAction) && moveTowards(side, otherX, otherZ, 20)) {
                    BattleLogic.resolveAction(side, 0);
                    return;
                }
                break;
            case 3:
                // Phase 3: walk to the rope on the opponent's side (x ±112) and climb with 84.
                // Once in 86, specialMove is launched at the opponent and pathIndex steps directly
                // instead of through ScriptVm.
                if (action == 86) {
                    launchAction(side, specialMove);
                    pathIndex++;
                    return;
                }
                if (moveTowards(side, otherX >= 0 ? 112 : -112, 0, 0) && BattleLogic.isStance(action)) {
                    BattleLogic.resolveAction(side, 84);
                }
                break;
            case 4:
                // Phases 4 and 5 go to the next entry once the side is at the centre, or on the
                // other's exact spot.
                if (moveTowards(side, 0, 0, 0)) {
                    ScriptVm.tick(side);
                    return;
                }
                break;
            case 5:
                if (moveTowards(side, otherX, otherZ, 0)) {
                    ScriptVm.tick(side);
                    return;
                }
                break;
            case 6:
                // Phase 6: from action 3 the side turns away from the other and starts run action
                // 91. x is nudged by 1 when equal, so the side is defined. Attribute 68 is 1 only
                // for specialMove 114.
                if (action == 3) {
                    if (x == otherX) {
                        x++;
                        BattleLogic.setPosX(side, x);
                    }
                    BattleLogic.setAttr(side, 31, x > otherX ? 4096 : -4096);
                    BattleLogic.resolveAction(side, 91);
                    BattleLogic.setAttr(side, 68, 0);
                    if (specialMove == 114) {
                        BattleLogic.setAttr(side, 68, 1);
                    }
                    return;
                }
                // While attribute 68 is set, each frame peeks one step ahead. Within gap + 10 of
                // the other the side snaps to gap away and goes on; otherwise the peek is undone.
                // With gap 47, x 55 against 0 snaps to 47, but x 60 does not.
                if (BattleLogic.getAttr(side, 68) > 0) {
                    int stepX = BattleLogic.getAttr(side, 21);
                    int stepZ = BattleLogic.getAttr(side, 23);
                    BattleLogic.addToTargetPosition(side, stepX, 0, stepZ);
                    int newX = BattleLogic.getPosX(side);
                    int newOtherX = BattleLogic.getPosX(other);
                    int gap = 47;
                    if (specialMove == 120) {
                        gap = 5;
                    }
                    if ((newX - newOtherX > 0 ? newX - newOtherX : -(newX - newOtherX)) <= gap + 10) {
                        BattleLogic.setPosition(side, newOtherX + (newX > newOtherX ? gap : -gap), 0, 0);
                        ScriptVm.tick(side);
                        return;
                    }
                    BattleLogic.addToTargetPosition(side, -stepX, 0, -stepZ);
                    return;
                }
                break;
            case 7:
                // Phase 7: a carry becomes action 45. Once the side is not in 45 and the other not
                // in 46, the next entry comes when they are within 20 in x.
                if (action == 0 && otherAction == 1) {
                    BattleLogic.resolveAction(side, 45);
                    return;
                }
                if (action != 45 && otherAction != 46) {
                    int dx;
                    int distance;
                    if ((distance = (dx = otherX - x) > 0 ? dx : -dx) <= 20) {
                        ScriptVm.tick(side);
                    }
                    return;
                }
                break;
            case 8:
                // Phase 8: a carry becomes 45, and the next entry comes once the other is in
                // neither 46 nor 91.
                if (action == 0 && otherAction == 1) {
                    BattleLogic.resolveAction(side, 45);
                    return;
                }
                if (otherAction != 46 && otherAction != 91) {
                    ScriptVm.tick(side);
                    return;
                }
                break;
            case 9: {
                if (action == 0 && otherAction == 1) {
                    BattleLogic.resolveAction(side, 3);
                    BattleLogic.resolveAction(other, 3);
                }
                // Phase 9: stand gap away (25 for specialMove 104 or 106, else 20) on the nearer
                // side, or on the inner side when the other is beyond 57 from the centre. Example:
                // x 10 with the other at 60 and gap 20 stands at 40.
                int gap = 20;
                if (specialMove == 104) {
                    gap = 25;
                }
                if (specialMove == 106) {
                    gap = 25;
                }
                int shift = x < otherX ? -gap : gap;
                if (otherX > 57) {
                    shift = -gap;
                }
                if (otherX < -57) {
                    shift = gap;
                }
                clampToArena(x, otherX + shift);
                if (moveTowards(side, otherX + shift, z, 0)) {
                    ScriptVm.tick(side);
                }
                return;
            }
            case 10:
                // Phase 10: stand 20 away on the nearer side, at the current z.
                if (moveTowards(side, otherX + (x < otherX ? -20 : 20), z, 0)) {
                    ScriptVm.tick(side);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts action as a flight that lands at the opponent. The landing point goes into attributes
     * 9 to 11 and a per-part step in 20.12 fixed point into 21 to 23. Attribute 8 = 1 marks the
     * flight, and 33 = -1 makes updateSide apply a step on the first part.
     */
    private static void launchAction(int side, int action) {
        BattleLogic.resolveAction(side, action);
        int x = BattleLogic.getPosX(side);
        int z = BattleLogic.getPosZ(side);
        int other;
        int otherX = BattleLogic.getPosX(other = opponent(side));
        int otherZ = BattleLogic.getPosZ(other);
        // Actions 116 and 117 hold the other in stun 20000 and aim 5 past them, away from the
        // centre.
        if (action == 116 || action == 117) {
            BattleLogic.setAttr(other, 39, 20000);
            otherX += otherX > 0 ? 5 : -5;
        }
        // The flight covers at most 90 in x: from x 0 with the other at 150 it lands at 90.
        if ((otherX - x > 0 ? otherX - x : -(otherX - x)) > 90) {
            otherX = x + (otherX > x ? 90 : -90);
        }
        int dx = otherX - x;
        int dy = -BattleLogic.getPosY(side);
        int dz = otherZ - z;
        // travelX removes the x offset that toWorldPoint computes from attribute 29.
        BattleLogic.toWorldPoint(BattleLogic.getAttr(side, 29), 0);
        int travelX = dx - BattleLogic.screenPoint[0];
        int frames = BattleLogic.units[side].animator.partCount() + 1;
        int next = action;
        // chained follow-up actions share the travel time
        while ((next = BattleLogic.getUnitStat(next, 12)) != -1 && (BattleLogic.getUnitStat(next, 17) & 0x400) != 0) {
            // tryMove is used here only to read each follow-up's frame count. The call after
            // the loop restores the first action, so it must stay there.
            BattleLogic.tryMove(side, next);
            frames += BattleLogic.units[side].animator.partCount();
        }
        BattleLogic.tryMove(side, action);
        // The net frame count is the action's parts plus the parts of each follow-up with flag
        // 0x400, and never below 1.
        if (--frames <= 0) {
            frames = 1;
        }
        // Example: travelX 60 over 10 parts is (60 << 12) / 10 = 24576 per part, 6 units.
        int stepX = (travelX << 12) / frames;
        int stepY = (dy << 12) / frames;
        int stepZ = (dz << 12) / frames;
        BattleLogic.setAttr(side, 9, otherX);
        BattleLogic.setAttr(side, 10, 0);
        BattleLogic.setAttr(side, 11, otherZ);
        BattleLogic.setAttr(side, 8, 1);
        BattleLogic.syncFixedPosition(side);
        BattleLogic.setAttr(side, 21, stepX);
        BattleLogic.setAttr(side, 22, stepY);
        BattleLogic.setAttr(side, 23, stepZ);
        BattleLogic.setAttr(side, 33, -1);
    }

    /**
     * Returns true when it reports arrival. range applies to x only; z must match exactly. An
     * attacking unit is first switched to walking (89). A walking unit (89 or 95) steps by
     * getWalkSpeed without passing destX - range. Example: x = 0, destX 50, range 20 and speed 8
     * give 8, 16, 24 and then 30. A walking unit already in range is switched to 3.
     */
    private static boolean moveTowards(int side, int destX, int destZ, int range) {
        int action = BattleLogic.getAttr(side, 0);
        int x = BattleLogic.getPosX(side);
        int z = BattleLogic.getPosZ(side);
        int dx = destX - x;
        int dz = destZ - z;
        int distX = dx > 0 ? dx : -dx;
        int distZ = dz > 0 ? dz : -dz;
        boolean arrived = false;
        // action keeps the value read before this switch, so a unit just set walking takes its
        // first step next frame.
        if (BattleLogic.isStance(action) && !(arrived = distX <= range && distZ <= 0)) {
            BattleLogic.resolveAction(side, 89);
        }
        if (!arrived && (action == 89 || action == 95)) {
            if (distX <= range && distZ <= 0) {
                BattleLogic.resolveAction(side, 3);
            } else {
                int startX = x;
                int speed = BattleLogic.getWalkSpeed(side);
                if (dx > range) {
                    x = x + speed <= destX - range ? x + speed : destX - range;
                }
                if (dx < -range) {
                    x = x - speed >= destX + range ? x - speed : destX + range;
                }
                if (dz > 0) {
                    z = z + speed <= destZ ? z + speed : destZ;
                }
                if (dz < 0) {
                    z = z - speed >= destZ ? z - speed : destZ;
                }
                // On the arena edge, the sequence owner in phases 5, 9 or 10 completes the move at
                // once at the destination, clamped if needed, and in phases 5 and 10 the opponent
                // is moved to that clamped point too. Other units are placed at the clamped point.
                if (clampToArena(x, z)) {
                    x = BattleLogic.screenPoint[0];
                    z = BattleLogic.screenPoint[2];
                    if (activeSide == side && (phase == 5 || phase == 10 || phase == 9)) {
                        if (clampToArena(destX, destZ)) {
                            destX = BattleLogic.screenPoint[0];
                            destZ = BattleLogic.screenPoint[2];
                            if (phase != 9) {
                                BattleLogic.setPosition(opponent(side), destX, 0, destZ);
                            }
                        }
                        x = destX;
                        z = destZ;
                        BattleLogic.setPosition(side, x, 0, z);
                        arrived = true;
                    }
                }
                if (!arrived) {
                    BattleLogic.setPosition(side, x, 0, z);
                    // Attribute 31 gets the signed x step of this frame; then the facing is
                    // recomputed and the walk animation chosen.
                    BattleLogic.setAttr(side, 31, x - startX);
                    BattleLogic.units[side].facing = BattleLogic.computeFacing(side);
                    updateWalkAnim(side, dx);
                }
            }
        }
        if (!arrived) {
            int other;
            int otherAction = BattleLogic.getAttr(other = opponent(side), 0);
            // while carrying the other unit both move together
            if (action == 0 && otherAction == 1 && !(arrived = distX <= 0 && distZ <= 0)) {
                int startX = x;
                int speed = BattleLogic.getWalkSpeed(side);
                if (dx > 0) {
                    x = x + speed <= destX ? x + speed : destX;
                }
                if (dx < 0) {
                    x = x - speed >= destX ? x - speed : destX;
                }
                if (dz > 0) {
                    z = z + speed <= destZ ? z + speed : destZ;
                }
                if (dz < 0) {
                    z = z - speed >= destZ ? z - speed : destZ;
                }
                if (clampToArena(x, z)) {
                    x = BattleLogic.screenPoint[0];
                    z = BattleLogic.screenPoint[2];
                }
                BattleLogic.setPosition(side, x, 0, z);
                BattleLogic.setPosition(other, BattleLogic.getPosX(other) + x - startX, 0, z);
                unitActs[side] = 5;
                controlled[other] = false;
                focusSide = side;
                BattleLogic.applyTeamChanges(unitActs);
                BattleLogic.placeSprite(side, true);
            }
        }
        return arrived;
    }

    /**
     * unitTable has 135 entries per action, with the animation id first. Moving against the facing
     * picks the backward action (90 for 89, 96 for 95). With attribute 65 set, animations 3 and 2
     * become 9 and 8. applyTeamChanges only runs when the animation changes.
     */
    private static void updateWalkAnim(int side, int dx) {
        int action = BattleLogic.getAttr(side, 0);
        int backAction = -1;
        int facing = BattleLogic.units[side].facing;
        if (action == 89) {
            backAction = 90;
        }
        if (action == 95) {
            backAction = 96;
        }
        if (backAction != -1) {
            short anim = BattleLogic.unitTable[action * 135];
            if (dx < 0 && facing == 0 || dx >= 0 && facing == 2) {
                anim = BattleLogic.unitTable[backAction * 135];
            }
            if (BattleLogic.getAttr(side, 65) == 1) {
                if (anim == 3) {
                    anim = 9;
                }
                if (anim == 2) {
                    anim = 8;
                }
            }
            if (unitActs[side] != anim) {
                unitActs[side] = anim;
                BattleLogic.applyTeamChanges(unitActs);
            }
        }
    }

    /**
     * Per-frame upkeep for one unit. It regenerates hp for actions without flag 2 and starts a
     * one-entry sequence (path 9) when this side stands next to an opponent in action 81 or 82. It
     * also stops walking while the other owns a sequence, and ticks the animator.
     */
    static void updateUnit(int side) {
        int action;
        if ((BattleLogic.getUnitStat(action = BattleLogic.getAttr(side, 0), 17) & 2) == 0) {
            int hp = BattleLogic.getAttr(side, 41);
            int maxHp = BattleLogic.getAttr(side, 43);
            if (hp < maxHp) {
                // regeneration depends on remaining energy and stamina
                int ticks = GameCanvas.currentTime() / 500 - GameCanvas.lastFrameTime() / 500;
                // With e = 20 * energy / maxEnergy (0 to 20) and s = stamina, regen is ((39e² -
                // 655e + 327680) * ticks >> 16) * (-124s² + 5373s + 40632) >> 16. Example: e 20, s
                // 10 and ticks 1 give 330180 >> 16 = 5, then 5 * 81962 >> 16 = 6 hp.
                long regen = ((long) (39 * (20 * BattleLogic.getAttr(side, 42) / BattleLogic.getAttr(side, 44))
                        * (20 * BattleLogic.getAttr(side, 42) / BattleLogic.getAttr(side, 44))
                        - 655 * (20 * BattleLogic.getAttr(side, 42) / BattleLogic.getAttr(side, 44))
                        + 327680) * ticks >> 16)
                        * (-124 * BattleLogic.getAttr(side, 49) * BattleLogic.getAttr(side, 49)
                                + 5373 * BattleLogic.getAttr(side, 49) + 40632) >> 16;
                BattleLogic.setAttr(side, 41, hp + (int) regen <= maxHp ? hp + (int) regen : maxHp);
            }
        }
        int other;
        int otherAction = BattleLogic.getAttr(other = opponent(side), 0);
        // Conditions: no sequence, both units within 80 of the centre in z, this side in state 0,
        // and the other in 81 or 82 and within 15 in x.
        if (activeSide == -1
                && (BattleLogic.getPosZ(side) > 0 ? BattleLogic.getPosZ(side) : -BattleLogic.getPosZ(side)) < 80
                && (BattleLogic.getPosZ(other) > 0 ? BattleLogic.getPosZ(other) : -BattleLogic.getPosZ(other)) < 80
                && BattleLogic.getUnitStat(action, 2) == 0 && (otherAction == 81 || otherAction == 82)
                && (BattleLogic.getPosX(other) - BattleLogic.getPosX(side) > 0
                        ? BattleLogic.getPosX(other) - BattleLogic.getPosX(side)
                        : -(BattleLogic.getPosX(other) - BattleLogic.getPosX(side))) <= 15) {
            activeSide = side;
            specialMove = -1;
            pathLength = 1;
            pathIndex = -1;
            path[0] = 9;
            ScriptVm.tick(side);
        }
        if (activeSide == other && (action == 89 || action == 95)) {
            BattleLogic.resolveAction(side, 3);
        }
        BattleLogic.units[side].animator.tick();
    }

    /**
     * Moves side 0 by dx and dz and faces it along dx. The target is clamped up to twice and
     * applied only if clampToArena then passes it unchanged, so a step that cannot settle inside
     * the ring is dropped. Returns true whenever a step was requested, even a dropped one.
     */
    private static boolean moveBy(int side, int dx, int dz, int extraX, int extraZ, boolean force) {
        boolean moved;
        if (moved = dx != 0 || dz != 0) {
            if (dx != 0) {
                BattleLogic.setAttr(0, 31, dx < 0 ? -4096 : 4096);
            }
            int x = BattleLogic.getPosX(0);
            int z = BattleLogic.getPosZ(0);
            int newX = x + dx;
            int newZ = z + dz;
            if (clampToArena(newX, newZ)) {
                newX = BattleLogic.screenPoint[0];
                newZ = BattleLogic.screenPoint[2];
            }
            if (clampToArena(newX, newZ)) {
                newX = BattleLogic.screenPoint[0];
                newZ = BattleLogic.screenPoint[2];
            }
            if (!clampToArena(newX, newZ)) {
                BattleLogic.setPosition(0, newX, 0, newZ);
                updateWalkAnim(0, newX - x);
            }
        }
        return moved;
    }

    /**
     * Clears both sides' AI wait (50) and pending command (51).
     */
    public static void clearOrders() {
        for (int side = 0; side < 2; side++) {
            BattleLogic.setAttr(side, 50, 0);
            BattleLogic.setAttr(side, 51, -1);
        }
    }

    /**
     * Runs the enemy AI once per frame. It first finishes a pending multi-frame command in
     * attribute 51, then honours a wait in attribute 50. Only then does it ask ScriptVm.execute
     * for a new command.
     */
    private static void decideMove() {
        int enemyAction = BattleLogic.getAttr(1, 0);
        int playerAction = BattleLogic.getAttr(0, 0);
        // VM inputs: register 48 is 0 for style 3, 49 is fixed at 1, 50 is the dual mode flag, and
        // 51 is the stage number counted from 1.
        ScriptVm.registers[48] = chosenStyle == 3 ? 0 : 1;
        ScriptVm.registers[49] = 1;
        ScriptVm.registers[50] = dualMode ? 1 : 0;
        ScriptVm.registers[51] = level + 1;
        int playerX = BattleLogic.getPosX(0);
        int playerZ = BattleLogic.getPosZ(0);
        int enemyX = BattleLogic.getPosX(1);
        int enemyZ = BattleLogic.getPosZ(1);
        // Register 47 is the squared distance between the running unit's position two steps ahead
        // and the other unit; 12 and 5 apart in x and z gives 169.
        if (playerAction == 91 || enemyAction == 91) {
            int mover = 1;
            int target = 0;
            if (playerAction == 91) {
                mover = 0;
                target = 1;
            }
            int stepX = BattleLogic.getAttr(mover, 21);
            int stepZ = BattleLogic.getAttr(mover, 23);
            int baseX = BattleLogic.getAttr(mover, 5);
            int baseZ = BattleLogic.getAttr(mover, 7);
            // peek two steps ahead, then put the unit back
            BattleLogic.addToTargetPosition(mover, stepX << 1, 0, stepZ << 1);
            int nextX = BattleLogic.getPosX(mover);
            int nextZ = BattleLogic.getPosZ(mover);
            BattleLogic.setFixed(mover, baseX, 0, baseZ);
            int dx = nextX - BattleLogic.getPosX(target);
            int dz = nextZ - BattleLogic.getPosZ(target);
            ScriptVm.registers[47] = dx * dx + dz * dz;
        }
        int command;
        if ((command = BattleLogic.getAttr(1, 51)) >= 0) {
            boolean done = false;
            // Pending commands: 5 heads for the target in dual mode, 6 for the rope on the
            // player's side, 7 one step toward the player, 11 picks up the target, and 17 moves
            // away. Commands 5, 7 and 17 finish after one frame, 6 when it arrives, and 11 at once
            // outside dual mode or else when it arrives.
            switch (command) {
                case 5:
                    done = true;
                    if (dualMode && BattleLogic.getAttr(0, 65) == 0 && BattleLogic.getAttr(1, 65) == 0) {
                        moveTowards(1, targetX, targetZ, 0);
                    }
                    break;
                case 6:
                    done = moveTowards(1, playerX >= 0 ? 112 : -112, 0, 0);
                    break;
                case 7:
                    moveTowards(1, playerX, playerZ, 0);
                    done = true;
                    break;
                case 11:
                    if (dualMode && BattleLogic.getAttr(0, 65) <= 0 && BattleLogic.getAttr(1, 65) <= 0) {
                        if (moveTowards(1, targetX, targetZ, 0)) {
                            BattleLogic.setAttr(1, 65, 1);
                            BattleLogic.resolveAction(1, 3);
                            BattleLogic.setAttr(1, 51, -1);
                        }
                        break;
                    }
                    done = true;
                    break;
                case 17: {
                    int dz = 0;
                    int dx = 0;
                    // Command 17 picks the far rope in x, or a z move when the player is near that
                    // rope. Example: enemy at -20 and player at 30 heads for x -112, while a
                    // player at -60 sends it to 112 instead.
                    if (enemyX < playerX && playerX > -56) {
                        dx = -112;
                    } else if (enemyX > playerX && playerX < 56) {
                        dx = 112;
                    } else {
                        dz = playerZ > 0 ? -115 : 115;
                    }
                    moveTowards(1, dx, dz, 0);
                    done = true;
                    break;
                }
                default:
                    break;
            }
            if (!done) {
                return;
            }
            BattleLogic.setAttr(1, 51, -1);
        }
        int wait;
        // A wait counts down by frame time: if lastFrameTime() is 50 below currentTime(), 1200
        // becomes 1150. Nothing else runs while it lasts.
        if ((wait = BattleLogic.getAttr(1, 50)) > 0) {
            waitAi(0 >= wait + GameCanvas.lastFrameTime() - GameCanvas.currentTime() ? 0
                    : wait + GameCanvas.lastFrameTime() - GameCanvas.currentTime());
            return;
        }
        int dx = playerX - enemyX;
        int dz = playerZ - enemyZ;
        int state = BattleLogic.findCommand(1, 1023);
        // The VM runs only when the enemy is not in 46 or 48, and findCommand(1, 1023) is not -1
        // or the enemy is walking.
        if (enemyAction != 46 && enemyAction != 48 && (state != -1 || enemyAction == 89)) {
            fillAiInputs(1, 0);
            fillAiInputs(0, 1);
            ScriptVm.registers[46] = dx * dx + dz * dz;
            // While a menu with flag 4 is open, the VM is not run.
            if (!GameCanvas.menuOpen || (GameCanvas.menuFlags & 4) == 0) {
                command = ScriptVm.execute();
            }
            if (command == 1 && (enemyAction == 89 || enemyAction == 95)) {
                BattleLogic.resolveAction(1, 3);
            }
            int followUp = -1;
            // The triggerAction bits match those tick builds for the player: 32 fire, 256 and 128
            // context, 512 dash, and 2, 4, 8 and 16 directions. Commands 5, 6, 7, 11 and 17 become
            // pending and run from the top of this method next frame.
            switch (command) {
                case 2:
                    if (enemyAction == 89) {
                        BattleLogic.resolveAction(1, 3);
                    }
                    // Before dashing, attribute 31 is set to -4096 when the player is to the
                    // enemy's right and the enemy is above x -58, else to 4096.
                    BattleLogic.setAttr(1, 31, playerX > enemyX && enemyX > -58 ? -4096 : 4096);
                    BattleLogic.triggerAction(1, 512);
                    break;
                case 3:
                    if (enemyAction == 89) {
                        BattleLogic.resolveAction(1, 3);
                    }
                    BattleLogic.triggerAction(1, 512);
                    break;
                case 4:
                    claimSide(1);
                    break;
                case 5:
                case 6:
                case 7:
                case 17:
                    followUp = command;
                    break;
                case 8:
                case 12:
                case 14:
                case 18:
                case 19:
                case 21:
                case 23:
                case 24:
                case 29:
                case 31:
                case 33:
                case 41:
                case 42:
                case 61:
                    if (enemyAction == 89) {
                        BattleLogic.resolveAction(1, 3);
                    }
                    BattleLogic.triggerAction(1, 32);
                    break;
                case 9:
                    if (BattleLogic.getAttr(0, 0) == 91) {
                        BattleLogic.resolveAction(1, 3);
                        break;
                    }
                    if (!BattleLogic.isGuarding(1)) {
                        BattleLogic.resolveAction(1, 0);
                    }
                    break;
                case 10:
                    BattleLogic.resolveAction(1, 84);
                    break;
                case 11:
                    followUp = command;
                    break;
                case 13:
                    BattleLogic.resolveAction(1, 10);
                    break;
                case 15:
                    if (enemyAction == 89) {
                        BattleLogic.resolveAction(1, 3);
                    }
                    BattleLogic.triggerAction(1, 256);
                    break;
                case 16:
                    if (enemyAction == 89) {
                        BattleLogic.resolveAction(1, 3);
                    }
                    BattleLogic.triggerAction(1, 128);
                    break;
                case 20:
                    BattleLogic.resolveAction(1, 49);
                    break;
                case 22:
                    releaseCarry(1);
                    BattleLogic.resolveAction(1, 3);
                    break;
                case 25:
                    BattleLogic.triggerAction(1, 2);
                    break;
                case 26:
                    BattleLogic.triggerAction(1, 16);
                    break;
                case 27:
                    BattleLogic.triggerAction(1, 8);
                    break;
                case 30:
                    BattleLogic.resolveAction(1, 3);
                    break;
                case 36:
                    // Commands 36 to 55 wait a fixed time and stop any walk; 57, 58 and 60 set the
                    // wait without stopping the walk.
                    waitAi(300);
                    break;
                case 37:
                    waitAi(200);
                    break;
                case 38:
                    waitAi(100);
                    break;
                case 40:
                    BattleLogic.resolveAction(1, 85);
                    break;
                case 45:
                    waitAi(1500);
                    break;
                case 46:
                    waitAi(1400);
                    break;
                case 47:
                    waitAi(1300);
                    break;
                case 48:
                    waitAi(1100);
                    break;
                case 49:
                    waitAi(1000);
                    break;
                case 50:
                    waitAi(900);
                    break;
                case 51:
                    waitAi(800);
                    break;
                case 52:
                    waitAi(700);
                    break;
                case 53:
                    waitAi(600);
                    break;
                case 54:
                    waitAi(400);
                    break;
                case 55:
                    waitAi(750);
                    break;
                case 56:
                    BattleLogic.triggerAction(1, 4);
                    break;
                case 57:
                    BattleLogic.setAttr(1, 50, 1200);
                    break;
                case 58:
                    BattleLogic.setAttr(1, 50, 800);
                    break;
                case 60:
                    BattleLogic.setAttr(1, 50, 1600);
                    break;
                default:
                    break;
            }
            // Non-pending commands clear attribute 51.
            BattleLogic.setAttr(1, 51, followUp);
        }
    }

    /**
     * Stops a walking enemy (89 becomes 3) and sets its AI wait to time milliseconds.
     */
    private static void waitAi(int time) {
        if (BattleLogic.getAttr(1, 0) == 89) {
            BattleLogic.resolveAction(1, 3);
        }
        BattleLogic.setAttr(1, 50, time);
    }

    /**
     * Writes one side's state into ScriptVm registers at slot + 2k, so slots 0 and 1 interleave.
     * decideMove fills slot 1 with the player and slot 0 with the enemy, and because the enemy
     * goes last, register 38 ends up with the enemy's style.
     */
    private static void fillAiInputs(int slot, int side) {
        int x = BattleLogic.getPosX(side);
        int z = BattleLogic.getPosZ(side);
        // unitAttrs is read directly, with 71 values per side.
        int base = side * 71;
        int action = BattleLogic.unitAttrs[base];
        ScriptVm.registers[slot + 20] = BattleLogic.getAttr(side, 40) <= 0 && BattleLogic.getAttr(side, 39) <= 0 ? 0 : 1;
        ScriptVm.registers[slot + 8] = BattleLogic.getAttr(side, 65);
        ScriptVm.registers[slot + 4] = BattleLogic.getAttr(side, 65);
        ScriptVm.registers[slot + 10] = 0;
        ScriptVm.registers[slot + 12] = BattleLogic.isOnEdge(x, z) ? 1 : 0;
        ScriptVm.registers[slot + 14] = BattleLogic.isGuarding(side) ? 1 : 0;
        ScriptVm.registers[slot + 16] = 0;
        ScriptVm.registers[slot + 18] = 0;
        // These are percentages: energy 750 of 1500 gives 50.
        ScriptVm.registers[slot + 22] = BattleLogic.unitAttrs[base + 42] * 100 / BattleLogic.unitAttrs[base + 44];
        ScriptVm.registers[slot + 24] = BattleLogic.unitAttrs[base + 41] * 100 / BattleLogic.unitAttrs[base + 43];
        ScriptVm.registers[slot + 26] = BattleLogic.unitAttrs[base + 45];
        ScriptVm.registers[slot + 28] = 0;
        ScriptVm.registers[slot + 30] = BattleLogic.unitAttrs[base + 46];
        ScriptVm.registers[slot + 32] = BattleLogic.unitAttrs[base + 47];
        ScriptVm.registers[slot + 36] = BattleLogic.unitAttrs[base + 48];
        ScriptVm.registers[slot + 34] = BattleLogic.unitAttrs[base + 49];
        int state = BattleLogic.getUnitStat(action, 2);
        int otherState = BattleLogic.getUnitStat(BattleLogic.getAttr(opponent(side), 0), 2);
        // State 1 is reported as 0. The player's state 10 is also reported as 0 while its
        // animation runs, unless the enemy is in state 9.
        if (side == 0 && state == 10 && otherState != 9 && !animationDone(side)) {
            state = 0;
        }
        if (state == 1) {
            state = 0;
        }
        ScriptVm.registers[slot + 6] = state;
        ScriptVm.registers[38] = BattleLogic.getAttr(side, 54);
    }

    /**
     * Recomputes the facing only for actions with flag 4.
     */
    private static void syncFacing(int side) {
        if ((BattleLogic.getUnitStat(BattleLogic.getAttr(side, 0), 17) & 4) != 0) {
            BattleLogic.units[side].facing = BattleLogic.computeFacing(side);
        }
    }

    /**
     * Puts side at the landing point launchAction stored in attributes 9 to 11, then keeps it
     * inside the ring.
     */
    public static void restorePosition(int side) {
        BattleLogic.setPosition(side, BattleLogic.getAttr(side, 9), BattleLogic.getAttr(side, 10),
                BattleLogic.getAttr(side, 11));
        clamp(side);
    }

    /**
     * Keeps a unit inside the ring, except during a carry (actions 0 and 1). A clamped z beyond
     * ±40 is pulled 2 units toward the centre, so z clamped to 75 becomes 73.
     */
    public static void clamp(int side) {
        int action;
        if ((action = BattleLogic.getAttr(side, 0)) != 0 && action != 1
                && clampToArena(BattleLogic.getPosX(side), BattleLogic.getPosZ(side))) {
            int x = BattleLogic.screenPoint[0];
            int z = BattleLogic.screenPoint[2];
            if (BattleLogic.screenPoint[2] > 40) {
                z -= 2;
            }
            if (BattleLogic.screenPoint[2] < -40) {
                z += 2;
            }
            BattleLogic.setPosX(side, x);
            BattleLogic.setPosZ(side, z);
        }
    }

    /**
     * Resolves one side each frame, in order: counters, overlap push, carry release, sequence
     * hold, cooldowns, charge actions, stun and recovery ends, hit detection, chained reactions,
     * the end of the current animation, the run action and flight steps. Most branches return
     * after changing the action, so later steps wait for the next frame.
     */
    private static void updateSide(int side) {
        if (activeSide == -1 && !inSpecial) {
            tryCounter(side);
        }
        int other;
        int otherAction;
        int otherFlags = BattleLogic.getUnitFlags(otherAction = BattleLogic.getAttr(other = opponent(side), 0));
        int action;
        int actionFlags = BattleLogic.getUnitFlags(action = BattleLogic.getAttr(side, 0));
        int x = BattleLogic.getPosX(side);
        int y = BattleLogic.getPosY(side);
        int z = BattleLogic.getPosZ(side);
        int otherX = BattleLogic.getPosX(other);
        int otherY = BattleLogic.getPosY(other);
        int otherZ = BattleLogic.getPosZ(other);
        // A standing unit (3) on top of a flagless other, within 5 in z and 3 in x, is put 6 to
        // the centre side of it: with the other at 30 it moves to 24.
        if (action == 3 && otherFlags == 0 && (otherZ - z > 0 ? otherZ - z : -(otherZ - z)) < 5
                && (otherX - x > 0 ? otherX - x : -(otherX - x)) < 3) {
            BattleLogic.setPosX(side, otherX + (otherX > 0 ? -6 : 6));
            clamp(side);
            x = BattleLogic.getPosX(side);
        }
        // Carry handling runs when this side holds the other (0 and 1) and either the sequence is
        // in phase 2, the carrier is more than 40 from the centre on either axis, or throw
        // attribute 18 or 20 is set.
        if (action == 0 && otherAction == 1) {
            boolean offCenter = !((x > 0 ? x : -x) <= 40 && (z > 0 ? z : -z) <= 40);
            if (phase == 2 && side == activeSide || offCenter || BattleLogic.getAttr(side, 18) != 0
                    || BattleLogic.getAttr(side, 20) != 0) {
                unitActs[side] = 5;
                controlled[other] = false;
                focusSide = side;
                BattleLogic.applyTeamChanges(unitActs);
                BattleLogic.placeSprite(side, true);
                boolean release = false;
                boolean clearThrow = false;
                // In phase 2 the distance from the centre does not matter. If the sequence is
                // already over, the carry ends and phase becomes -1.
                if (phase == 2) {
                    offCenter = false;
                    if (activeSide < 0) {
                        release = true;
                        phase = -1;
                    }
                }
                // A throw releases once the part marker in 33 reaches attribute 69 minus 1; before
                // that the carry is kept.
                if (BattleLogic.getAttr(side, 18) != 0 || BattleLogic.getAttr(side, 20) != 0) {
                    if (clearThrow = BattleLogic.getAttr(side, 33) >= BattleLogic.getAttr(side, 69) - 1) {
                        release = true;
                    } else {
                        offCenter = false;
                        release = false;
                    }
                }
                // Off centre without a sequence, a one-entry path of 2 is claimed for the carrier
                // instead of releasing.
                if (offCenter) {
                    release = true;
                    if (activeSide == -1) {
                        activeSide = action == 0 ? side : other;
                        specialMove = -1;
                        pathLength = 1;
                        pathIndex = -1;
                        path[0] = 2;
                        ScriptVm.tick(side);
                        release = false;
                    }
                }
                // Release: value 42 is applied, the other unit is controlled again, and both units
                // are updated in a loop until their animations are done.
                if (release) {
                    clearThrow = true;
                    unitActs[side] = 42;
                    controlled[other] = true;
                    focusSide = -1;
                    BattleLogic.applyTeamChanges(unitActs);
                    BattleLogic.placeSprite(side, false);
                    while (!animationDone(side) || !animationDone(other)) {
                        BattleLogic.units[side].update();
                        BattleLogic.units[other].update();
                    }
                }
                if (clearThrow) {
                    BattleLogic.setAttr(side, 18, 0);
                    BattleLogic.setAttr(side, 20, 0);
                    BattleLogic.setAttr(other, 18, 0);
                    BattleLogic.setAttr(other, 20, 0);
                }
            }
        }
        int moveState;
        // While the other side's sequence uses a specialMove of state 12 or 14, or move 16 or 20,
        // this side is held with stun 20000 and nothing else runs.
        if (activeSide != -1 && activeSide != side && specialMove != -1
                && ((moveState = BattleLogic.getUnitStat(specialMove, 2)) == 12 || moveState == 14
                        || specialMove == 16 || specialMove == 20)) {
            BattleLogic.setAttr(side, 39, 20000);
            return;
        }
        int cooldown;
        // Counter window: attribute 57 counts down by frame time, and when it runs out the counter
        // count in 56 goes back to -1.
        if ((cooldown = BattleLogic.getAttr(side, 57)) > 0) {
            int remaining;
            if ((remaining = cooldown + (GameCanvas.lastFrameTime() - GameCanvas.currentTime())) <= 0) {
                remaining = 0;
                BattleLogic.setAttr(side, 56, -1);
            }
            BattleLogic.setAttr(side, 57, remaining);
        }
        int comboTimer;
        // Combo window: attribute 62 counts down the same way and resets the combo count in 61 to
        // -1.
        if ((comboTimer = BattleLogic.getAttr(side, 62)) > 0) {
            int remaining;
            if ((remaining = comboTimer + (GameCanvas.lastFrameTime() - GameCanvas.currentTime())) <= 0) {
                remaining = 0;
                BattleLogic.setAttr(side, 61, -1);
            }
            BattleLogic.setAttr(side, 62, remaining);
        }
        // Charge actions (flags 0x6000) run their own clock from attribute 34 and end by clearing
        // stun and recovery.
        if ((actionFlags & 0x6000) != 0) {
            int chargeStart = BattleLogic.getAttr(side, 34);
            switch (BattleLogic.getUnitStat(action, 2)) {
                case 11: {
                    // Action 63, once its animation is done: from 6000 ms the meter shows 3, and
                    // at 7000 ms the other side goes into 66, which ends the round.
                    if (action == 63 && animationDone(side)) {
                        if ((chargeLevel = BattleLogic.getElapsedTime(side)) >= 6000) {
                            if (chargeLevel >= 7000) {
                                BattleLogic.resolveAction(other, 66);
                            }
                            chargeLevel = 3;
                        } else {
                            // A roll comes once per 300 ms boundary crossed. The chance from
                            // energy percent p is (393p² + 85196p + 327680) >> 16, since the hp
                            // terms are multiplied by 0: p 50 gives 84, p 100 gives 194 and p 0
                            // gives 5.
                            if (chargeLevel / 300 > (GameCanvas.lastFrameTime() - chargeStart) / 300) {
                                long chance = (long) (393
                                        * (100 * BattleLogic.getAttr(side, 42) / BattleLogic.getAttr(side, 44))
                                        * (100 * BattleLogic.getAttr(side, 42) / BattleLogic.getAttr(side, 44))
                                        + 85196 * (100 * BattleLogic.getAttr(side, 42) / BattleLogic.getAttr(side, 44))
                                        + 327680)
                                        + (0 * (100 * BattleLogic.getAttr(side, 41) / BattleLogic.getAttr(side, 43))
                                                * (100 * BattleLogic.getAttr(side, 41)
                                                        / BattleLogic.getAttr(side, 43))
                                                + 0 * (100 * BattleLogic.getAttr(side, 41)
                                                        / BattleLogic.getAttr(side, 43))) >> 16;
                                int threshold = (int) chance;
                                if (chargeLevel == 1) {
                                    threshold = (int) (chance * 110L / 100L);
                                }
                                if (chargeLevel == 2) {
                                    threshold = (int) (chance * 120L / 100L);
                                }
                                // roll is 0 to 100, and a success puts the other side into 65. The
                                // enemy never succeeds during the tutorial.
                                int roll = (GameCanvas.random.nextInt() & 0x7fffffff) % 101;
                                if (side == 1 && inSpecial) {
                                    roll = threshold + 1;
                                }
                                if (roll <= threshold) {
                                    BattleLogic.resolveAction(other, 65);
                                }
                            }
                            // chargeLevel holds elapsed milliseconds here; dividing by 2000 gives
                            // the meter, so 4500 ms shows 2.
                            chargeLevel /= 2000;
                        }
                    }
                    break;
                }
                case 13: {
                    // Other state-13 actions keep stamping attribute 34, so the clock for action
                    // 71 starts when 71 begins.
                    if (action != 71) {
                        BattleLogic.setAttr(side, 34, GameCanvas.currentTime());
                        break;
                    }
                    chargeLevel = BattleLogic.getElapsedTime(side);
                    // limit is attribute 52 * 300 / the other's attribute 53, so 600 against 70
                    // gives 2571 ms; it is fixed at 3000 in the tutorial. Reaching it outside the
                    // tutorial puts the other into 75, which ends the round.
                    int limit = BattleLogic.getAttr(side, 52) * 300 / BattleLogic.getAttr(other, 53);
                    if (inSpecial) {
                        limit = 3000;
                    }
                    if (chargeLevel >= limit) {
                        if (!inSpecial) {
                            chargeLevel /= 1000;
                            BattleLogic.resolveAction(other, 75);
                        }
                    } else {
                        // The per-boundary roll works as for action 63 but puts the other into 73,
                        // and the threshold is held at 0 or more.
                        if (chargeLevel / 300 > (GameCanvas.lastFrameTime() - chargeStart) / 300) {
                            int energy = BattleLogic.getAttr(side, 42);
                            long base = 393 * (energy * 100 / BattleLogic.getAttr(side, 44))
                                    * (energy * 100 / BattleLogic.getAttr(side, 44))
                                    + 85196 * (energy * 100 / BattleLogic.getAttr(side, 44)) + 327680;
                            long bonus = 0 * (100 * BattleLogic.getAttr(side, 41) / BattleLogic.getAttr(side, 43))
                                    * (100 * BattleLogic.getAttr(side, 41) / BattleLogic.getAttr(side, 43))
                                    + 0 * (100 * BattleLogic.getAttr(side, 41) / BattleLogic.getAttr(side, 43));
                            if (energy == 0) {
                                bonus = 0L;
                            }
                            long chance = base + bonus >> 16;
                            int threshold = (int) chance;
                            if (chargeLevel == 1) {
                                threshold = (int) (chance * 110L / 100L);
                            }
                            if (chargeLevel == 2) {
                                threshold = (int) (chance * 120L / 100L);
                            }
                            if (threshold < 0) {
                                threshold = 0;
                            }
                            int roll = (GameCanvas.random.nextInt() & 0x7fffffff) % 101;
                            if (chargeLevel < 0 || inSpecial) {
                                roll = threshold + 1;
                            }
                            if (roll <= threshold || chargeLevel >= 6000) {
                                BattleLogic.resolveAction(other, 73);
                            }
                        }
                        chargeLevel /= 2000;
                    }
                    // The meter is hidden for this case, whatever the divisions above gave.
                    chargeLevel = -1;
                    break;
                }
                default:
                    break;
            }
            // Charge actions clear stun and recovery, and in the tutorial the meter stays hidden.
            BattleLogic.setAttr(side, 39, -1);
            BattleLogic.setAttr(side, 40, -1);
            if (inSpecial) {
                chargeLevel = -1;
            }
        }
        int stunTime;
        // When the stun expires the side goes into 81, except the enemy during the tutorial, and
        // the rest waits for the next frame.
        if ((stunTime = BattleLogic.getAttr(side, 39)) > 0 && BattleLogic.getElapsedTime(side) >= stunTime) {
            if (!inSpecial || side != 1) {
                BattleLogic.resolveAction(side, 81);
            }
            return;
        }
        int recoverTime = BattleLogic.getAttr(side, 40);
        // Actions 46, 48 and 44 ignore the recovery time.
        if (action == 46 || action == 48 || action == 44) {
            recoverTime = -1;
        }
        // Once recovered the side returns to 3, or to a chained 81, 82 or 86.
        if (recoverTime > 0 && BattleLogic.getElapsedTime(side) >= recoverTime && action != 1) {
            int next = 3;
            int chained;
            if ((chained = BattleLogic.getUnitStat(action, 12)) == 81 || chained == 82 || chained == 86) {
                next = chained;
            }
            BattleLogic.resolveAction(side, next);
            return;
        }
        // hit detection once the attack reaches its hit frame
        if (BattleLogic.getAttr(side, 12) == 1 && BattleLogic.getAttr(side, 13) == 0) {
            int hitFrame;
            // Attribute 14 is the hit part, and -1 means the last part of the animation.
            if ((hitFrame = BattleLogic.getAttr(side, 14)) == -1) {
                hitFrame = BattleLogic.units[side].lastPart();
            }
            if (BattleLogic.units[side].currentPart() >= hitFrame) {
                int reachZ = BattleLogic.getAttr(side, 26);
                int left = x;
                int right = x;
                int reachMin;
                int reachMax;
                int bodyMin;
                int bodyMax;
                // The attacker's reach span is tested against the defender's, using the player's
                // extents for side 0 and the enemy's for side 1. Example: an attacker at 0
                // reaching 10 to 40 and a defender at 30 spanning -10 to 10 give 10..40 against
                // 20..40, which overlap.
                if (side == 0) {
                    reachMin = left + playerReachMin;
                    reachMax = right + playerReachMax;
                    bodyMin = otherX + enemyReachMin;
                    bodyMax = otherX + enemyReachMax;
                } else {
                    reachMin = left + enemyReachMin;
                    reachMax = right + enemyReachMax;
                    bodyMin = otherX + playerReachMin;
                    bodyMax = otherX + playerReachMax;
                }
                int otherState = BattleLogic.getUnitStat(BattleLogic.getAttr(other, 0), 2);
                int dz = otherZ - z;
                int depth = 15;
                if (action == 12 || action == 14) {
                    depth = 35;
                }
                // Depth: |dz - attribute 26| must be within 15 (35 for actions 12 and 14), and the
                // heights within 20.
                boolean hit = (dz - reachZ > 0 ? dz - reachZ : -(dz - reachZ)) <= depth
                        && (otherY - y > 0 ? otherY - y : -(otherY - y)) <= 20 && bodyMin <= reachMax
                        && bodyMax >= reachMin;
                // Action 12 hits only while its x step points at the other: stepX 5 with the
                // attacker right of the other misses.
                if (action == 12) {
                    int stepX = BattleLogic.getAttr(side, 21);
                    int gap = x - otherX;
                    if (stepX >= 0 && gap >= 0 || stepX <= 0 && gap <= 0) {
                        hit = false;
                    }
                }
                // A target in state 6 is never hit, and action 14 only hits a target in state 5.
                if (otherState == 6 || action == 14 && otherState != 5) {
                    hit = false;
                }
                if (hit) {
                    // One random number is drawn and dropped here, which moves the generator on
                    // before the rolls that follow.
                    if ((actionFlags & 0x200) > 0 && action != 53) {
                        GameCanvas.random.nextInt();
                    }
                    if (side == 0 && action == 53) {
                        // Player action 53 marks which area it hit: 1 for x < 0, 2 otherwise, or 4
                        // or 8 when |z| is over 57. Event 4 is queued when the flags equal exactly
                        // 3.
                        int corner = x < 0 ? 1 : 2;
                        if ((z > 0 ? z : -z) > 57) {
                            corner = z < 0 ? 4 : 8;
                        }
                        if ((StageData.cornerFlags |= corner) == 3) {
                            StageData.queueEvent(4);
                        }
                    }
                    int reaction;
                    // Reaction 60 against a state-5 target becomes 61.
                    if ((reaction = BattleLogic.getAttr(side, 15)) == 60 && otherState == 5) {
                        reaction = 61;
                    }
                    int reactionState = BattleLogic.getUnitStat(reaction, 2);
                    int counter = -1;
                    if (!inSpecial) {
                        int counterTime;
                        int counterChance = (counterTime = BattleLogic.computeCounterTime(side, action)) <= 0 ? 0
                                : BattleLogic.computeCounterChance(side, action);
                        // A stun from rollCounter turns the reaction into 78, unless the reaction
                        // is of state 5 or the sequence is in phase 1.
                        if ((counter = rollCounter(side)) > 0) {
                            if (reactionState != 5 && phase != 1) {
                                reaction = 78;
                            }
                        } else if (counterTime > 0 && counterChance > 0
                                && (GameCanvas.random.nextInt() & 0x7fffffff) % 100 <= counterChance) {
                            // Otherwise, a roll of 0 to 99 against computeCounterChance gives
                            // reaction 76 (for reaction state 5) or 79 (state 0), with counterTime
                            // as the other's recovery. It also starts this side's 2500 ms counter
                            // window.
                            if (reactionState == 5) {
                                reaction = 76;
                                BattleLogic.setAttr(other, 40, counterTime);
                            } else if (reactionState == 0) {
                                reaction = 79;
                                BattleLogic.setAttr(other, 40, counterTime);
                            }
                            BattleLogic.setAttr(side, 56, BattleLogic.getAttr(side, 56) + 1);
                            BattleLogic.setAttr(side, 57, 2500);
                        }
                    }
                    // The combo count climbs from 0 to 5 with a 1500 ms window, and the sixth hit
                    // resets it to -1 with no window.
                    int comboCount = BattleLogic.getAttr(side, 61) + 1;
                    int comboTime = 1500;
                    if (comboCount > 5) {
                        comboCount = -1;
                        comboTime = 0;
                    }
                    BattleLogic.setAttr(side, 61, comboCount);
                    BattleLogic.setAttr(side, 62, comboTime);
                    int reactionFlags = BattleLogic.getUnitFlags(reaction);
                    // The hit is marked done even if the reaction below is refused.
                    BattleLogic.setAttr(side, 13, 1);
                    // Effects apply only if tryMove accepted the reaction: stun, charge, shakes
                    // for flags 0x600 on the attack or 0x8000 on the reaction, the carrier's hit
                    // count in 66, and attribute 70 cleared for reaction 0.
                    if (BattleLogic.tryMove(other, reaction)) {
                        if (counter > 0 && phase != 1) {
                            applyStun(other, counter);
                        }
                        BattleLogic.accumulateCharge(side, action);
                        if ((actionFlags & 0x600) == 0x600) {
                            startShake();
                        }
                        if ((reactionFlags & 0x8000) != 0) {
                            startShake();
                        }
                        if (BattleLogic.getAttr(side, 65) > 0) {
                            int hits = BattleLogic.getAttr(side, 66);
                            hits++;
                            BattleLogic.setAttr(side, 66, hits);
                        }
                        if (reaction == 0) {
                            BattleLogic.setAttr(side, 70, 0);
                        }
                    }
                }
            }
        }
        boolean done = animationDone(side);
        int targetAction;
        int targetFlags = BattleLogic.getUnitFlags(targetAction = BattleLogic.getAttr(other, 0));
        int frame = BattleLogic.units[side].currentPart();
        // Timing from the other's action: when this side's part equals stat 13 of that action,
        // flag 0x8000 shakes. Flag 2 instead moves the other into its chained action, landing any
        // flight first and returning control.
        if ((targetFlags & 0x8000) != 0 && frame == BattleLogic.getUnitStat(targetAction, 13)) {
            startShake();
        } else {
            int next;
            if (!done && ((targetFlags & 2) == 0 ? -1 : BattleLogic.getUnitStat(targetAction, 13)) == frame
                    && (next = BattleLogic.getUnitStat(targetAction, 12)) >= 0) {
                if (BattleLogic.getAttr(other, 8) > 0) {
                    restorePosition(other);
                }
                controlled[other] = true;
                focusSide = -1;
                BattleLogic.resolveAction(other, next);
            }
        }
        // Action 88 counts as unfinished while a sequence runs, or until stat 6 of action 88 has
        // elapsed.
        if (done && action == 88) {
            if (activeSide != -1) {
                done = false;
            }
            if (BattleLogic.getElapsedTime(side) < BattleLogic.getUnitStat(88, 6)) {
                done = false;
            }
        }
        if (done) {
            // Action 12 ends where its flight was aimed.
            if (action == 12) {
                restorePosition(side);
            }
            int counter;
            // An action with stat 11 set can still be countered as it ends: the other's attribute
            // 31 is reversed, it goes into 76 and is stunned, and for actions 100 and 106 its
            // facing also turns.
            if (action != 5 && BattleLogic.getUnitStat(action, 11) != -1 && (counter = rollCounter(side)) > 0) {
                if (BattleLogic.getAttr(other, 8) > 0) {
                    restorePosition(other);
                }
                BattleLogic.setAttr(other, 31, -BattleLogic.getAttr(other, 31));
                BattleLogic.resolveAction(other, 76);
                if (action == 100 || action == 106) {
                    BattleLogic.units[other].setFacing(BattleLogic.oppositeFacing(BattleLogic.units[other].facing));
                }
                applyStun(other, counter);
                focusSide = -1;
            }
            if (action == 22) {
                // Action 22 draws and drops one random number.
                GameCanvas.random.nextInt();
            }
            // Actions 75 and 66 end the round. The first pass arms endStage, and tick then steps
            // it every few frames. onEvent fires on a later pass once endStage exceeds 1, so the
            // final pose stays on screen briefly. 75 reports result 2 and 66 result 1.
            if (action == 75) {
                if (endStage == 0) {
                    endStage = 1;
                }
                if (endStage > 1) {
                    onEvent(side, 2);
                }
                return;
            }
            if (action == 66) {
                if (endStage == 0) {
                    endStage = 1;
                }
                if (endStage > 1) {
                    onEvent(side, 1);
                }
                return;
            }
            int state = BattleLogic.getUnitStat(action, 2);
            // While still stunned, a side not in state 5 takes its chained action if it has one,
            // and the stun is renewed.
            if (stunTime > 0 && BattleLogic.getElapsedTime(side) < stunTime) {
                if (state != 5) {
                    int chained;
                    if ((chained = BattleLogic.getUnitStat(action, 12)) != -1) {
                        BattleLogic.resolveAction(side, chained);
                    }
                    applyStun(side, stunTime);
                    return;
                }
                return;
            }
            // Action 79 moves on to 80 and restarts the charge clock.
            if (action == 79) {
                BattleLogic.setAttr(side, 34, GameCanvas.currentTime());
                BattleLogic.resolveAction(side, 80);
            }
            if (recoverTime > 0 && BattleLogic.getElapsedTime(side) < recoverTime) {
                return;
            }
            int recovery;
            // Recovery pause: the side returns to 3 (and a carried other to its release action)
            // unless it is in state 3, 7 or 5 or action 58 or 14. Attribute 40 is set so the
            // recovery ends computeRecovery milliseconds later.
            if (!inSpecial && (recovery = BattleLogic.computeRecovery(side, action)) > 0) {
                if (state != 3 && state != 7 && state != 5 && action != 58 && action != 14) {
                    if (focusSide == side) {
                        int release;
                        if ((release = BattleLogic.getUnitStat(targetAction, 12)) == -1
                                && (BattleLogic.getUnitFlags(targetAction) & 0x10) != 0) {
                            release = 3;
                        }
                        BattleLogic.resolveAction(other, release);
                        controlled[other] = true;
                    }
                    BattleLogic.resolveAction(side, 3);
                }
                BattleLogic.setAttr(side, 40, recovery + BattleLogic.getElapsedTime(side));
                return;
            }
            // Action over: stun, recovery and flight steps are cleared.
            BattleLogic.setAttr(side, 39, -1);
            BattleLogic.setAttr(side, 40, -1);
            BattleLogic.setAttr(side, 21, 0);
            BattleLogic.setAttr(side, 22, 0);
            BattleLogic.setAttr(side, 23, 0);
            if (inSpecial) {
                // advance the tutorial once the expected move has been done
                int command = scriptCommand;
                // Pass 0 uses scriptCommand with side 0, and pass 1 scriptAction with side 1. On
                // the matching side, commands 34 and 68 advance when a non-attack action ends with
                // no chained action; a chained one with stat 1 above 0 counts as none. On the
                // other side, the step advances when the finished action equals
                // actionForCommand(command). continue keeps command and commandSide for the second
                // pass.
                int commandSide = 0;
                for (int pass = 0; pass < 2; pass++) {
                    if (command != -1) {
                        if (side == commandSide) {
                            if (BattleLogic.getAttr(side, 12) == 0) {
                                int chained;
                                if ((chained = BattleLogic.getUnitStat(action, 12)) != -1
                                        && BattleLogic.getUnitStat(chained, 1) > 0) {
                                    chained = -1;
                                }
                                if (chained == -1 && (scriptCommand == 34 || scriptCommand == 68)) {
                                    nextScriptStep();
                                    break;
                                }
                            }
                            continue;
                        }
                        if (action == BattleLogic.actionForCommand(command)) {
                            nextScriptStep();
                            break;
                        }
                    }
                    command = scriptAction;
                    commandSide = 1;
                }
            }
            // An attack with flags 0x600 that ended without hitting goes into 58, with a shake.
            if ((actionFlags & 0x600) == 0x600 && BattleLogic.getAttr(side, 12) == 1
                    && BattleLogic.getAttr(side, 13) == 0) {
                BattleLogic.resolveAction(side, 58);
                startShake();
                return;
            }
            boolean proceed = true;
            int next;
            // Without a chained action the next action is 3, but an action lacking flag 0x10 stays
            // put unless it was an attack that never hit.
            if ((next = BattleLogic.getUnitStat(action, 12)) == -1) {
                next = 3;
                if ((actionFlags & 0x10) == 0) {
                    proceed = false;
                    if (BattleLogic.getAttr(side, 12) == 1 && BattleLogic.getAttr(side, 13) == 0) {
                        proceed = true;
                    }
                }
            }
            // The carry pair (0 and 1) only ends when the partner has left its half, returning to
            // 3.
            if (action == 0) {
                proceed = false;
                if (targetAction != 1) {
                    proceed = true;
                    next = 3;
                }
            }
            if (action == 1) {
                proceed = false;
                if (targetAction != 0) {
                    proceed = true;
                    next = 3;
                }
            }
            // With a carry focus, the carrier releases the other into its chained action (3 for
            // flag 0x10) and keeps the focus only in action 62; the carried side waits.
            if (focusSide != -1) {
                if (focusSide == side) {
                    if (action != 62) {
                        focusSide = -1;
                    }
                    int release;
                    if ((release = BattleLogic.getUnitStat(targetAction, 12)) == -1
                            && (BattleLogic.getUnitFlags(targetAction) & 0x10) != 0) {
                        release = 3;
                    }
                    if (release >= 0) {
                        if (BattleLogic.getAttr(other, 8) > 0) {
                            restorePosition(other);
                        }
                        BattleLogic.resolveAction(other, release);
                        if (targetAction == 115) {
                            BattleLogic.units[other].setFacing(BattleLogic.units[side].facing);
                        }
                    }
                } else {
                    proceed = false;
                }
            }
            if (proceed) {
                // A flight still marked in attribute 8 lands first, so the next action starts from
                // the landing point.
                if (BattleLogic.getAttr(side, 8) == 1) {
                    restorePosition(side);
                }
                if (action == 46) {
                    BattleLogic.setAttr(side, 31, -BattleLogic.getAttr(side, 31));
                }
                // A next action with flags 0x600 is launched as a flight instead.
                if ((BattleLogic.getUnitFlags(next) & 0x600) == 0x600) {
                    launchAction(side, next);
                    return;
                }
                BattleLogic.resolveAction(side, next);
                // Action 110 leaves the unit at z -1, and actions 106 and 108 turn it around.
                if (action == 110) {
                    BattleLogic.setPosZ(side, -1);
                }
                if (action == 106 || action == 108) {
                    int facing = BattleLogic.oppositeFacing(BattleLogic.units[side].facing);
                    BattleLogic.units[side].setFacing(facing);
                }
            }
            return;
        }
        // Run action 91: attribute 64 is the distance left, and the run stops once what remains is
        // within one step. 30 with speed 8 gives 22, then 14, then 6 and a stop.
        if (action == 91) {
            int distanceLeft = BattleLogic.getAttr(side, 64);
            int stepX = BattleLogic.getAttr(side, 21);
            int stepZ = BattleLogic.getAttr(side, 23);
            int speed = stepX > 0 ? stepX : -stepX;
            int remaining;
            if ((remaining = distanceLeft - speed) <= speed) {
                BattleLogic.resolveAction(side, 3);
                BattleLogic.setAttr(side, 64, 0);
            } else {
                BattleLogic.setAttr(side, 64, remaining);
                BattleLogic.addToTargetPosition(side, stepX, 0, stepZ);
                int newX = BattleLogic.getPosX(side);
                int newZ = BattleLogic.getPosZ(side);
                // At the ring edge without a sequence, a runner within 20 of a point at x ±115, z
                // 0 snaps there. Attribute 67 then gives 87 and attribute 68 gives 3; otherwise
                // only a runner 15 to 20 away goes on to bounce.
                if (clampToArena(newX, newZ)) {
                    if (activeSide == -1) {
                        int[] corners = {-115, 0, 115, 0};
                        for (int c = 0; c < 4; c += 2) {
                            int cx = newX - corners[c];
                            int cz = newZ - corners[c + 1];
                            int distSq;
                            if ((distSq = cx * cx + cz * cz) <= 400) {
                                BattleLogic.setPosX(side, corners[c]);
                                BattleLogic.setPosZ(side, corners[c + 1]);
                                if (BattleLogic.getAttr(side, 67) > 0) {
                                    BattleLogic.resolveAction(side, 87);
                                    return;
                                }
                                if (BattleLogic.getAttr(side, 68) == 0) {
                                    if (distSq > 225) {
                                        break;
                                    }
                                } else {
                                    BattleLogic.resolveAction(side, 3);
                                }
                                return;
                            }
                        }
                    } else if (phase == 8) {
                        // Inside a sequence, phase 8 turns the edge hit into 87.
                        BattleLogic.resolveAction(side, 87);
                        return;
                    }
                    // bounce off the ropes
                    lastDirection = -1;
                    int bounceX = -stepX;
                    int bounceZ = -stepZ;
                    BattleLogic.setAttr(side, 21, bounceX);
                    BattleLogic.setAttr(side, 23, bounceZ);
                    BattleLogic.setAttr(side, 31, bounceX);
                    int facing = BattleLogic.computeFacing(side);
                    BattleLogic.units[side].setFacing(facing);
                    BattleLogic.setAttr(side, 31, bounceX);
                    BattleLogic.addToTargetPosition(side, bounceX, 0, bounceZ);
                    int pushX = bounceX < 0 ? 1 : -1;
                    int pushZ = bounceZ < 0 ? -1 : 1;
                    BattleLogic.screenPoint[0] += pushX;
                    BattleLogic.setAttr(side, 31, pushX << 12);
                    BattleLogic.setAttr(side, 32, pushZ << 12);
                    BattleLogic.setPosition(side, BattleLogic.screenPoint[0], 0, BattleLogic.screenPoint[2]);
                    int bounces = BattleLogic.getAttr(side, 68);
                    int nextAction = 92;
                    if (bounces > 2 && activeSide == -1) {
                        nextAction = 3;
                        if (side == 1 && BattleLogic.getAttr(side, 67) > 0) {
                            clearOrders();
                            BattleLogic.setAttr(side, 67, 0);
                        }
                    }
                    BattleLogic.tryMove(side, nextAction);
                }
            }
        }
        // Flight: the stored step is added once per animation part, tracked in attribute 33, so
        // the frame count launchAction used covers the whole travel.
        int currentPart;
        if ((actionFlags & 0x600) == 0x600
                && (currentPart = BattleLogic.units[side].currentPart()) != BattleLogic.getAttr(side, 33)) {
            BattleLogic.setAttr(side, 33, currentPart);
            int stepX = BattleLogic.getAttr(side, 21);
            int stepY = BattleLogic.getAttr(side, 22);
            int stepZ = BattleLogic.getAttr(side, 23);
            if (stepX != 0 || stepY != 0 || stepZ != 0) {
                BattleLogic.addToTargetPosition(side, stepX, stepY, stepZ);
            }
        }
    }

    /**
     * Returns a stun duration or -1. Duration is stat 4 of the action plus the opposite side's
     * missing energy (44 - 42), scaled by stunScale when that side is 1. Chance is stat 5 plus
     * missing hp / 50, applied when stat 5 is 0 to 99 and scaled by counterScale for side 0.
     * Example: 20 with 500 missing at scale 98304 (1.5) gives 45.
     */
    private static int rollCounter(int side) {
        int stun = -1;
        int action = BattleLogic.getAttr(side, 0);
        int opposite = BattleLogic.getAttr(side, 1);
        int duration = BattleLogic.getUnitStat(action, 4)
                + (BattleLogic.getAttr(opposite, 44) - BattleLogic.getAttr(opposite, 42));
        if (opposite == 1) {
            duration = BattleLogic.stunScale * duration >> 16;
        }
        int chance;
        if ((chance = BattleLogic.getUnitStat(action, 5)) >= 0 && chance < 100) {
            int owner;
            chance += (BattleLogic.getAttr(owner = BattleLogic.getAttr(side, 1), 43) - BattleLogic.getAttr(owner, 41))
                    / 50;
            if (side == 0) {
                chance = BattleLogic.counterScale * chance >> 16;
            }
        }
        // The roll is 0 to 100, so a chance of 100 or more always succeeds when the duration is
        // positive.
        if (duration > 0 && chance > 0 && (GameCanvas.random.nextInt() & 0x7fffffff) % 101 <= chance) {
            stun = duration;
        }
        return stun;
    }

    /**
     * Sets side's stun time. Each stun on the enemy counts toward StageData.stunCount, which is
     * held at 10, so the tenth and every later one queue event 7.
     */
    private static void applyStun(int side, int time) {
        BattleLogic.setAttr(side, 39, time);
        if (side == 1 && ++StageData.stunCount >= 10) {
            StageData.stunCount = 10;
            StageData.queueEvent(7);
        }
    }

    /**
     * Handles a finished round. For side 1 it releases the fight and shows screen 66 when lives
     * remain, else 51. For side 0 it records events and stats outside the tutorial, then continues
     * an active run, or shows screen 66 or 51.
     */
    public static void onEvent(int side, int result) {
        if (side == 1) {
            BattleLogic.reset();
            GameCanvas.releaseCharAssets();
            StageData.winStreak = 0;
            active = false;
            GameCanvas.saveSettings();
            if (StageData.lives > 0) {
                GameCanvas.requestScreen(66);
                return;
            }
            GameCanvas.requestScreen(51);
            return;
        }
        int outcome = result;
        BattleLogic.reset();
        GameCanvas.releaseCharAssets();
        GameCanvas.resetInputState();
        if (!inSpecial) {
            if (active) {
                storyMatch++;
            }
            // Event 5 is queued only when bit 0 of flagsA is clear; resetAll clears that bit when
            // the fight starts.
            if ((StageData.flagsA & 1) == 0) {
                StageData.queueEvent(5);
            }
            // winFlags gets one bit per built-in opponent, and event 8 is queued when bits 0 to 9
            // are all set (1023).
            if (BattleLogic.opponentId < 10 && (StageData.winFlags |= 1 << BattleLogic.opponentId) == 1023) {
                StageData.queueEvent(8);
            }
            // Result 2 (from action 75) counts toward comboCount, which is held at 10 and queues
            // event 9 from the tenth.
            if (outcome == 2 && ++StageData.comboCount >= 10) {
                StageData.comboCount = 10;
                StageData.queueEvent(9);
            }
            StageData.queueEvent(14);
            // winStreak queues event 6 from 5 and event 11 at 10, where it is held.
            if (++StageData.winStreak >= 5) {
                StageData.queueEvent(6);
            }
            if (StageData.winStreak >= 10) {
                StageData.winStreak = 10;
                StageData.queueEvent(11);
            }
            GameCanvas.saveSettings();
        }
        if (active) {
            if (BattleLogic.playerId >= 10) {
                comboScore = 0;
                // comboScore sums 20 minus each of four team values and is capped at 2: values 18,
                // 19, 20, 20 give 3, kept as 2. At 0 or below a life is lost, or advance is called
                // when none remain.
                for (int i = 0; i < 4; i++) {
                    comboScore += 20 - BattleLogic.playerTeam[0][i];
                }
                if (comboScore <= 0) {
                    comboScore = 0;
                    if (StageData.lives > 0) {
                        GameCanvas.loadMenuAssets();
                        StageData.loseLife();
                        return;
                    }
                    advance();
                    return;
                }
                if (comboScore > 2) {
                    comboScore = 2;
                }
                GameCanvas.requestScreen(68);
                return;
            }
            if (StageData.lives > 0) {
                GameCanvas.requestScreen(66);
                return;
            }
            advance();
            return;
        }
        if (StageData.lives > 0) {
            GameCanvas.requestScreen(66);
            return;
        }
        GameCanvas.requestScreen(51);
    }

    /**
     * Treats a unit that is not controlled as done. While focusSide is set, the carrier's
     * animation stands for both units, and done then needs flag 0x200 clear and the animator
     * ended.
     */
    public static boolean animationDone(int side) {
        int watched = focusSide != -1 ? focusSide : side;
        if (controlled[watched]
                && ((BattleLogic.units[watched].animator.flags & 0x200) != 0 || !BattleLogic.units[watched].animator.ended)) {
            return false;
        }
        return true;
    }

    /**
     * Lets side answer the other's attack at its animation part 4 while the other's attribute 35
     * is 0 or more. The window is closed when the attack has flag 0x200 and side is not in state
     * 0.
     */
    private static boolean tryCounter(int side) {
        int other;
        int counterWindow = BattleLogic.getAttr(other = opponent(side), 35);
        int otherAction;
        if ((BattleLogic.getUnitStat(otherAction = BattleLogic.getAttr(other, 0), 17) & 0x200) > 0
                && BattleLogic.getUnitStat(BattleLogic.getAttr(side, 0), 2) != 0) {
            counterWindow = -1;
        }
        if (counterWindow >= 0 && BattleLogic.units[other].animator.partIndex == 4) {
            // roll is 0 to 99 and must exceed 95, a 4% chance; easy mode adds 40 for the player,
            // which makes it 44%.
            int roll = (GameCanvas.random.nextInt() & 0x7fffffff) % 100;
            if (side == 0 && GameCanvas.isEasyMode()) {
                roll += 40;
            }
            if (roll > 95) {
                int otherZ = BattleLogic.getPosZ(other);
                int otherY = BattleLogic.getPosY(other);
                int y = BattleLogic.getPosY(side);
                int z = BattleLogic.getPosZ(side);
                int dy = otherY - y;
                int dz;
                // The counter needs depth within 15, height within 20, and overlapping bounds
                // boxes (entries 0 and 3).
                if (((dz = otherZ - z) > 0 ? dz : -dz) <= 15 && (dy > 0 ? dy : -dy) <= 20) {
                    int x = BattleLogic.getPosX(side);
                    int otherX = BattleLogic.getPosX(other);
                    BattleLogic.computeBounds(side);
                    int left = x + BattleLogic.boundsBox[0];
                    int right = x + BattleLogic.boundsBox[3];
                    BattleLogic.computeBounds(other);
                    int otherLeft = otherX + BattleLogic.boundsBox[0];
                    int otherRight = otherX + BattleLogic.boundsBox[3];
                    if (otherLeft <= right && otherRight >= left) {
                        int attacker;
                        int attackerAction;
                        int counter;
                        // The counter action is stat 9 of the attacker's action, or that same
                        // action when the stat is -1; the attacker is side's attribute 1.
                        if ((counter = BattleLogic.getUnitStat(
                                attackerAction = BattleLogic.getAttr(attacker = BattleLogic.getAttr(side, 1), 0),
                                9)) == -1) {
                            counter = attackerAction;
                        }
                        controlled[attacker] = true;
                        controlled[side] = true;
                        focusSide = -1;
                        BattleLogic.resolveAction(side, counter);
                        // Both windows close, and a combo count of 4 or more also refills side's
                        // hp.
                        BattleLogic.setAttr(side, 35, -1);
                        BattleLogic.setAttr(attacker, 35, -1);
                        BattleLogic.setAttr(side, 37, 0);
                        int combo;
                        if ((combo = BattleLogic.getAttr(side, 61) + 1) > 5) {
                            combo = -1;
                        }
                        if (combo >= 4) {
                            BattleLogic.setAttr(side, 41, BattleLogic.getAttr(side, 43));
                        }
                        return true;
                    }
                }
            } else if (BattleLogic.getAttr(other, 0) != 4) {
                // A failed roll builds charge for the attacker unless it is in action 4.
                BattleLogic.accumulateCharge(other, otherAction);
            }
        }
        return false;
    }

    /**
     * Drops what side is carrying (attribute 65). The cursor takes over as the dual mode target at
     * side's position, kept inside ±111 in x, and side's hit count in 66 resets.
     */
    public static void releaseCarry(int side) {
        if (BattleLogic.getAttr(side, 65) > 0) {
            BattleLogic.setAttr(side, 65, 0);
            controlled[2] = true;
            unitActs[2] = 6;
            BattleLogic.applyTeamChanges(unitActs);
            cursor.setLooping(false);
            targetX = BattleLogic.getPosX(side);
            targetZ = BattleLogic.getPosZ(side);
            if (targetX <= -112) {
                targetX = -111;
            }
            if (targetX >= 112) {
                targetX = 111;
            }
            BattleLogic.setAttr(side, 66, 0);
        }
    }

    /**
     * Works on copies of x and z. The clamped point only reaches callers through
     * BattleLogic.screenPoint, and the return value is true if any bound applied. Callers must read
     * screenPoint before the next call overwrites it. The square of ±115 is cut down to the diamond
     * |x| + |z| <= 115.
     */
    public static boolean clampToArena(int x, int z) {
        boolean clamped = false;
        if (x < -115) {
            x = -115;
            clamped = true;
        }
        if (x > 115) {
            x = 115;
            clamped = true;
        }
        if (z < -115) {
            z = -115;
            clamped = true;
        }
        if (z > 115) {
            z = 115;
            clamped = true;
        }
        int absZ;
        int edge;
        // edge carries the sign of -z, which lets both diamond tests below hold for either half of
        // the ring.
        if (z < 0) {
            absZ = -z;
            edge = 115;
        } else {
            absZ = z;
            edge = -115;
        }
        // the ring is a diamond: keep the point inside its slanted edges
        if ((x + 115) * 115 + z * edge < 0) {
            if (GameCanvas.isHeld(32784L, 32784L)) {
                z = (x + 115) * -edge / 115;
            } else {
                x = -115 + absZ;
            }
            clamped = true;
        } else if ((x - 115) * -115 + z * edge < 0) {
            if (GameCanvas.isHeld(65600L, 65600L)) {
                z = (x - 115) * edge / 115;
            } else {
                x = 115 - absZ;
            }
            clamped = true;
        }
        BattleLogic.screenPoint[0] = x;
        BattleLogic.screenPoint[1] = 0;
        BattleLogic.screenPoint[2] = z;
        return clamped;
    }

    /**
     * Paints a fight frame: black background, the ring as triangles around the camera, crowd, back
     * ropes with shadows, posts, units, front ropes, the tutorial box and the HUD. A shake raises
     * the camera by shakeOffset.
     */
    public final void draw(Graphics g) {
        int camX = cameraX;
        int camY = cameraY;
        if (shaking >= 0) {
            camY -= shakeOffset;
        }
        fillRect(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0);
        // Two triangles make the ring diamond, 280 wide, 70 up and 90 down from the camera; the
        // next four add an 18-pixel apron along the lower edges.
        fillTriangle(g, camX - 140, camY, camX, camY - 70, camX + 140, camY, -2829095);
        fillTriangle(g, camX - 140, camY, camX, camY + 90, camX + 140, camY, -2829095);
        fillTriangle(g, camX - 140, camY + 18, camX - 140, camY, camX, camY + 90, -15461356);
        fillTriangle(g, camX - 140, camY + 18, camX, camY + 90, camX, camY + 90 + 18, -15461356);
        fillTriangle(g, camX + 140, camY + 18, camX + 140, camY, camX, camY + 90, -15461356);
        fillTriangle(g, camX + 140, camY + 18, camX, camY + 90, camX, camY + 90 + 18, -15461356);
        crowd.setPosition(camX, camY - GameCanvas.spriteSets[7].frameHeights[1] + 22);
        crowd.draw(g);
        GameCanvas.spriteSets[8].paintFrame(g, 4, camX, camY, 0);
        // Back ropes run from the far post (camY - 45) to the side posts (±95) and are drawn
        // before the units.
        drawRope(g, camX, camY - 45, camX - 95, camY + 2, true);
        drawRope(g, camX, camY - 45, camX + 95, camY + 2, true);
        GameCanvas.spriteSets[8].paintFrame(g, 1, camX, camY - 45, 0);
        GameCanvas.spriteSets[8].paintFrame(g, 2, camX + 95 - 6, camY + 2 + 1, 0);
        GameCanvas.spriteSets[8].paintFrame(g, 3, camX - 95 + 6, camY + 2 + 1, 0);
        drawRopeShadow(g, camX, camY + 67, camX - 95, camY + 2);
        drawRopeShadow(g, camX, camY + 67, camX + 95, camY + 2);
        for (int side = 0; side < 2; side++) {
            int offsetX = BattleLogic.getAttr(side, 29);
            int offsetY = BattleLogic.getAttr(side, 30);
            BattleLogic.placeSprite(side, true);
            BattleLogic.units[side].setPosition(BattleLogic.units[side].getX() + offsetX,
                    BattleLogic.units[side].getY() + offsetY);
        }
        if (controlled[2]) {
            BattleLogic.projectPoint(targetX, 0, targetZ);
            cursor.setPosition(cameraX + BattleLogic.screenPoint[0], cameraY + BattleLogic.screenPoint[1]);
        }
        if (focusSide != -1) {
            int other = opponent(focusSide);
            BattleLogic.units[other].setPosition(BattleLogic.units[focusSide].getX(),
                    BattleLogic.units[focusSide].getY());
            if (BattleLogic.getAttr(focusSide, 0) == 69) {
                int facing = BattleLogic.units[focusSide].facing == 2 ? 0 : 2;
                BattleLogic.units[other].facing = facing;
            }
            if (BattleLogic.getAttr(focusSide, 65) > 0) {
                cursor.facing = BattleLogic.units[focusSide].facing;
                cursor.setPosition(BattleLogic.units[focusSide].getX(), BattleLogic.units[focusSide].getY());
            }
            BattleLogic.paintBattle(g);
            controlled[1 - focusSide] = false;
        } else {
            // draw the unit further back first
            int current = 0;
            int step = 1;
            if (BattleLogic.units[0].getY() > BattleLogic.units[1].getY()) {
                current = 1;
                step = -1;
            }
            int second;
            if (BattleLogic.getUnitStat(BattleLogic.getAttr(second = current ^ 1, 0), 2) == 4
                    && BattleLogic.units[0].getY() == BattleLogic.units[1].getY()) {
                current = second;
                step = -step;
            }
            for (int i = 0; i < 2; i++) {
                if (controlled[current] && BattleLogic.getAttr(current, 65) == 1) {
                    cursor.facing = BattleLogic.units[current].facing;
                    cursor.setPosition(BattleLogic.units[current].getX(), BattleLogic.units[current].getY());
                }
                current += step;
            }
            BattleLogic.paintBattle(g);
        }
        drawRope(g, camX, camY + 67, camX - 95, camY + 2, false);
        drawRope(g, camX, camY + 67, camX + 95, camY + 2, false);
        GameCanvas.spriteSets[8].paintFrame(g, 0, camX, camY + 67 + 6, 0);
        if (inSpecial) {
            boolean waiting = scriptCommand == -1 && scriptMove == -1 && scriptAction == -1;
            int textId = script[scriptStep << 2];
            int boxHeight = 110;
            if (GameCanvas.portrait) {
                boxHeight = GameCanvas.screenHeight / 3;
            }
            StageData.fillPanel(g, 0, GameCanvas.screenHeight - boxHeight, GameCanvas.screenWidth,
                    GameCanvas.screenHeight);
            int iconY = GameCanvas.screenHeight - GameCanvas.spriteSets[3].frameHeights[48];
            GameCanvas.selectFont();
            int textY = GameCanvas.screenHeight - boxHeight + 5;
            int textWidth = GameCanvas.screenWidth - 10;
            int textHeight;
            if (waiting) {
                textHeight = boxHeight - 5 - GameCanvas.spriteSets[3].frameHeights[48];
            } else {
                textHeight = boxHeight - 5 - GameCanvas.spriteSets[3].frameHeights[28];
            }
            GameCanvas.drawTextBox(g, textId, 5, textY, textWidth, textHeight, 0, 3);
            if (waiting) {
                GameCanvas.spriteSets[3].paintFrame(g, 48,
                        (GameCanvas.screenWidth >> 1) - (GameCanvas.spriteSets[3].frameWidths[48] >> 1), iconY, 0);
            }
        }
        drawHud(g);
    }

    private static void drawRope(Graphics g, int x1, int y1, int x2, int y2, boolean withShadow) {
        if (withShadow) {
            drawRopeShadow(g, x1, y1, x2, y2);
        }
        g.setColor(-9567485);
        y1 -= 14;
        y2 -= 14;
        for (int strand = 0; strand < 3; strand++) {
            for (int line = 0; line < 2; line++) {
                g.drawLine(x1, y1 + line, x2, y2 + line);
            }
            y1 -= 8;
            y2 -= 8;
        }
    }

    private static void drawRopeShadow(Graphics g, int x1, int y1, int x2, int y2) {
        y1 -= 7;
        y2 -= 7;
        g.setColor(-6579301);
        g.drawLine(x1, y1, x2, y2);
    }

    private static void drawHud(Graphics g) {
        int action = BattleLogic.getAttr(0, 0);
        boolean showPrompt = !wasBlocked && (action == 3 || action == 89 || action == 90 || action == 95
                || action == 96 || action == 97 || action == 86);
        if (inSpecial && scriptCommand != 0 && scriptCommand != 68 || intro) {
            showPrompt = false;
        }
        fillRect(g, 0, 0, GameCanvas.screenWidth, 14, 0);
        short capWidth = GameCanvas.spriteSets[3].frameWidths[50];
        short tileWidth = GameCanvas.spriteSets[3].frameWidths[52];
        for (int x = capWidth; x < GameCanvas.screenWidth - capWidth; x += tileWidth) {
            GameCanvas.spriteSets[3].paintFrame(g, 52, x, 14, 0);
        }
        GameCanvas.spriteSets[3].paintFrame(g, 50, 0, 14, 0);
        GameCanvas.spriteSets[3].paintFrame(g, 51, GameCanvas.screenWidth - GameCanvas.spriteSets[3].frameWidths[51], 14, 0);
        int barWidth;
        int innerWidth = (barWidth = GameCanvas.screenWidth / 2 - 15 - 15) - 2;
        int leftSpecial = BattleLogic.getAttr(0, 45) * innerWidth / 999;
        fillRect(g, 15, 3, barWidth, 6, -7471104);
        fillRect(g, 16, 4, innerWidth, 4, 0);
        // a full special bar blinks
        if ((GameCanvas.currentTime() & 0x3ff) < 512 || BattleLogic.getAttr(0, 45) < 999) {
            fillRect(g, 16, 4, leftSpecial, 4, 16777215);
        }
        int leftEnergy = BattleLogic.getAttr(0, 42);
        leftBarColor = -3407872;
        if (leftLastValue != leftEnergy) {
            leftLastValue = leftEnergy;
            leftBarColor = -65536;
        }
        int leftFill = BattleLogic.getAttr(0, 42) * innerWidth / BattleLogic.getAttr(0, 44);
        fillRect(g, 15, 11, barWidth, 5, -7471104);
        fillRect(g, 16, 12, innerWidth, 3, 0);
        fillRect(g, 16, 12, leftFill, 3, leftBarColor);
        int rightX = GameCanvas.screenWidth - 15 - barWidth;
        fillRect(g, rightX, 3, barWidth, 6, -7471104);
        fillRect(g, rightX, 11, barWidth, 5, -7471104);
        rightX++;
        int rightSpecial = BattleLogic.getAttr(1, 45) * innerWidth / 999;
        fillRect(g, rightX, 4, innerWidth, 4, 0);
        if ((GameCanvas.currentTime() & 0x3ff) < 512 || BattleLogic.getAttr(1, 45) < 999) {
            fillRect(g, rightX + innerWidth - rightSpecial, 4, rightSpecial, 4, 16777215);
        }
        int rightEnergy = BattleLogic.getAttr(1, 42);
        rightBarColor = -3407872;
        if (rightLastValue != rightEnergy) {
            rightLastValue = rightEnergy;
            rightBarColor = -65536;
        }
        int rightFill = BattleLogic.getAttr(1, 42) * innerWidth / BattleLogic.getAttr(1, 44);
        fillRect(g, rightX, 12, innerWidth, 3, 0);
        fillRect(g, rightX + innerWidth - rightFill, 12, rightFill, 3, rightBarColor);
        GameCanvas.selectFont();
        if (BattleLogic.playerId >= 10) {
            GameCanvas.drawCharCodes(g, GameCanvas.encodeText(BattleLogic.playerName), GameCanvas.screenWidth >> 5,
                    16, 0);
        } else {
            GameCanvas.drawText(g, StageData.unitNames[BattleLogic.playerId], GameCanvas.screenWidth >> 5, 16,
                    0);
        }
        if (BattleLogic.opponentId >= 10) {
            GameCanvas.drawCharCodes(g, GameCanvas.encodeText(BattleLogic.opponentName),
                    GameCanvas.screenWidth - (GameCanvas.screenWidth >> 5), 16, 8);
        } else {
            GameCanvas.drawText(g, StageData.unitNames[BattleLogic.opponentId],
                    GameCanvas.screenWidth - (GameCanvas.screenWidth >> 5), 16, 8);
        }
        if (showPrompt) {
            StageData.drawSoftKey(g, 2, 268);
        }
        StageData.drawSoftKey(g, 0, 81);
        if (intro) {
            int width;
            int rest = (width = GameCanvas.screenWidth) % 4;
            int quarter = width / 4;
            int barLength = introEffectTick * quarter + rest;
            g.setColor(12128528);
            g.fillRect(0, (GameCanvas.screenHeight >> 1) - GameCanvas.spriteSets[6].frameHeights[0] / 3, barLength,
                    2 * (GameCanvas.spriteSets[6].frameHeights[0] / 3));
            int half;
            int halfRest = (half = GameCanvas.screenWidth >> 1) % 4;
            int halfQuarter = half / 4;
            int menuX = introEffectTick * halfQuarter + halfRest;
            introCount.setPosition(menuX, GameCanvas.screenHeight >> 1);
            introCount.draw(g);
        }
        if (chargeLevel > 0) {
            int frame = 1 + (chargeLevel - 1) * 3;
            GameCanvas.spriteSets[6].paintFrame(g, frame, 15 + (GameCanvas.spriteSets[6].frameWidths[frame] >> 1),
                    GameCanvas.screenHeight - 18 - (GameCanvas.spriteSets[6].frameHeights[frame] >> 1), 0);
        }
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        g.setColor(color);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public static void unpackColors(byte[] data, int srcIdx, int srcLen, int[] destPx, int destLen) {
        int srcEnd = srcIdx + srcLen;
        int fastEnd = srcIdx + (srcLen >> 2 << 2);
        int destIdx = 0;
        for (; srcIdx < fastEnd; srcIdx += 4) {
            destPx[destIdx] = data[srcIdx] << 24 & ~0xffffff | data[srcIdx + 1] << 16 & 0xff0000
                    | data[srcIdx + 2] << 8 & 0xff00 | data[srcIdx + 3] & 0xff;
            destIdx++;
        }
        // a trailing partial word is packed from the high byte down
        if (fastEnd < srcEnd) {
            destPx[destIdx] = 0;
            for (int byteIndex = 3; byteIndex > 0 && srcIdx < srcEnd; byteIndex--, srcIdx++) {
                destPx[destIdx] |= data[srcIdx] << (byteIndex << 3) & 255 << (byteIndex << 3);
            }
            destIdx++;
        }
        while (destIdx < destLen) {
            destPx[destIdx++] = 0;
        }
    }

    public static void nextScriptStep() {
        if (++scriptStep >= 7) {
            BattleLogic.reset();
            inSpecial = false;
            script = null;
            if (active) {
                GameCanvas.releaseCharAssets();
                advance();
                return;
            }
        } else {
            // each step holds: text, move, action, command
            scriptCommand = script[(scriptStep << 2) + 3];
            scriptMove = script[(scriptStep << 2) + 1];
            scriptAction = script[(scriptStep << 2) + 2];
            if (scriptMove != -1) {
                scriptAction = -1;
                scriptCommand = -1;
                activeSide = 1;
                specialMove = -1;
                pathLength = 1;
                pathIndex = -1;
                path[0] = scriptMove;
                ScriptVm.tick(1);
            }
            if (scriptAction != -1) {
                scriptMove = -1;
                scriptCommand = -1;
                BattleLogic.resolveAction(1, scriptAction);
            }
            if (scriptCommand != -1) {
                scriptMove = -1;
                scriptAction = -1;
            }
        }
    }
}
