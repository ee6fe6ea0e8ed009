/*
 * Runs a two-wrestler fight. Each unit's state lives in unitAttrs, 71 ints per unit: 0 is the
 * current action, 1 the opposing unit, 2 to 4 the integer position and 5 to 7 its 20.12 copy. Each
 * action's data lives in unitTable, 135 shorts per action id. Input goes triggerAction →
 * findCommand → resolveAction, which drops or rewrites the action or starts a scripted BattleState
 * path; tryMove then commits it, choosing animation rows through applyTeamChanges, facing,
 * velocity, timers and reach bounds. Conversions share the scratch arrays moveDelta and
 * screenPoint, so read each result before the next call.
 */
import javax.microedition.lcdui.Graphics;

final class BattleLogic {
  /**
   * Length of the chain built by initFreeList; allocUnit grows it by one while it is at most 5,
   * and 0 leaves freeList null.
   */
  static int freeCount;
  /**
   * Index into freeList read by freeUnit, which acts only while it is below 5.
   */
  static int nextFree;
  static int reserve;
  /**
   * Chain built by initFreeList: entry i holds i + 1 and the last entry holds -1; its values are
   * passed to GameCanvas.saveProgress.
   */
  static int[] freeList;
  /**
   * Sprites of side 0 and side 1; resetBattle creates both and resetUnits clears both.
   */
  static SpriteObject[] units;
  static short[] unitTable;
  static int[] offsetX;
  // 71 attribute slots per unit
  static int[] unitAttrs;
  /**
   * Scratch pair written by projectToScreen (screen x, screen y) and by setFacing (attachment
   * offset x, 0); callers read it right after the call because the next one overwrites it.
   */
  static int[] moveDelta;
  /**
   * Scratch triple written by toWorldPoint (world x, 0, world z) and projectPoint; after a true
   * BattleState.clampToArena the code here reads [0] and [2] as the in-arena point.
   */
  static int[] screenPoint;
  /**
   * Output of computeBounds in world units: [0] left x, [1] top z, [2] bottom z, [3] right x, so
   * [2] and [3] are not in left, top, right, bottom order.
   */
  static int[] boundsBox;
  public static int playerId;
  static int opponentId;
  static String message;
  static byte[] flagBytes;
  static byte[] turnFlags;
  static int[] tmpSlots;
  /**
   * 17 entries per slot; computeDamage raises damage by entries 13 and 15 of the attacker's slot
   * as percentages.
   */
  static int[] growthTable;
  /**
   * Number of animation rows for each act id in moveTable.
   */
  static byte[] rowCounts;
  /**
   * Act id now shown by unit 0, unit 1 and the cursor (index 2); -1 means none, which makes
   * applyTeamChanges treat the next id as a change.
   */
  static byte[] currentIds;
  /**
   * Owner column of the row each of the three sprites last took; paintBattle uses it to pick that
   * sprite's rows when nobody has the focus.
   */
  static byte[] currentFlags;
  /**
   * moveTable[act][row] holds {sequence id, owner, mirror}: owner 0 is the acting unit, 1 its
   * partner, 2 the cursor; mirror 1 flips the row's box in computeBounds.
   */
  static short[][][] moveTable;
  /**
   * Upper bound on act ids that paintBattle draws; ids outside 0 to tableSize - 1 are skipped.
   */
  static byte tableSize;
  /**
   * Rows of four bytes; resetState fills rows 0 and 1 with 4 and copyStateRow copies one row into
   * another.
   */
  static byte[][] stateRows;
  static byte[][] pendingRows;
  /**
   * Passed to showSequence for the opponent's sprite in resetBattle, as commandTable is for the
   * player's.
   */
  static byte[][] defaultRows;
  /**
   * Seven rows of two bytes, rebuilt by resetActionTable and passed to showSequence for the
   * player's sprite.
   */
  static byte[][] commandTable;
  public static byte[][] rowBytes;
  public static byte[] byteBuffer;
  static String lastMessage;
  /**
   * Within this class recoveryScale feeds computeRecovery, aggressionScale feeds computeDamage,
   * accumulateCharge and getRangeBonus, counterScale feeds getCounterBonus, reactionScale feeds
   * computeCounterChance and guardScale feeds computeCounterTime.
   */
  static int recoveryScale;
  static int aggressionScale;
  static int healthScale;
  static int counterScale;
  static int reactionScale;
  static int stunScale;
  static int guardScale;
  // Custom wrestlers: ids from 10 name these character files in order.
  static String[] characterFiles;
  // 23 values per roster id: style first, then power (3), skill (4), stamina (5), vitality (6).
  static short[] generals;
  // 6 values per move set: the special move, the path length, then up to four path phases.
  static int[] moveSetTable;
  static String playerName;
  static String opponentName;
  static byte[] playerStats;
  static byte[] opponentStats;
  static byte[][] playerTeam;
  static byte[][] opponentTeam;

  /**
   * Detaches both sprites: each one's sprite set entry and pixel data are dropped and its size
   * zeroed before the slot is nulled; a slot that is already null stays null.
   */
  public static void resetUnits() {
    for (int slot = 0; slot < 2; slot++) {
      if(units[slot] != null) {
        SpriteObject unit = units[slot];
        GameCanvas.spriteSets[unit.engineSlot] = null;
        unit.animator = null;
        unit.pixels = null;
        unit.layerFrameCounts = null;
        unit.width = 0;
        unit.height = 0;
      }
      units[slot] = null;
    }
  }

  /**
   * Zeros the first two bytes of every allocated row, then writes the fixed defaults; rows 1, 3, 4
   * and 5 must exist, since the defaults are written without the null check.
   */
  static void resetActionTable() {
    for (int row = 0; row < 7; row++) {
      if(commandTable[row] != null) {
        for(int col = 0; col < 2; col++) {
          commandTable[row][col] = 0;
        }
      }
    }
    commandTable[5][0] = 2;
    commandTable[5][1] = 7;
    commandTable[3][0] = 2;
    commandTable[1][0] = 1;
    commandTable[4][1] = 7;
  }

  /**
   * Puts the match back to its opening state; the command table is rebuilt through
   * resetActionTable, so its rows must already be allocated.
   */
  static void resetState() {
    message = "";
    for (int idx = 0; idx < 3; idx++) {
      turnFlags[idx] = 0;
    }
    for (int col = 0; col < 4; col++) {
      stateRows[0][col] = 4;
      stateRows[1][col] = 4;
    }
    BattleState.frameCounter = 0;
    resetActionTable();
    BattleState.stepIndex = 0;
    BattleState.phase = 0;
    BattleState.storyMatch = 0;
    StageData.paused = false;
  }

  static void copyStateRow(int src, int dst) {
    stateRows[dst][0] = stateRows[src][0];
    stateRows[dst][1] = stateRows[src][1];
    stateRows[dst][2] = stateRows[src][2];
    stateRows[dst][3] = stateRows[src][3];
  }

  /**
   * The test is on freeCount, not on count: with freeCount 0 the list is null whatever count is.
   * Example: count 3 gives {1, 2, 3, -1}.
   */
  static void initFreeList(int count) {
    if(freeCount == 0) {
      freeList = null;
      return;
    }
    freeList = new int[count + 1];
    for (int idx = 0; idx < count; idx++) {
      freeList[idx] = idx + 1;
    }
    freeList[count] = -1;
  }

  static void allocUnit(int kind) {
    // Grows only while freeCount is at most 5, so the chain never passes six slots; kinds below 10
    // first load that stage's unit name.
    if(5 >= freeCount) {
      if(10 > kind) {
        loadUnitName(kind);
      }
      // Grows the list by one slot. Saving uses the entry before the new end, the new slot.
      initFreeList(++freeCount);
      // Example: freeCount 2 becomes 3, the list is {1, 2, 3, -1} and slot 3 is saved.
      GameCanvas.saveProgress(freeList[freeCount - 1]);
    }
  }

  static void freeUnit(int kind) {
    // Saves the entry at nextFree only while it is below 5; freeList must already be built, since
    // this path never builds it.
    if(5 > nextFree) {
      if(10 > kind) {
        loadUnitName(kind);
      }
      GameCanvas.saveProgress(freeList[nextFree]);
    }
  }

  /**
   * The stage must be loaded before its unit name is read; the state row 0 is then copied into row
   * 1.
   */
  private static void loadUnitName(int index) {
    StageData.loadStage(index);
    message = GameCanvas.getText(StageData.unitNames[index]);
    copyStateRow(0, 1);
  }

  /**
   * Ends the scripted and paired control of the match: no sequence runs, no side holds the focus
   * and the enemy's orders are dropped. The units keep their sprites and attributes, since the rest
   * of the frame still reads them.
   */
  static void reset() {
    BattleState.activeSide = -1;
    BattleState.focusSide = -1;
    BattleState.pathLength = 0;
    BattleState.clearOrders();
  }

  /**
   * The run is finished: the wrestlers' sprites are dropped and the progress is saved in each slot
   * of the list up to its -1, or in slot 0 when there is no list.
   */
  static void resetUnitsForFinish(int[] slots) {
    resetUnits();
    if(slots == null) {
      GameCanvas.saveProgress(0);
      return;
    }
    for (int idx = 0; slots[idx] >= 0; idx++) {
      GameCanvas.saveProgress(slots[idx]);
    }
  }

  /**
   * The action the other side ends in when a command is carried out: an attack's hit reaction
   * (stat 10), or else the partner's paired action (stat 11).
   */
  static int actionForCommand(int command) {
    int reaction = getHitReaction(command);
    if(reaction != -1) return reaction;
    return getUnitStat(command, 11);
  }

  /**
   * Guard and block actions are state group 3.
   */
  static boolean isGuarding(int unit) {
    return getUnitStat(getAttr(unit, 0), 2) == 3;
  }

  /**
   * Checks and rewrites a command before tryMove commits it. Position gates drop it (action -1),
   * some moves start a scripted walk instead, low health and attr 65 swap in variants, and a
   * successful move is followed by the partner's paired action. It can recurse once through action
   * 0, which hands action 1 to the target.
   */
  public static void resolveAction(int unit, int action) {
    int targetUnit = getAttr(unit, 1);
    int posX = getPosX(unit);
    int posZ = getPosZ(unit);
    int targetPosX = getPosX(targetUnit);
    int targetPosZ = getPosZ(targetUnit);
    // Action 22 counts up in attr 70 and the third in a row becomes action 28, ending any script.
    // Example: attr 70 at 2 gives 3 > 2, so action 28 and attr 70 back to 0.
    if(action == 22) {
      BattleState.focusSide = -1;
      int count = getAttr(unit, 70);
      if(++count > 2) {
        action = 28;
        BattleState.activeSide = -1;
        count = 0;
      }
      setAttr(unit, 70, count);
    }

    // 45 needs x in -40..40 and |z| at most 40; for example (41, 0) is dropped.
    if(action == 45
    && (posX < -40 || posX > 40 || (posZ > 0 ? posZ : -posZ) > 40))
    {
      action = -1;
    }

    // 43 tests the target's x within ±50 but the unit's own z.
    if(action == 43
    && (targetPosX > 50 || targetPosX < -50 || (posZ > 0 ? posZ : -posZ) > 40))
    {
      action = -1;
    }

    // Same 40-unit square as action 45.
    if((action == 34 || action == 42 || action == 10)
    && ((posX > 0 ? posX : -posX) > 40 || (posZ > 0 ? posZ : -posZ) > 40))
    {
      action = -1;
    }

    // 84 works only at the ring edge as isOnEdge defines it.
    if(action == 84
    && !isOnEdge(posX, posZ))
    {
      action = -1;
    }

    // 53 and 49 need the target in action 88. If it is more than 20 away (squared distance over
    // 400; dx 15, dz 15 gives 450), a one-step phase-5 script walks the unit there instead and the
    // target's attrs 40 and 67 are set to 20000 and 1.
    if(action == 53 || action == 49) {
      if(getAttr(targetUnit, 0) != 88) action = -1;
      else {
        int dx = targetPosX - posX;
        int dz = targetPosZ - posZ;
        if((dx * dx + dz * dz) > 400) {
          BattleState.activeSide = unit;
          BattleState.specialMove = action;
          BattleState.pathLength = 1;
          BattleState.pathIndex = -1;
          BattleState.path[0] = 5;
          ScriptVm.tick(unit);
          action = -1;
          setAttr(targetUnit, 40, 20000);
          setAttr(targetUnit, 67, 1);
        }
      }
    }
    // Acting ends this unit's focus, so tryMove may pick a new focus side.
    if(BattleState.focusSide == unit) BattleState.focusSide = -1;
    // Low-health variants: 4 becomes 98, a stance (3 or 97) becomes 97 and 89 becomes 95; every
    // test reads the original action, so one rewrite cannot trigger another.
    if(isLowHealth(unit)) {
      int original = action;
      if(action == 4) action = 98;
      if(isStance(original)) action = 97;
      if(original == 89) action = 95;
    }
    if(getAttr(unit, 66) >= 3 ) {
      BattleState.releaseCarry(unit);
    }
    // While attr 65 is 1, actions 4 and 16 are swapped for 18 and 20.
    if(getAttr(unit, 65) == 1) {
      if(action == 4) action = 18;
      else if(action == 16)
        action = 20;
    }
    if(action < 0)  return;
    // The absolute x gap is tested against 0, so any horizontal gap at all sends 68, 62, 16 and 20
    // into a one-step phase-5 script instead of an immediate move.
    if((action == 68 || action == 62 || action == 16 || action == 20)
    && (getPosX(unit) - getPosX(targetUnit) > 0 ? getPosX(unit) - getPosX(targetUnit) : -(getPosX(unit) - getPosX(targetUnit))) > 0 ) {

        BattleState.activeSide = unit;
        BattleState.specialMove = action;
        BattleState.pathLength = 1;
        BattleState.pathIndex = -1;
        BattleState.path[0] = 5;
        ScriptVm.tick(unit);
        return;
    }

    // Action 28 adds a damage value, computed as for action 29 with action 28's flags and the
    // unit's attr 54 slot, to the target's attr 63 unless the target is at low health; while that
    // total is below 30 the move becomes 30.
    if(action == 28) {
      BattleState.focusSide = -1;
      if(!isLowHealth(targetUnit)) {
        int damage = computeDamage(29, unit, getUnitStat(action, 17), getAttr(unit, 54));
        int newValue = getAttr(targetUnit, 63) + damage;
        setAttr(targetUnit, 63, newValue);
        if(30 > newValue) action = 30;
      }

    }

    if(action < 0) return;
    // Kept because tryMove overwrites attr 0 before the stance test below.
    int previousType = getAttr(unit, 0);
    // Charge accrues only when the move and the partner's paired action (stat 11) are both
    // accepted and attr 35, which tryMove sets to the action's stat 3, is negative.
    if(tryMove(unit, action)) {
      int partnerAction;
      if((partnerAction = getUnitStat(action, 11)) >= 0 && tryMove(targetUnit, partnerAction)
      && getAttr(unit, 35) < 0)
      {
        accumulateCharge(unit, action);
      }
    }
    // Leaving a non-stance with action 0 sets attr 13 and makes the target take action 1.
    if(action == 0 && !isStance(previousType)) {
      setAttr(unit, 13, 1);
      resolveAction(targetUnit, 1);
    }
    // When both sides' acts have one row each, focus is cleared and both sides are controlled
    // again.
    if(getActionCount(0) != 1 || getActionCount(1) != 1) return;
    BattleState.focusSide = -1;
    BattleState.controlled[1] = true;
    BattleState.controlled[0] = true;
  }

  public static void setAttr(int unit, int attr, int value)
  {
    // Attributes are stored unit by unit, so unit 1's attr 0 is index 71.
    unitAttrs[attr + (unit * 71)] = value;
  }

  public static int getAttr(int unit, int attr)
  {
    return unitAttrs[unit * 71 + attr];
  }

  /**
   * Input entry: the mask becomes a command through findCommand, is filtered, then goes to
   * resolveAction; a command of -1 at any stage does nothing.
   */
  public static void triggerAction(int unit, int action) {
    int command = findCommand(unit, action);
    // Mask -1 cancels whatever findCommand matched.
    if(action == -1) command = -1;
    // During a special sequence only the scripted command passes, except that 42 is accepted in
    // place of 34.
    if(BattleState.inSpecial
    && BattleState.scriptCommand != -1
    && BattleState.scriptCommand != command
    && (command != 42 || BattleState.scriptCommand != 34))
      return;

    // Command 0 from a stance resets attr 63, the total that action 28 builds in resolveAction.
    if(command == 0 && isStance(getAttr(unit, 0)))
      setAttr(unit, 63, 0);

    // Commands with flag 0x2000 are blocked when the chosen style is 0 or 3.
    if(command != -1)
      if((getUnitStat(command, 17) & 0x2000) != 0 && (BattleState.chosenStyle == 3 || BattleState.chosenStyle == 0))
          command = -1;

    // The range for command 51 is always measured between units 0 and 1, whichever unit acts; more
    // than 20 apart (squared 400) drops it.
    int posX = getPosX(0);
    int posZ = getPosZ(0);
    int targetPosX = getPosX(1);
    int targetPosZ = getPosZ(1);
    int dx = posX - targetPosX;
    int dz = posZ - targetPosZ;
    if(command == 51
    && dx * dx + dz * dz > 400)
    {
      command = -1;
    }

    if(command >= 0)
        resolveAction(unit, command);
  }

  /**
   * True within 20 of the x axis in z and at or beyond x ±112; (115, 10) is on the edge, (115, 20)
   * and (100, 0) are not.
   */
  public static boolean isOnEdge(int posX, int posZ) {
    if((posZ > 0 ? posZ : -posZ) < 20
    && (posX >= 112 || posX <= -112))
    {
      return true;
    }
    return false;
  }

  /**
   * Commits action to unit: attr 0, act rows, looping, facing, velocity for action 91, timers,
   * reach bounds and paired placement. Returns false only when the move is replaced by a scripted
   * walk; every other path returns true.
   */
  public static boolean tryMove(int unit, int action) {
    int posX = getPosX(unit);
    int posZ = getPosZ(unit);
    int targetUnit;
    int targetType = getAttr(targetUnit = getAttr(unit, 1), 0);
    int unitType = getAttr(unit, 0);

    int flags = getUnitFlags(action);
    int unitGroup = getUnitStat(unitType, 2);
    int actionGroup = getUnitStat(action, 2);
    if(unitType == 14) BattleState.handleSpecial(unit);
    // A unit in action 0 whose target is in action 1, outside the 40-unit square, is first walked
    // by a one-step phase-2 script, and attr 0 is left unchanged on this path.
    if((BattleState.activeSide < 0
    && unitType == 0
    && targetType == 1)
    && ((posX > 0 ? posX : -posX) > 40 || (posZ > 0 ? posZ : -posZ) > 40)) {
        BattleState.activeSide = unit;
        BattleState.specialMove = action;
        BattleState.pathLength = 1;
        BattleState.pathIndex = -1;
        BattleState.path[0] = 2;
        ScriptVm.tick(unit);
        if(action == 0) {
          // Busy-waits by stepping the sprite, so BattleState.animationDone must eventually become true
          // for this unit.
          while(!BattleState.animationDone(unit))
            units[unit].update();
        }
        return false;
    }

    // Side 1's action 81 is replaced by 76 during a special sequence.
    if(BattleState.inSpecial && unit == 1 && action == 81)
      action = 76;

    // Bit 0 of StageData.flagsA records that the player used one of these actions.
    if(unit == 0 && (action == 4 || action == 22 || action == 12 || action == 8 || action == 53 || action == 16 || action == 98))
      StageData.flagsA |= 1;

    // attr 68 counts the steps of the homing type 92 below; it is kept only while action 91 is
    // involved.
    if(action != 91
    && unitType != 91)
      setAttr(unit, 68, 0);
    // Action 38 snaps the unit onto the target's x, and posX keeps that value for the checks
    // below.
    if(action == 38)
    {
      posX = getPosX(targetUnit);
      setPosX(unit, posX);
    }

    // The drift values read by placeSprite are cleared so the old move's offset does not carry
    // over.
    setAttr(unit, 18, 0);
    setAttr(unit, 19, 0);
    setAttr(unit, 20, 0);
    int targetFlags = getUnitFlags(targetType);
    int shiftX = 0;
    if((targetFlags & 8) != 0)
    {
      BattleState.triggerEffect();
    }

    BattleState.penaltyTimer = -1;
    // Mapped before attr 0 changes; the result depends on the unit's z and attr 65, see
    // mapActionType.
    int resolved = mapActionType(unit, action);
    boolean looping = getUnitStat(action, 1) == 1;
    // Action 88 pins the unit to the side it is on, x ±115 with y and z 0; x 0 stays 0.
    if(action == 88) {
      if(posX > 0) posX = 115;

      if(posX < 0) posX = -115;
      setPosition(unit, posX, 0, 0);
    }

    // 86, 55 and 116 lift the unit to height 30, turn attr 31 toward the centre (-4096 when x > 0)
    // and set the draw shift in attr 29 to 12, positive when x > 0.
    if(action == 86
    || action == 55
    || action == 116)
    {
      setPosY(unit, 30);
      setAttr(unit, 31, posX > 0 ? -4096 : 4096);
      shiftX = posX > 0 ? 12 : -12;
    }

    if(action == 85)
      setPosY(unit, 0);

    // Flag 0x400 turns attr 31 toward the centre.
    if((flags & 0x400) != 0)
      setAttr(unit, 31, getPosX(unit) > 0 ? -4096 : 4096);

    // 48 is then treated as 46 and reverses attr 31, as 38 does.
    if(unitType == 48) {
      unitType = 46;
      setAttr(unit, 31, -getAttr(unit, 31));
    }
    if (unitType == 38) {
      setAttr(unit, 31, -getAttr(unit, 31));
    }

    int unitPosZ = getPosZ(unit);
    int targetPosX = getPosX(targetUnit);
    int targetPosZ = getPosZ(targetUnit);
    // For 57 and 118, if the two are fewer than 5 apart in z, the target is moved to 1 below the
    // unit's z.
    if((action == 57 || action == 118)
    && (targetPosZ - unitPosZ > 0 ? targetPosZ - unitPosZ : -(targetPosZ - unitPosZ)) < 5)
    {
        targetPosZ = unitPosZ - 1;
        setPosZ(targetUnit, targetPosZ);
    }
    // The action is committed here; every test above still saw the previous one in attr 0.
    setAttr(unit, 0, action);
    BattleState.unitActs[unit] = resolved;
    BattleState.controlled[unit] = true;
    // Rows are chosen before looping and focus are decided, since hasSpecialAction and
    // getActionCount read the new act.
    applyTeamChanges(BattleState.unitActs);
    setUnitLooping(unit, looping);
    boolean hasExtra = hasSpecialAction(BattleState.unitActs[unit]);
    // 84 and 85 set the draw shift to -10 when x is 0 or more and 10 when it is negative; 84 also
    // sets attr 31 from the same side.
    if(action == 84
    || action == 85)
    {
      int facing = 4096;
      shiftX = -10;
      if(posX < 0) {
        facing = -4096;
        shiftX = 10;
      }

      if(action == 84)
        setAttr(unit, 31, facing);
    }

    // Action 47, or leaving 45, turns the sprite round and reverses attr 31.
    int frame = units[unit].facing;
    if(unitType == 45
    || action == 47) {
        frame = frame == 2 ? 0 : 2;
        units[unit].setFacing(frame);
        setAttr(unit, 31, -getAttr(unit, 31));
    }

    // With no focus yet, an act with more than one row and no cursor row makes this unit the
    // focus: the target stops being controlled and, for act 49, takes the unit's facing. Facing is
    // then recomputed.
    if(BattleState.focusSide == -1) {
      if(getActionCount(unit) > 1 && !hasExtra) {
        BattleState.focusSide = unit;
        BattleState.controlled[targetUnit] = false;
        if(resolved == 49)
          units[targetUnit].setFacing(frame);
      }
      frame = computeFacing(unit);
      units[unit].setFacing(frame);
    }

    // With attr 65 at 1, an act without cursor rows, other than 3 and 80, calls releaseCarry; with
    // cursor rows the cursor stops being controlled instead.
    if(!hasExtra
    && (getAttr(unit, 65) == 1)
    && action != 3
    && action != 80)
    {
        BattleState.releaseCarry(unit);
    }

    if(hasExtra && getAttr(unit, 65) == 1)
      BattleState.controlled[2] = false;

    // Repeating 0 or 1 within the same state group replays the rows once without looping and
    // busy-waits until the animation ends.
    if(actionGroup == unitGroup
    && (action == 0 || action == 1))
    {
        applyTeamChanges(BattleState.unitActs);
        setUnitLooping(unit, false);
        while(!BattleState.animationDone(unit))
          units[unit].update();
    }
    // attr 35 gets the action's stat 3 and attr 37 restarts from 0.
    setAttr(unit, 35, getDuration(action));
    setAttr(unit, 37, 0);
    int targetSlot = getAttr(targetUnit, 54);
    if(GameCanvas.lastKey == 65 && action == 88)
      GameCanvas.vibrate(500);

    // Flag 0x1000 sets attr 39 to -1 except for 78, and attr 40 to -1 except for 79 and 80.
    if((flags & 0x1000) > 0) {
        if(action != 78)
            setAttr(unit, 39, -1);
        if(action != 80 && action != 79)
            setAttr(unit, 40, -1);
    }

    // Stat 16 lowers attr 41, floored at 0: with flag 2 clear it goes through getCounterBonus,
    // with it set through getRangeBonus. Example: attr 41 at 30 and a bonus of 50 leave 0.
    boolean isFlagged = (flags & 2) != 0;
    int counterBonus;
    if(!isFlagged && (counterBonus = getCounterBonus(unit, action)) > 0)
        setAttr(unit, 41, (0 >= getAttr(unit, 41) - counterBonus ? 0 : getAttr(unit, 41) - counterBonus));

    // A positive computeDamage result for the target lowers the acting unit's own attr 42, floored
    // at 0, and a player hit resets the combo count.
    int damage;
    if((damage = computeDamage(action, targetUnit, targetFlags, targetSlot)) > 0) {
        if(unit == 0)
            StageData.comboCount = 0;
        setAttr(unit, 42, (0 >= getAttr(unit, 42) - damage ? 0 : getAttr(unit, 42) - damage));
    }

    int rangeBonus;
    if(isFlagged && (rangeBonus = getRangeBonus(targetUnit, action)) > 0)
        setAttr(unit, 41, (0 >= getAttr(unit, 41) - rangeBonus ? 0 : getAttr(unit, 41) - rangeBonus));

    // attr 67 is cleared outside action 91 once attr 40 is negative.
    if(action != 91 && unitType != 91 && getAttr(unit, 40) < 0)
        setAttr(unit, 67, 0);

    // Action 91 sets a 20.12 velocity: speed << 12 on x, and ±409 × speed on z (about 0.1 per
    // speed unit) while |z| < 10.
    if(action == 91)
    {
      int speed = getAttr(unit, 59);
      int velX = speed << 12;
      int velZ = 0;
      if((unitPosZ > 0 ? unitPosZ : -unitPosZ) < 10)
        velZ = (unitPosZ < 0 ? -409 : 409) * speed;
      // Type 92 homes: it counts steps in attr 68 and steers at the target unless they coincide,
      // are over 230 apart (squared 52900), or share a z side with a target corner outside the
      // arena; then it aims at about ±57 on x and z on the far side of the centre.
      if(unitType == 92) {
        setAttr(unit, 68, getAttr(unit, 68) + 1);
        int dx = targetPosX - posX;
        int dz = targetPosZ - unitPosZ;
        if(dx == 0 && dz == 0 || dx * dx + dz * dz > 52900
        || targetPosZ * unitPosZ > 0 && (BattleState.clampToArena(targetPosX - 10, targetPosZ - 10)
        || BattleState.clampToArena(targetPosX + 10, targetPosZ + 10)))
        {
          dx = ((posX < 0 ? 115 : -115) >> 1) - posX;
          dz = ((unitPosZ < 0 ? 115 : -115) >> 1) - unitPosZ;
        }
        int absX = dx > 0 ? dx : -dx;
        int absZ = dz > 0 ? dz : -dz;
        velZ = 0;
        velX = 0;

        // The larger axis moves at full speed << 12, the other in proportion. Example: dx 30, dz
        // 10, speed 2 give velX 8192 and velZ 2730.
        if(absX >= absZ) {
            if(absX > 0) {
              velZ = (dz * speed << 12) / absX;
              velX = (dx * speed << 12) / absX;
            }
        } else {
          velZ = (dz * speed << 12) / absZ;
          velX = (dx * speed << 12) / absZ;
        }

        // If the next step leaves the arena the move reflects: x when the clamped x is at or left
        // of the unit, else z when the clamped z is at or below its z, else both.
        if(BattleState.clampToArena((posX << 12) + velX >> 12, (unitPosZ << 12) + velZ >> 12))
        {
            if(screenPoint[0] <= posX)
              velX = -velX;
            else if(screenPoint[2] <= unitPosZ)
                velZ = -velZ;
            else {
                velX = -velX;
                velZ = -velZ;
            }
        }
      } else {
        // Other types: 46 sets attr 67 and reverses x when the sprite faces 2; the rest follow
        // lastDirection (0 reverses x, 2 reverses z) or, with none, the signs of attrs 31 and 32.
        setAttr(unit, 68, 0);
        if(unitType == 46) {
          setAttr(unit, 67, 1);
          if(frame == 2) velX = -velX;
        } else {
          setAttr(unit, 67, 0);
          if(BattleState.lastDirection != -1) {
            if(BattleState.lastDirection == 0)
              velX = -velX;
            if(BattleState.lastDirection == 2)
              velZ = -velZ;
          } else {
            if(getAttr(unit, 31) < 0)
              velX = -velX;
            if(getAttr(unit, 32) < 0)
              velZ = -velZ;
          }
          // In phase 6 of a running script the move heads toward -z and away from the target on x;
          // special move 114 reverses x and stops z.
          if(BattleState.activeSide >= 0
          && BattleState.pathIndex < BattleState.pathLength
          && BattleState.phase == 6)
          {
            velZ = speed * -4096;
            velX = (posX > targetPosX ? 4096 : -4096) * speed;
            if(BattleState.specialMove == 114) {
              velX = -velX;
              velZ = 0;
            }
          }
        }
      }
      // attr 64: ×1.2 for 92; otherwise 250 × (100 + (29491 × (a² + a + 1) >> 16)) / 100 << 12,
      // with a from attr 49, or the target's attr 46 for type 46. Example: a = 2 gives 3, so 257
      // << 12.
      int scale = getAttr(unit, 64);
      if(unitType == 92) {
        scale = scale * 120 / 100;
      } else if(unitType == 46) {
        velX = -velX;
        scale = 250 * ((int) ((long) (29491 * getAttr(targetUnit, 46) * getAttr(targetUnit, 46) + 29491 * getAttr(targetUnit, 46) + 29491) >> 16)
                + 100) / 100 << 12;
      } else {
        scale = 250 * ((int) ((long) (29491 * getAttr(unit, 49) * getAttr(unit, 49) + 29491 * getAttr(unit, 49) + 29491) >> 16)
                + 100) / 100 << 12;
      }
      // Velocity goes into attrs 31, 21 and 23, the fixed position is resynced and the sprite
      // faces along its x velocity.
      setAttr(unit, 64, scale);
      setAttr(unit, 31, velX);
      setAttr(unit, 21, velX);
      setAttr(unit, 23, velZ);
      syncFixedPosition(unit);
      int facing = velX >= 0 ? 0 : 2;
      units[unit].setFacing(facing);
    }

    // Places a paired or pushing unit before the reaction offsets below are set.
    updateUnit(unit);
    int reaction;
    // With a hit reaction (stat 10) it is stored in attr 15, attr 12 is set, attr 14 gets the row
    // value and the cell-1 offset is saved as a world point in attrs 24 to 26.
    if((reaction = getHitReaction(action)) == -1) {
      setAttr(unit, 12, 0);
    } else {
      setAttr(unit, 15, reaction);
      setAttr(unit, 12, 1);
      setAttr(unit, 13, 0);
      setAttr(unit, 14, getRowValue(action));
      setFacing(unit, 1);
      setAttr(unit, 24, moveDelta[0]);
      setAttr(unit, 25, 0);
      convertStoredPoint(unit, 24);
    }
    // attr 34 is the start time read by getElapsedTime; attr 29 keeps the draw shift chosen above.
    setAttr(unit, 34, GameCanvas.currentTime());
    setAttr(unit, 38, 0);
    setAttr(unit, 29, shiftX);
    setAttr(unit, 30, 0);
    // Each side's reach is kept as world x from computeBounds, and the cursor's too in dual mode.
    if(unit == 0) {
      computeBounds(0);
      BattleState.playerReachMin = boundsBox[0];
      BattleState.playerReachMax = boundsBox[3];
    } else if(unit == 1) {
      computeBounds(1);
      BattleState.enemyReachMin = boundsBox[0];
      BattleState.enemyReachMax = boundsBox[3];
    }

    if(BattleState.dualMode) {
      computeBounds(2);
      BattleState.targetReachMin = boundsBox[0];
      BattleState.targetReachMax = boundsBox[3];
    }

    // A unit taking action 1 outside the square while its target is in action 0 starts a one-step
    // phase-2 script for the target.
    if(action == 1
    && targetType == 0
    && BattleState.activeSide < 0
    && ((posX > 0 ? posX : -posX) > 40 || (unitPosZ > 0 ? unitPosZ : -unitPosZ) > 40))
    {
      BattleState.activeSide = targetUnit;
      BattleState.specialMove = -1;
      BattleState.pathLength = 1;
      BattleState.pathIndex = -1;
      BattleState.path[0] = 2;
      ScriptVm.tick(unit);
    }

    // Flag 0x100 ends a running script, except in phase 8 or for special moves 100 to 121.
    if(BattleState.activeSide >= 0
      && (flags & 0x100) != 0
      && BattleState.phase != 8
      && (BattleState.specialMove < 100 || BattleState.specialMove > 121))
    {
      BattleState.activeSide = -1;
      BattleState.phase = -1;
    }

    // Group 5 moves keep x within ±112 and inside the arena; a clamped point is stepped one unit
    // back toward the centre on each axis.
    if(getUnitStat(action, 2) == 5) {
        int clampX = getPosX(unit);
        int clampZ = getPosZ(unit);
        if(clampX < -112) clampX = -112;
        if(clampX > 112) clampX = 112;
        if(BattleState.clampToArena(clampX, clampZ)) {
            clampX = screenPoint[0] + (clampX < 0 ? 1 : -1);
            clampZ = screenPoint[2] + (clampZ < 0 ? 1 : -1);
        }

        setPosX(unit, clampX);
        setPosZ(unit, clampZ);
    }

    BattleState.updateUnit(unit);
    return true;
  }

  /**
   * 3 and 97 are the stance actions; resolveAction turns a stance into 97 at low health.
   */
  static boolean isStance(int type) {
    if(type != 3
    && type != 97)
      return false;
    return true;
  }

  /**
   * Sets no facing: it puts into moveDelta the x offset of attachment cell facing in the act's
   * first row, mirrored as the unit and its rows require; moveDelta[1] is always 0.
   */
  private static void setFacing(int unit, int facing) {
    int unitType;
    // Type 47 swaps cells 0 and 2 (1 stays 1); types 32 and 26 use cell 1 instead of 2.
    if((unitType = getAttr(unit, 0)) == 47)
      facing = 2 - facing;
    if((unitType == 32 || unitType == 26) && facing == 2)
      facing = 1;
    SpriteObject sprite = units[unit];
    byte slotType;
    // While a side has the focus, the focused act's rows are used for both units.
    if(BattleState.focusSide >= 0) slotType = currentIds[BattleState.focusSide];
    else slotType = currentIds[unit];
    // A first row whose owner column is 3 gives way to the second row.
    short rowValue = moveTable[slotType][0][0];
    if(moveTable[slotType][0][1] == 3)
      rowValue = moveTable[slotType][1][0];
    int step;
    // Reads the x offset of cell `facing` in the first frame of the row, relative to the frame's
    // origin. The row must have a tile-1 cell there; otherwise the step is 0.
    if(GameCanvas.spriteSets[sprite.animator.sheetIndex].getCellTile(GameCanvas.spriteSets[sprite.animator.sheetIndex].getPartFrame(rowValue, 0), facing) == 1) {
      SpriteSet set = GameCanvas.spriteSets[sprite.animator.sheetIndex];
      int pointIdx = GameCanvas.spriteSets[sprite.animator.sheetIndex].getPartFrame(rowValue, 0);
      if(set.cellCounts[pointIdx] > facing)
        step = GameCanvas.spriteSets[sprite.animator.sheetIndex].getCellX(GameCanvas.spriteSets[sprite.animator.sheetIndex].getPartFrame(rowValue, 0), facing) - GameCanvas.spriteSets[sprite.animator.sheetIndex].getOffsetX(GameCanvas.spriteSets[sprite.animator.sheetIndex].getPartFrame(rowValue, 0));
      else
        step = 0;
    } else {
      step = 0;
    }
    moveDelta[0] = step;
    moveDelta[1] = 0;
    // The offset is negated for type 47, and for type 14 except with cell 0.
    if((unitType == 47) || (unitType == 14 && facing != 0))
      moveDelta[0] = -moveDelta[0];
    // Both loops find the same row, the first owned 0 or 1, so the net effect is one negation when
    // that row's mirror column is positive and its owner is 1.
    int idx = 0;
    byte typeId = currentIds[unit];
    int mirrored;
    while (true) {
      if(idx >= rowCounts[typeId]) {
        mirrored = 0;
        break;
      }
      if(moveTable[typeId][idx][1] == 0
      || moveTable[typeId][idx][1] == 1) {
        mirrored = moveTable[typeId][idx][2] > 0 ? 1 : 0;
        break;
      }
      idx++;
    }
    if(mirrored != 0) {
      int row = 0;
      byte rowType = currentIds[unit];
      while (true) {
        int ownRow;
        if (row < rowCounts[rowType]) {
          if (moveTable[rowType][row][1] != 0  && moveTable[rowType][row][1] != 1) {
            row++;
            continue;
          }
          ownRow = moveTable[rowType][row][1] == 0 ? 1 : 0;
        } else {
          ownRow = 0;
        }
        if(ownRow == 0)
          moveDelta[0] = -moveDelta[0];
        break;
      }
    }
    // A negative attr 31 mirrors the offset last.
    if(getAttr(unit, 31) < 0) moveDelta[0] = -moveDelta[0];
  }

  /**
   * Places units that move as a pair. With flag 1 it builds world points from screen positions
   * plus setFacing offsets: the unit's own position for types 49, 51 and 53, the pushed unit's
   * position, and the hold points in attrs 9 to 11. If a pushing edge then leaves the arena, both
   * units are shifted back. Always returns true.
   */
  private static boolean updateUnit(int unit)
  {
    setAttr(unit, 18, 0);
    setAttr(unit, 19, 0);
    setAttr(unit, 20, 0);
    int targetUnit = getAttr(unit, 1);
    int unitType;
    int flags = getUnitStat(unitType = getAttr(unit, 0), 17);
    int dx = 0;
    int dz = 0;
    setAttr(unit, 8, 0);
    // Only the focus side or acts with flag 1 or 2 go further.
    if(BattleState.focusSide != unit && (flags & 2) == 0 && (flags & 1) == 0)
    {
      return true;
    }
    if((flags & 1) != 0)
    {
      setAttr(unit, 8, 1);
      int push = 0;
      int pushL = 0;
      int pushR = 0;
      if(unitType == 49
      || unitType == 51
      || unitType == 53)
      {
        // The unit goes to the target's screen x plus the target's draw shift minus its own cell-1
        // offset, with height and z 0.
        setFacing(unit, 1);
        int shift = -moveDelta[0] + getAttr(targetUnit, 29);
        syncMoveDelta(targetUnit);
        setAttr(unit, 2, shift + moveDelta[0]);
        setAttr(unit, 3, 0);
        convertStoredPoint(unit, 2);
      }
      // Flag 2 without 0x20 pushes unless the target is the focus; 36 and 37 never push and 34 and
      // 35 always do.
      if(targetUnit != BattleState.focusSide
      && (flags & 0x22) == 2)
      {
        push = 1;
      }
      if(unitType == 37
      || unitType == 36)
      {
        push = 0;
      }
      if(unitType == 35
      || unitType == 34)
        push = 1;
      // If the target's cell-1 offset points to its own side of the centre, or is 0, this unit
      // goes to the target's screen point plus that offset; otherwise the target goes to this
      // unit's point plus its own cell-1 offset. Converting back to world drops height.
      if(push != 0) {
        int targetX = getPosX(targetUnit);
        setFacing(targetUnit, 1);
        int moveX = moveDelta[0];
        int moveY = moveDelta[1];
        if(moveX * targetX >= 0) {
            syncMoveDelta(targetUnit);
            int sumX = moveX + moveDelta[0];
            int sumY = moveY + moveDelta[1];
            setAttr(unit, 2, sumX);
            setAttr(unit, 3, sumY);
            convertStoredPoint(unit, 2);
        } else {
            setFacing(unit, 1);
            int ownX = moveDelta[0];
            int ownY = moveDelta[1];
            syncMoveDelta(unit);
            int sumX = ownX + moveDelta[0];
            int sumY = ownY + moveDelta[1];
            setAttr(targetUnit, 2, sumX);
            setAttr(targetUnit, 3, sumY);
            convertStoredPoint(targetUnit, 2);
        }
      }
      // The focus side sets the target's hold point from its cell-2 offset and notes which way
      // that offset points for the edge check.
      if(unit == BattleState.focusSide) {
          setFacing(unit, 2);
          int moveX = moveDelta[0];
          int moveY = moveDelta[1];
          pushL = moveX < 0 ? 1 : 0;
          pushR = moveX > 0 ? 1 : 0;
          syncMoveDelta(unit);
          setAttr(targetUnit, 9, moveDelta[0] + moveX);
          setAttr(targetUnit, 10, moveDelta[1] + moveY);
          convertStoredPoint(targetUnit, 9);
      }
      // These types and the special moves 100 to 121 skip the edge check.
      if(unitType == 49
      || unitType == 51
      || unitType == 53
      || unitType == 35
      || unitType == 34
      || unitType == 37
      || unitType == 36
      || unitType >= 100
      && unitType <= 121)
      {
        push = 0;
        pushL = 0;
        pushR = 0;
      }
      // A unit whose target is not the focus keeps its own hold point from cell 0.
      if(targetUnit != BattleState.focusSide) {
        setFacing(unit, 0);
        int moveX = moveDelta[0];
        int moveY = moveDelta[1];
        if(push != 0) {
          pushL |= moveX < 0 ? 1 : 0;
          pushR |= moveX > 0 ? 1 : 0;
        }
        syncMoveDelta(unit);
        setAttr(unit, 9, moveDelta[0] + moveX);
        setAttr(unit, 10, moveDelta[1] + moveY);
        convertStoredPoint(unit, 9);
      }
      // Each edge outside the arena gives a correction and the larger one per axis wins; both
      // units and their hold points move by it and drift is cleared. Only attrs 9 and 11 shift,
      // since attr 10 holds y.
      if(pushL != 0 || pushR != 0) {
        computeBounds(unit);
        int boundL = boundsBox[0];
        int boundR = boundsBox[3];
        int posX = getPosX(unit);
        int posZ = getPosZ(unit);
        int leftX = boundL + posX;
        int rightX = boundR + posX;
        if(pushL != 0 && BattleState.clampToArena(leftX, posZ)) {
          dx = screenPoint[0] - leftX;
          dz = screenPoint[2] - posZ;
        }
        if(pushR != 0 && BattleState.clampToArena(rightX, posZ)) {
          int cand;
          if(((cand = screenPoint[0] - rightX) > 0 ? cand : -cand) > (dx > 0 ? dx : -dx))
            dx = cand;
          int candZ;
          if(((candZ = screenPoint[2] - posZ) > 0 ? candZ : -candZ) > (dz > 0 ? dz : -dz))
            dz = candZ;
        }
        int newDx = getAttr(unit, 9) + dx;
        int newDz = getAttr(unit, 11) + dz;
        setAttr(unit, 9, newDx);
        setAttr(unit, 11, newDz);
        if(dx != 0 || dz != 0) {
          int targetDx = getAttr(targetUnit, 9) + dx;
          int targetDz = getAttr(targetUnit, 11) + dz;
          setAttr(targetUnit, 9, targetDx);
          setAttr(targetUnit, 11, targetDz);
          setPosX(unit, getPosX(unit) + dx);
          setPosZ(unit, getPosZ(unit) + dz);
          setPosX(targetUnit, getPosX(targetUnit) + dx);
          setPosZ(targetUnit, getPosZ(targetUnit) + dz);
          setAttr(unit, 18, 0);
          setAttr(unit, 19, 0);
          setAttr(unit, 20, 0);
          setAttr(targetUnit, 18, 0);
          setAttr(targetUnit, 19, 0);
          setAttr(targetUnit, 20, 0);
        }
      }
    }
    return true;
  }

  // 135 stat slots per type
  public static int getUnitStat(int type, int stat)
  {
    // Stats read here: 0 act id, 1 looping when 1, 2 state group, 3 duration, 10 hit reaction, 11
    // partner's action, 13 row value, 17 flags, 18 general command count with triples from 19, 49
    // group count with 17-slot groups from 50.
    return unitTable[type * 135 + stat];
  }

  public static int getUnitFlags(int type)
  {
    return getUnitStat(type, 17);
  }

  /**
   * True when the player's current action has a command, general or listed for the opponent's
   * current action, whose result is action 3. Each group takes 17 slots: the opposing action, the
   * count, then up to five triples.
   */
  public static boolean canAttackAny() {
    int ownType;
    int count = getUnitStat(ownType = getAttr(0, 0), 18);
    for(int idx = 0; idx < count; idx++) {
      if(getUnitStat(ownType, 19 + idx * 3) == 3)
        return true;
    }
    int otherType = getAttr(getAttr(0, 1), 0);
    int groupCount = getUnitStat(ownType, 49);
    int idx = 0;
    int slot = 50;
    while(idx < groupCount) {
      if(getUnitStat(ownType, slot) == otherType) {
        int subCount = getUnitStat(ownType, slot + 1);
        for(int sub = 0; sub < subCount; sub++) {
            if(getUnitStat(ownType, slot + 2 + sub * 3) == 3)
              return true;
        }
      }
      idx++;
      slot += 17;
    }
    return false;
  }

  /**
   * Maps an input mask to a command for the unit's current action. Triples are (result, mask bits,
   * required target group or -1); the last match wins, and groups for the target's action, or all
   * groups with mask 1023, are scanned after the general list, so they override it. Returns -1
   * when nothing matches or the mask is 1.
   */
  public static int findCommand(int unit, int action) {
    int found = -1;
    int type = getAttr(unit, 0);
    int targetType;
    int group = getUnitStat(targetType = getAttr(getAttr(unit, 1), 0), 2);
    // Type 91 with attr 67 set forces mask 1, so no command.
    if(type == 91
    && getAttr(unit, 67) > 0)
    {
      action = 1;
    }
    // Outside scripts, bit 0x100 also counts as 0x40 unless the target's group is 5.
    if(group != 5 && BattleState.activeSide == -1 && (action & 0x100) != 0)
      action |= 0x40;
    // Against a target in action 91, 0x40 needs the target out of group 6, within 30 (squared 900)
    // and moving toward the unit, else the mask becomes 1. Example: a target left of the unit (dx
    // > 0) must have a positive x velocity in attr 21.
    if((action & 0x40) != 0
    && targetType == 91)
    {
      int otherUnit;
      int otherX;
      int otherZ;
      int ownX;
      int ownZ;
      int velX;
      int dx;
      int dz;
      int ok;
      if ((ok = getUnitStat(getAttr(otherUnit = getAttr(unit, 1), 0), 2) != 6 ? 1 : 0) != 0) {
          otherX = getPosX(otherUnit);
          otherZ = getPosZ(otherUnit);
          ownX = getPosX(unit);
          ownZ = getPosZ(unit);
          velX = getAttr(otherUnit, 21);
          dx = ownX - otherX;
          dz = ownZ - otherZ;
          if((velX >= 0 && dx <= 0) || (velX <= 0 && dx >= 0)) ok = 0;
          if(dx * dx + dz * dz > 900) ok = 0;
      }
      if(ok == 0) action = 1;
    }
    if(action != 1) {
        int cmdCount = getUnitStat(type, 18);
        for(int idx = 0; idx < cmdCount; idx++) {
            int reqGroup;
            if((action & getUnitStat(type, 19 + idx * 3 + 1)) != 0
            && ((reqGroup = getUnitStat(type, 19 + idx * 3 + 2)) == -1 || reqGroup == group))
              found = getUnitStat(type, 19 + idx * 3);
        }
        int rowCount = getUnitStat(type, 49);
        int idx = 0;
        int slot = 50;
        while(idx < rowCount) {
            if(action == 1023 || getUnitStat(type, slot) == targetType) {
              int subCount = getUnitStat(type, slot + 1);
              for(int sub = 0; sub < subCount; sub++) {
                int reqGroup;
                if((action & getUnitStat(type, slot + 2 + sub * 3 + 1)) != 0
                && ((reqGroup = getUnitStat(type, slot + 2 + sub * 3 + 2)) == -1 || reqGroup == group))
                  found = getUnitStat(type, slot + 2 + sub * 3);
              }
            }
            idx++;
            slot += 17;
        }
    }
    return found;
  }

  public static int getHitReaction(int type)
  {
    return getUnitStat(type, 10);
  }

  private static int getRowValue(int type)
  {
    // Flag-2 actions other than 46 and 48 have no row value, -1.
    if(type != 48 &&
        type != 46 &&
        (getUnitStat(type, 17) & 2) != 0)
      {
        return -1;
      }
    return getUnitStat(type, 13);
  }

  private static int getDuration(int type)
  {
    return getUnitStat(type, 3);
  }

  public static int oppositeFacing(int facing)
  {
    // 0 maps to 2 and any other value to 0.
    if(facing == 0) return 2;
    return 0;
  }

  /**
   * Returns 0 or 2 and, unless the case keeps the current facing or flag 0x400 is set, stores it
   * in attr 31 as 4096 for 0 or -4096 for 2. Listed actions decide at once and skip the flag rules
   * below.
   */
  public static int computeFacing(int unit) {
    int type;
    int flags = getUnitStat(type = getAttr(unit, 0), 17);
    int targetUnit;
    int targetType = getAttr(targetUnit = getAttr(unit, 1), 0);
    int facing = 0;
    boolean setFace = (flags & 0x400) == 0;
    int posX = getPosX(unit);
    int targetX = getPosX(targetUnit);
    l1:
    {
      switch (type) {
        // Face 2 when right of the target.
        case 0:
        case 1:
        case 10:
        case 83:
          if(posX > targetX)
              facing = 2;
          break l1;
        // Keep the current facing and attr 31.
        case 12:
        case 14:
        case 15:
        case 25:
        case 57:
        case 69:
        case 81:
        case 118:
          setFace = false;
          facing = units[unit].facing;
          break l1;
        // Face opposite to the target's sprite.
        case 16:
        case 20:
        case 21:
        case 38:
        case 54:
        case 61:
        case 62:
        case 65:
        case 66:
        case 68:
        case 71:
        case 73:
        case 75:
          {
            setFace = false;
            facing = units[targetUnit].facing == 0 ? 2 : 0;
            break l1;
          }
        // Face 2 left of the centre.
        case 53:
          if(posX < 0) facing = 2;
          break l1;
        // Turn round.
        case 59:
        case 82:
          {
            setFace = false;
            facing = units[unit].facing == 0 ? 2 : 0;
            break l1;
          }
        // Face 2 right of the centre.
        case 84:
        case 88:
          if(posX > 0)
            facing = 2;
          break l1;
        // 91 copies a target in 45 or 47, reversed for 47; any other target falls through to the
        // flag rules.
        case 91:
          if(targetType != 45 && targetType != 47) {
            break;
          }
          setFace = false;
          facing = units[targetUnit].facing;
          if(targetType == 47) {
            facing = (facing == 0) ? 2 : 0;
          }
          break l1;
        default:
          break;
      }
      // Flag 2 faces against the target's attr 31, or with it when a 0x6000 bit is set; without
      // flags 4 and 0x400 the own attr 31 sign decides, and 0x400 alone uses the reverse sign.
      if((flags & 2) != 0) {
        if((flags & 0x6000) != 0) {
            if(getAttr(targetUnit, 31) < 0)
              facing = 2;
        } else if(getAttr(targetUnit, 31) > 0) {
          facing = 2;
        }
      } else if((flags & 0x404) == 0) {
        if(getAttr(unit, 31) < 0)
            facing = 2;
      } else if((flags & 0x400) != 0) {
        if(getAttr(unit, 31) > 0)
            facing = 2;
      } else {
        // Stances and flag-8 actions follow attr 31, but within 50 of the target compare projected
        // x plus draw shift (attr 29), facing 2 when the unit is further right.
        if(isStance(type) || (flags & 8) != 0) {
          if(getAttr(unit, 31) < 0)
              facing = 2;
          if((posX - targetX > 0 ? posX - targetX : -(posX - targetX)) < 50) {
            facing = 0;
            projectToScreen(posX, 0, 0);
            int ownScreenX = moveDelta[0];
            projectToScreen(targetX, 0, 0);
            int targetScreenX = moveDelta[0];
            if(ownScreenX + getAttr(unit, 29) > targetScreenX + getAttr(targetUnit, 29))
              facing = 2;
          }
        } else if(posX > targetX) {
          facing = 2;
        }
        // A target in action 88 overrides: face 2 when the target is left of the centre.
        if(targetType == 88) {
          facing = 0;
          if(getPosX(targetUnit) < 0)
            facing = 2;
        }
      }
    }
    if(setFace)
      setAttr(unit, 31, facing == 2 ? -4096 : 4096);
    return facing;
  }

  public static int getElapsedTime(int unit)
  {
    // Time since tryMove last stamped attr 34.
    return GameCanvas.currentTime() - getAttr(unit, 34);
  }

  public static void setPosX(int unit, int value)
  {
    // Writes only the integer copy; the next setFixed or addToTargetPosition replaces it from
    // attrs 5 to 7 unless syncFixedPosition runs first. The same holds for the other integer
    // setters.
    unitAttrs[unit * 71 + 2] = value;
  }

  public static int getPosX(int unit)
  {
    return unitAttrs[unit * 71 + 2];
  }

  private static void setPosY(int unit, int value)
  {
    unitAttrs[unit * 71 + 3] = value;
  }

  public static int getPosY(int unit)
  {
    return unitAttrs[unit * 71 + 3];
  }

  public static void setPosZ(int unit, int value)
  {
    unitAttrs[unit * 71 + 4] = value;
  }

  public static int getPosZ(int unit)
  {
    return unitAttrs[unit * 71 + 4];
  }

  public static void setPosition(int unit, int x, int y, int z)
  {
    unitAttrs[2 + unit * 71] = x;
    unitAttrs[3 + unit * 71] = y;
    unitAttrs[4 + unit * 71] = z;
  }

  public static void syncFixedPosition(int unit)
  {
    // Rebuilds the fixed copy from the integer position, so x 3 becomes 12288.
    setFixed(unit, getPosX(unit) << 12, getPosY(unit) << 12,
            getPosZ(unit) << 12);
  }

  private static void refreshPosition(int unit)
  {
    // >> 12 rounds down: fixed 6144 (1.5) gives 1 and -6144 gives -2.
    setPosition(unit, getAttr(unit, 5) >> 12,
            getAttr(unit, 6) >> 12, getAttr(unit, 7) >> 12);
  }

  // 20.12 fixed-point position, mirrored into the integer position
  public static void setFixed(int unit, int x, int y, int z)
  {
    unitAttrs[5 + unit * 71] = x;
    unitAttrs[6 + unit * 71] = y;
    unitAttrs[7 + unit * 71] = z;

    refreshPosition(unit);
  }

  public static void addToTargetPosition(int unit, int dx, int dy, int dz)
  {
    // Deltas are in 20.12 units, so 4096 moves one unit.
    unitAttrs[5 + unit * 71] += dx;
    unitAttrs[6 + unit * 71] += dy;
    unitAttrs[7 + unit * 71] += dz;
    refreshPosition(unit);
  }

  /**
   * Draws the unit at its projected position plus a drift of attrs 18 and 19 times a counter over
   * 4096: the animation's frame counter, or, for looping animations, attr 33, which rises by 1 per
   * call. Example: attr 18 of 8192 and counter 3 add 6 on x.
   */
  public static void placeSprite(int unit, boolean withCamera)
  {
    projectToScreen(getPosX(unit), getPosY(unit), getPosZ(unit));
    int baseX = moveDelta[0];
    int baseY = moveDelta[1];

    int attr18 = getAttr(unit, 18);
    int attr19 = getAttr(unit, 19);
    if(attr18 != 0) {
      int speedMul = 0;
      if(units != null) {
        speedMul = units[unit].animator.frameCounter;
        if(units[unit].animator.looping) {
          speedMul = getAttr(unit, 33);
          setAttr(unit, 33, speedMul + 1);
        }
      }
      int stepX = attr18 * speedMul >> 12;
      int stepY = attr19 * speedMul >> 12;

      baseX += stepX;
      baseY += stepY;
    }

    if(withCamera) {
        baseX += BattleState.cameraX;
        baseY += BattleState.cameraY;
    }
    units[unit].setPosition(baseX, baseY);
  }

  /**
   * Unions the boxes of every frame of the rows that belong to unit in its act from unitActs:
   * owner 0 always, owner 1 when another side has the focus, owner 2 for the cursor (unit 2). Side
   * sprites skip tile-1 cells, which setFacing reads as attachment points. At least one row must
   * match, since bounds is read without a null check.
   */
  public static void computeBounds(int unit) {
    SpriteObject sprite;
    int frame = (sprite = unit == 2 ? BattleState.cursor : units[unit]).facing;
    int currentId = BattleState.unitActs[unit];
    int count = getActionCount(unit);
    int mirrored = 0;
    int[] bounds = null;

    for(int idx = 0; idx < count; idx++) {
        if((unit == 2
        && moveTable[currentId][idx][1] == 2)
        || (BattleState.focusSide != -1
        && unit != BattleState.focusSide
        && moveTable[currentId][idx][1] == 1)
        || moveTable[currentId][idx][1] == 0)
        {
          AnimationPlayer player = sprite.animator;
          short moveKey = moveTable[currentId][idx][0];
          int isPlayer = unit != 2 ? 1 : 0;
          // Starts inverted so the first cell sets every edge.
          int[] box = new int[4];
          box[1] = 255;
          box[0] = 255;
          box[3] = -255;
          box[2] = -255;
          if(moveKey >= 0) {
            for(int seq = 0;
            seq < GameCanvas.spriteSets[player.sheetIndex].partCounts[moveKey];
            seq++)
            {
              int pointIdx = GameCanvas.spriteSets[player.sheetIndex].getPartFrame(moveKey, seq);
              for(int cell = 0;
              cell < GameCanvas.spriteSets[player.sheetIndex].cellCounts[pointIdx];
              cell++)
              {
                  int cellTile = GameCanvas.spriteSets[player.sheetIndex].getCellTile(pointIdx, cell);
                  if(isPlayer == 0 || cellTile != 1) {
                    int left = -GameCanvas.spriteSets[player.sheetIndex].getOffsetX(pointIdx) + GameCanvas.spriteSets[player.sheetIndex].getCellX(pointIdx, cell);
                    int top = -GameCanvas.spriteSets[player.sheetIndex].getOffsetY(pointIdx) + GameCanvas.spriteSets[player.sheetIndex].getCellY(pointIdx, cell);
                    int right = left + GameCanvas.spriteSets[player.sheetIndex].tileWidths[cellTile];
                    int bottom = top + GameCanvas.spriteSets[player.sheetIndex].tileHeights[cellTile];
                    box[0] = left <= box[0] ? left : box[0];
                    box[1] = top <= box[1] ? top : box[1];
                    box[2] = right >= box[2] ? right : box[2];
                    box[3] = bottom >= box[3] ? bottom : box[3];
                  }
              }
            }
          }

          if(moveTable[currentId][idx][2] == 1)
              mirrored = 1;

          if(bounds == null) {
            bounds = box;
          } else {
            bounds[0] = bounds[0] <= box[0] ? bounds[0] : box[0];
            bounds[1] = bounds[1] <= box[1] ? bounds[1] : box[1];
            bounds[2] = bounds[2] >= box[2] ? bounds[2] : box[2];
            bounds[3] = bounds[3] >= box[3] ? bounds[3] : box[3];
          }
        }
    }
    int boxLeft = bounds[0];
    int boxTop = bounds[1];
    int boxRight = bounds[2];
    int boxBottom = bounds[3];

    // A row with 1 in column 2 is mirrored horizontally. The frame check below mirrors again, so
    // the two flips cancel when both apply.
    if(mirrored != 0) {
      int swap = boxLeft;
      boxLeft = -boxRight;
      boxRight = -swap;
    }
    if(frame == 2) {
      int swap = boxLeft;
      boxLeft = -boxRight;
      boxRight = -swap;
    }
    // The corners become world points, with screen top and bottom turned into z.
    toWorldPoint(boxLeft, boxTop);
    int x0 = screenPoint[0];
    int z0 = screenPoint[2];
    toWorldPoint(boxRight, boxBottom);
    int x1 = screenPoint[0];
    int z1 = screenPoint[2];
    boundsBox[0] = x0;
    boundsBox[1] = z0;
    boundsBox[3] = x1;
    boundsBox[2] = z1;
  }

  private static void convertStoredPoint(int unit, int attr)
  {
    // Reads attr and attr + 1 as a screen point and overwrites attr, attr + 1 and attr + 2 with
    // world x, 0 and z; attr 24 fills 24, 25 and 26.
    int base = attr + unit * 71;
    toWorldPoint(unitAttrs[base], unitAttrs[base + 1]);
    System.arraycopy(screenPoint, 0, unitAttrs, base, 3);
  }

  public static void syncMoveDelta(int unit)
  {
    int base = 2 + unit * 71;
    projectToScreen(unitAttrs[base], unitAttrs[base + 1], unitAttrs[base + 2]);
  }

  public static void projectToScreen(int x, int y, int z)
  {
    // World 115 maps to 80 on x and 47 on y, and height is subtracted: (115, 30, 115) gives (80,
    // 17).
    moveDelta[0] = x * 80 / 115;
    moveDelta[1] = z * 47 / 115 - y;
  }

  /**
   * Projects a world point like projectToScreen, into screenPoint[0] and screenPoint[1].
   */
  public static void projectPoint(int x, int y, int z)
  {
    projectToScreen(x, y, z);
    screenPoint[0] = moveDelta[0];
    screenPoint[1] = moveDelta[1];
  }

  public static void projectUnit(int unit)
  {
    projectPoint(getPosX(unit), getPosY(unit), getPosZ(unit));
  }

  public static void toWorldPoint(int x, int y)
  {
    // Inverse of projectToScreen, with z recovered from the second input. Round trips lose
    // precision to integer division, e.g. x=100 gives 69, which maps back to 99.
    screenPoint[0] = x * 115 / 80;
    screenPoint[1] = 0;
    screenPoint[2] = y * 115 / 47;
  }

  static boolean isLowHealth(int unit)
  {
    // Low at or below 15 % of attr 43 in integer terms: attr 43 of 1000 gives 150.
    if(getAttr(unit, 41) <= 15 * getAttr(unit, 43) / 100)
      return true;
    return false;
  }

  private static int computeDamage(int action, int unit, int flags, int attackerSlot) {
    // Base is stat 15, raised by the attacker slot's growth percentages: entry 15 for 0x400, else
    // entry 13 for 0x200, and entry 13 again for 0x100. Example: base 100, entry 13 at 20 and
    // flags 0x300 give 120, then 144. The result is cut to a short.
    int damage = getUnitStat(action, 15);
    int scaleIdx = attackerSlot * 17;
    if((flags & 0x400) != 0) {
      damage = damage * (100 + growthTable[scaleIdx + 15]) / 100;
    } else if ((flags & 0x200) != 0) {
      damage = damage * (100 + growthTable[scaleIdx + 13]) / 100;
    }
    if ((flags & 0x100) != 0)
      damage = damage * (100 + growthTable[scaleIdx + 13]) / 100;
    // Side 1 results are scaled by a 16.16 factor, where 65536 means unchanged. The same
    // convention applies to the other *Scale fields, save the defender's chances
    // (computeCounterChance, rollCounter), which are scaled when side 0 attacks.
    if (unit == 1)
      damage = damage * aggressionScale >> 16;
    return (short) damage;
  }

  static void accumulateCharge(int unit, int action) {
    // Gain is stat 14 × (100 + 5 × attr 48) / 100, so stat 20 with attr 48 at 2 gives 22; attr 61
    // multiplies it by 68157/65536, about 4 % more. attr 45 is capped at 999 and the opposing
    // unit's attr 45 is raised to 0 if negative.
    int gain = getUnitStat(action, 14) * (100 + getAttr(unit, 48) * 5) / 100;
    if (getAttr(unit, 61) > 0)
      gain = (int) (gain * 68157L >> 16);
    if (unit == 1)
      gain = gain * aggressionScale >> 16;
    short add;
    if ((add = (short) gain) > 0) {
      setAttr(unit, 45, getAttr(unit, 45) + add <= 999 ? getAttr(unit, 45) + add : 999);
      int other;
      int clamped = getAttr(other = getAttr(unit, 1), 45) >= 0 ? getAttr(other, 45) : 0;
      setAttr(other, 45, clamped);
    }
  }

  private static int getCounterBonus(int unit, int action) {
    // Reads stat 16 like getRangeBonus; the two differ only in the scale side 1 gets.
    int value = getUnitStat(action, 16);
    if (unit == 1)
      value = value * counterScale >> 16;
    return (short) value;
  }

  private static int getRangeBonus(int unit, int action) {
    int value = getUnitStat(action, 16);
    if (unit == 1)
      value = value * aggressionScale >> 16;
    return (short) value;
  }

  static int computeRecovery(int unit, int action) {
    // Stat 7 plus the gap between attrs 44 and 42, divided by attr 56 + 2 when attr 56 is 0 or
    // more. Example: 10 + (100 - 40) = 70, and attr 56 of 0 gives 35.
    int speed = getUnitStat(action, 7) + (getAttr(unit, 44) - getAttr(unit, 42));
    int divisor;
    if ((divisor = getAttr(unit, 56)) >= 0)
      speed /= divisor + 2;
    if (unit == 1)
      speed = recoveryScale * speed >> 16;
    return speed;
  }

  static int computeCounterChance(int unit, int action)
  {
    int value;
    // Only chances in 0 to 99 change: they gain one per 50 the opposing unit's attr 41 lies below
    // its attr 43, so 1000 and 400 add 12. Other values, such as -1, come back unchanged.
    if ((value = getUnitStat(action, 8)) >= 0 && value < 100) {
      int other;
      value += (getAttr(other = getAttr(unit, 1), 43) - getAttr(other, 41)) / 50;
      if (unit == 0)
        value = reactionScale * value >> 16;
    }
    return value;
  }

  static int computeCounterTime(int unit, int action) {
    int value;
    // Positive stat 6 gets (-65r² - 2621r + 114688) >> 16 added, with r = 20 × attr 42 / attr 44;
    // r 0 adds 1 and r 20 adds 0. attr 44 must be nonzero here. Negative results become 0.
    if ((value = getUnitStat(action, 6)) > 0)
      value = (int) (value + ((long) (-65 * (20 * getAttr(unit, 42) / getAttr(unit, 44)) * (20 * getAttr(unit, 42) / getAttr(unit, 44))
              + -2621 * (20 * getAttr(unit, 42) / getAttr(unit, 44)) + 114688) >> 16));
    if (unit == 1)
      value = guardScale * value >> 16;
    if (value < 0)
      return 0;
    return value;
  }

  static int getWalkSpeed(int unit)
  {
    return getAttr(unit, isLowHealth(unit) ? 60 : 58);
  }

  static int getMaxHp(int unit)
  {
    // Each point of attr 49 adds 5 %: 4 gives 1200.
    return 1000 * (100 + getAttr(unit, 49) * 5) / 100;
  }

  public static void setUnitLooping(int unit, boolean looping)
  {
    units[unit].setLooping(looping);
  }

  private static int mapActionType(int unit, int action)
  {
    int type;
    // Act 52 becomes 53 below z 0, and with attr 65 at 1 acts 4, 3 and 2 become 10, 9 and 8.
    if((type = getUnitStat(action, 0)) == 52
    && getPosZ(unit) < 0)
    {
      type = 53;
    }
    if(getAttr(unit, 65) == 1) {
      if(type == 4) type = 10;
      else if(type == 3) type = 9;
      else if(type == 2) type = 8;
    }
    return type;
  }

  public static void initPlayerUnits() {
    // Frames 1 to 6 of the player's sprite are refreshed between the snapshot on layer 0 and the
    // commit on layer 7.
    units[0].setLayer(0);
    units[0].snapshotPixels();
    for(int slot = 1; slot <= 6; slot++)
        units[0].refreshFrame(slot);
    units[0].setLayer(7);
    units[0].commitPixels();
  }

  public static void loadPlayerSprites() {
    for(int slot = 0; slot <= 6; slot++)
      units[0].showFrame("mw",GameCanvas.sequenceTable, slot);
    initPlayerUnits();
  }

  public static void clearSprites() {
    // Drops layers 0 to 6 and the pixels of the player's sprite; loadPlayerSprites fills them
    // again.
    for(int slot = 0; slot <= 6; slot++) {
      SpriteObject sprite = units[0];
      GameCanvas.spriteSets[sprite.engineSlot].layers[slot] = null;
    }
    units[0].pixels = null;
  }

  public static void resetBattle() {
    // Setting currentIds to -1 makes the next applyTeamChanges give rows to every sprite. Sprite
    // set 12 is loaded only when missing, with 9 layers; the player's sprite is built from
    // commandTable and the opponent's from defaultRows.
    if(currentIds != null) {
        for(int slot = 0; slot < 3; slot++)
            currentIds[slot] = -1;
    }
    resetUnits();
    if(GameCanvas.spriteSets[12] == null) {
      GameCanvas.loadSpriteSet("mw", 37, GameCanvas.sequenceTable, 0, 12, true, true);
      GameCanvas.spriteSets[12].allocateLayers(9);
    }
    units[0] = new SpriteObject(12, 7);
    units[0].setSequence(0, true);
    units[1] = new SpriteObject(12, 8);
    units[1].setSequence(0, true);
    units[0].showSequence("mw", GameCanvas.sequenceTable, commandTable, playerId);
    units[1].showSequence("mw", GameCanvas.sequenceTable, defaultRows, opponentId);
  }

  /**
   * Gives each sprite the rows of its new act id in targets (0 and 1 the units, 2 the cursor). A
   * unit's rows owned 0 go to itself, rows owned 1 to its partner, which takes the same act id and
   * is skipped for this call, and rows owned 2 to the cursor in dual mode. Unchanged ids keep
   * their sequences.
   */
  public static void applyTeamChanges(int[] targets) {
    boolean[] done = new boolean[2];
    for(int slot = 0; slot < 2; slot++)
        done[slot] = false;

    int unit0Type = getAttr(0, 0);
    // The cursor is also refreshed for act 6 while unit 0 is in one of these actions, even if the
    // id is unchanged.
    if(targets[2] != currentIds[2]
    || targets[2] == 6 && (unit0Type == 53 || unit0Type == 54 || unit0Type == 49 || unit0Type == 51 || unit0Type == 62 || unit0Type == 10 || unit0Type == 8 || unit0Type == 68 || unit0Type == 70))
    {
        if(BattleState.dualMode
        && targets[2] >= 0) {
          for(int idx = 0; idx < rowCounts[targets[2]]; idx++) {
              if(moveTable[targets[2]][idx][1] == 2) {
                BattleState.cursor.setSequenceId(moveTable[targets[2]][idx][0]);
                currentFlags[2] = (byte) moveTable[targets[2]][idx][1];
                break;
              }
          }
        }
        currentIds[2] = (byte) targets[2];
    }

    // Slot 0 runs first, so its partner rows win over slot 1's own change in the same call.
    for(int slot = 0; slot < 2; slot++) {
        if(!done[slot] && targets[slot] != currentIds[slot]) {
          int partnerSlot = BattleState.opponent(slot);
          for(int idx = 0; targets[slot] >= 0 && idx < rowCounts[targets[slot]]; idx++) {
            SpriteObject sprite = null;
            if(moveTable[targets[slot]][idx][1] == 0) {
                sprite = units[slot];
            } else {
              if (moveTable[targets[slot]][idx][1] == 1) {
                done[partnerSlot] = true;
                SpriteObject partner = units[partnerSlot];
                currentIds[partnerSlot] = (byte) targets[slot];
                partner.setSequenceId(moveTable[targets[slot]][idx][0]);
                currentFlags[partnerSlot] = (byte) moveTable[targets[slot]][idx][1];
                continue;
              }
              if(moveTable[targets[slot]][idx][1] == 2
              && BattleState.dualMode)
              {
                BattleState.cursor.setSequenceId(moveTable[targets[slot]][idx][0]);
                currentFlags[2] = (byte) moveTable[targets[slot]][idx][1];
              }
            }
            if(sprite != null) {
              sprite.setSequenceId(moveTable[targets[slot]][idx][0]);
              currentFlags[slot] = (byte) moveTable[targets[slot]][idx][1];
            }
          }
        currentIds[slot] = (byte) targets[slot];
        }
    }
  }

  /**
   * With a focus, the focused act's rows are drawn last to first, the partner copying the focused
   * sprite's sequence and frame counter so both stay in step, and the cursor before or after by y.
   * Without focus the sprites are bubble-sorted by y and each draws the rows of its own owner,
   * plus cursor rows.
   */
  public static void paintBattle(Graphics graphics) {
    if(BattleState.focusSide >= 0) {
      byte type = currentIds[BattleState.focusSide];
      int partnerSlot = BattleState.opponent(BattleState.focusSide);
      boolean hasExtra;
      if(!(hasExtra = hasSpecialAction(type))
      && BattleState.dualMode
      && BattleState.cursor.getY() < units[BattleState.focusSide].getY())
        BattleState.cursor.draw(graphics, 0);

      // Ids outside the table, such as -1, draw nothing.
      if(type >= 0 && type < tableSize) {
        for(int idx = rowCounts[type] - 1; idx >= 0; idx--) {
            SpriteObject sprite = null;
            if (moveTable[type][idx][1] == 0) {
                sprite = units[BattleState.focusSide];
            } else if (moveTable[type][idx][1] == 1) {
                (sprite = units[partnerSlot]).animator.sequence = units[BattleState.focusSide].animator.sequence;
                sprite.animator.frameCounter = units[BattleState.focusSide].animator.frameCounter;
            } else if(moveTable[type][idx][1] == 2
            && BattleState.dualMode)
            {
                sprite = BattleState.cursor;
            }
            if(sprite != null) {
                sprite.changeSequence(moveTable[type][idx][0]);
                sprite.draw(graphics, 0);
            }
        }
      }

      if(!hasExtra
      && BattleState.dualMode
      && BattleState.cursor.getY() >= units[BattleState.focusSide].getY())
        BattleState.cursor.draw(graphics, 0);
    } else {
        int count = 2;
        if(BattleState.dualMode
        && !hasSpecialAction(currentIds[0])
        && !hasSpecialAction(currentIds[1]))
          count = 3;

        SpriteObject[] sorted = new SpriteObject[count];
        int[] sortedIds = new int[count];
        int[] sortedFlags = new int[count];
        int fill;

        for(fill = 0; fill < 2; fill++) {
          sorted[fill] = units[fill];
          sortedIds[fill] = currentIds[fill];
          sortedFlags[fill] = currentFlags[fill];
        }
        // In dual mode without cursor rows the cursor is a third sprite, using currentIds[2] and
        // currentFlags[2].
        if(fill < count) {
          sorted[fill] = BattleState.cursor;
          sortedIds[fill] = currentIds[fill];
          sortedFlags[fill] = currentFlags[fill];
        }
        // sort by depth so that nearer sprites are drawn last
        for(int pass = count; pass > 1; pass--) {
          for(int idx = 0; idx < pass - 1; idx++) {
            if(sorted[idx].getY() > sorted[idx + 1].getY())
            {
                SpriteObject tmp = sorted[idx];
                sorted[idx] = sorted[idx + 1];
                sorted[idx + 1] = tmp;
                int tmpId = sortedIds[idx];
                sortedIds[idx] = sortedIds[idx + 1];
                sortedIds[idx + 1] = tmpId;
                int tmpFlag = sortedFlags[idx];
                sortedFlags[idx] = sortedFlags[idx + 1];
                sortedFlags[idx + 1] = tmpFlag;
            }
          }
        }

        for(int pass = 0; pass < count; pass++) {
          if(sortedIds[pass] >= 0 && sortedIds[pass] < tableSize) {
            for(int idx = rowCounts[sortedIds[pass]] - 1; idx >= 0; idx--) {
              if (moveTable[sortedIds[pass]][idx][1] == sortedFlags[pass]) {
                  sorted[pass].changeSequence(moveTable[sortedIds[pass]][idx][0]);
                  sorted[pass].draw(graphics, 0);
              } else if(moveTable[sortedIds[pass]][idx][1] == 2
              ) {
                BattleState.cursor.changeSequence(moveTable[sortedIds[pass]][idx][0]);
                BattleState.cursor.draw(graphics, 0);
              }
            }
          }
        }
    }
  }

  private static boolean hasSpecialAction(int type)
  {
      // True when any row of the act is owned by the cursor (column 1 is 2).
      for(int idx = 0; idx < rowCounts[type]; idx++) {
        if(moveTable[type][idx][1] == 2) {
          return true;
        }
      }
      return false;
    }

    private static int getActionCount(int side)
    {
      // 1 for single-row acts; tryMove makes a side the focus only when this is above 1.
      return rowCounts[BattleState.unitActs[side]];
    }
}
