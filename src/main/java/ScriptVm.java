/**
 * Interprets a bit-packed table of weighted-choice entries. execute takes a word from slot 0's
 * stack, or cache[0] when that stack is empty, and decodes the entry it names from bitstream. The
 * entry's condition events compare registers and reshape outcome weights, then one outcome is
 * picked by weighted random roll. Its value either names another entry, run within the same call,
 * or is returned; a flagged outcome also pushes a word for the next call. All arrays and stackSize
 * must be set, and initSlot run, before execute.
 */
final class ScriptVm {
    public static boolean active;

    /**
     * Condition operands index this array; operand type 3 reads the element one past the operand.
     */
    public static int[] registers;
    static int pendingValue;

    /**
     * Outcome count of the current entry, read as 4 bits so 0 to 15; reset leaves it at -1.
     */
    static int entryCount;
    private static int selected;
    /**
     * Per-outcome weights, read as 7 bits (0 to 127); any negative weight excludes that outcome
     * from both forced and random selection.
     */
    static int[] weights;
    /**
     * One 13-bit field per entry id, giving the entry's start in bitstream as a byte offset.
     */
    static int[] instructions;
    static int[] bitstream;
    static int pendingIndex;

    /**
     * Per-outcome result words: a 2-bit kind in bits 28-29 over an 8-bit value.
     */
    static int[] values;

    static int[] flags;

    static int[] codes;

    static int eventCount;

    /**
     * Outcome indices an event acts on; the 1-bit count limits an event to at most one target.
     */
    static int[] targets;

    static int targetCount;

    /**
     * One region of stackSize words per slot; each word carries its kind in the top bits and its
     * payload in the low 28 bits.
     */
    static int[] stack;

    static int[] stackPointers;

    static int stackSize;

    /**
     * cache[0] is run as an entry id when slot 0's stack is empty; -1 turns that off.
     */
    static int[] cache;

    /**
     * Puts every counter back to -1 and drops all arrays, unlike release, which leaves the
     * counters and stackSize as they are.
     */
    public static void reset() {
        active = false;
        registers = null;
        instructions = null;
        pendingIndex = -1;
        bitstream = null;
        pendingValue = -1;
        selected = -1;
        weights = null;
        values = null;
        entryCount = -1;
        flags = null;
        codes = null;
        eventCount = -1;
        targets = null;
        targetCount = -1;
        stack = null;
        stackPointers = null;
        stackSize = -1;
        cache = null;
    }

    public static void release() {
        registers = null;
        instructions = null;
        bitstream = null;
        weights = null;
        values = null;
        flags = null;
        codes = null;
        targets = null;
        stack = null;
        stackPointers = null;
        cache = null;
        active = false;
    }

    /**
     * Rewinds one slot to its region start and fills it with kind-2 words, which execute answers
     * with -1; e.g. slot 1 with stackSize 8 starts at index 8.
     */
    public static void initSlot(int slot) {
        stackPointers[slot] = slot * stackSize;
        if (stack != null && stackSize > 0) {
            for (int depth = 0; depth < stackSize; depth++) {
                stack[stackPointers[slot] + depth] = 0x20000000;
            }
        }
    }

    /**
     * Returns the payload of the first kind-1 word reached, or -1 when a kind-2 or kind-3 word
     * ends the run.
     */
    public static int execute() {
        long payload;
        int kind;
        // An empty slot-0 stack, with its pointer back at base 0, falls back to the entry named by
        // cache[0].
        if ((stackPointers[0] == 0 * stackSize) && (cache[0] != -1)) {
            payload = cache[0];
            kind = 0;
        } else {
            // Pops the top word; e.g. 0x10000005 decodes to kind 1 and payload 5, so it is
            // returned without running an entry.
            stackPointers[0]--;
            payload = stack[stackPointers[0]];
            kind = (int) ((payload & ~0x0FFFFFFFL) >> 28);
            payload &= 0x0FFFFFFFL;
        }
        // Kind 0 means the payload is an entry id, so entries chain within one call until an
        // outcome yields another kind.
        while (kind == 0) {
            switch (kind) {
                case 0:
                    int entryId = (int) payload;
                    selected = -1;

                    // The 13-bit field times 8 gives the bit position; a field of 12 starts at bit
                    // 96, the first bit of word 3.
                    int bitPos = readBits(instructions, entryId * 13, 13) << 3;
                    entryCount = readBits(bitstream, bitPos, 4);
                    bitPos += 4;
                    eventCount = readBits(bitstream, bitPos, 4);
                    bitPos += 4;

                    // Each outcome takes 28 bits: weight 7, value kind 2, value 8, flag 1, code
                    // kind 2, code 8.
                    for (int entry = 0; entry < entryCount; entry++) {
                        weights[entry] = readBits(bitstream, bitPos, 7);
                        bitPos += 7;
                        values[entry] = 0;

                        int valueType = readBits(bitstream, bitPos, 2);
                        bitPos += 2;
                        int value = readBits(bitstream, bitPos, 8);
                        bitPos += 8;
                        values[entry] = (int) (((long) valueType << 28) | value);

                        flags[entry] = readBits(bitstream, bitPos, 1);
                        bitPos++;

                        int codeType = readBits(bitstream, bitPos, 2);
                        bitPos += 2;
                        int code = readBits(bitstream, bitPos, 8);
                        bitPos += 8;
                        codes[entry] = (codeType << 28) | code;
                    }

                    // An evaluated event reads 35 fixed bits plus 4 per target: amount, effect op,
                    // effect type, compare op, both operand types and operands, then the target
                    // count.
                    for (int event = 0; event < eventCount; event++) {
                        boolean enabled = true;
                        // Once an outcome has been forced, the remaining events are skipped rather
                        // than evaluated.
                        if (entryCount != -1 && selected == -1) {
                            int pos = bitPos;
                            int amount = readBits(bitstream, pos, 3);
                            pos += 3;
                            int effectOp = readBits(bitstream, pos, 2);
                            pos += 2;
                            int effectType = readBits(bitstream, pos, 2);
                            pos += 2;
                            int compareOp = readBits(bitstream, pos, 2);
                            pos += 2;
                            int leftType = readBits(bitstream, pos, 2);
                            pos += 2;
                            int leftOperand = readBits(bitstream, pos, 6);
                            pos += 6;
                            int rightType = readBits(bitstream, pos, 2);
                            pos += 2;
                            int rightOperand = readBits(bitstream, pos, 15);
                            pos += 15;
                            targetCount = readBits(bitstream, pos, 1);
                            pos++;
                            for (int t = 0; t < targetCount; t++) {
                                targets[t] = readBits(bitstream, pos, 4);
                                pos += 4;
                            }

                            int leftVal = 0;
                            int rightVal = 0;
                            // Operand type 0 is the literal operand, types 1 and 2 read the
                            // register at the operand, type 3 reads the next register.
                            switch (leftType) {
                                case 0:
                                    leftVal = leftOperand;
                                    break;
                                case 1:
                                    leftVal = registers[leftOperand];
                                    break;
                                case 2:
                                    leftVal = ScriptVm.registers[leftOperand];
                                    break;
                                case 3:
                                    leftVal = ScriptVm.registers[leftOperand + 1];
                                    break;
                                default:
                                    enabled = false;
                                    break;
                            }
                            switch (rightType) {
                                case 0:
                                    rightVal = rightOperand;
                                    break;
                                case 1:
                                    rightVal = registers[rightOperand];
                                    break;
                                case 2:
                                    rightVal = ScriptVm.registers[rightOperand];
                                    break;
                                case 3:
                                    rightVal = ScriptVm.registers[rightOperand + 1];
                                    break;
                                default:
                                    enabled = false;
                                    break;
                            }
                            if (enabled) {
                                boolean conditionMet = false;
                                // Compare ops: 0 less than, 1 equal, 2 greater than, 3 not equal.
                                switch (compareOp) {
                                    case 0:
                                        conditionMet = leftVal < rightVal;
                                        break;
                                    case 1:
                                        conditionMet = leftVal == rightVal;
                                        break;
                                    case 2:
                                        conditionMet = leftVal > rightVal;
                                        break;
                                    case 3:
                                        conditionMet = leftVal != rightVal;
                                        break;
                                }
                                if (conditionMet) {
                                    // Effect 0 forces targets[0] unless excluded, 1 excludes every
                                    // target, 2 adds (op 0) or subtracts (op 1) amount on each
                                    // non-excluded target.
                                    switch (effectType) {
                                        case 0:
                                            if (weights[targets[0]] >= 0) {
                                                selected = targets[0];
                                            }
                                            break;
                                        case 1:
                                            for (int t = 0; t < targetCount; t++) {
                                                weights[targets[t]] = -1;
                                            }
                                            break;
                                        case 2:
                                            switch (effectOp) {
                                                case 0:
                                                    for (int t = 0; t < targetCount; t++) {
                                                        if (weights[targets[t]] >= 0) {
                                                            // Subtracting can push a weight below zero, which
                                                            // then counts as excluded; e.g. weight 2 minus
                                                            // amount 5 gives -3.
                                                            weights[targets[t]] += amount;
                                                        }
                                                    }
                                                    break;
                                                case 1:
                                                    for (int t = 0; t < targetCount; t++) {
                                                        if (weights[targets[t]] >= 0) {
                                                            weights[targets[t]] -= amount;
                                                        }
                                                    }
                                                    break;
                                            }
                                            break;
                                    }
                                }
                            }
                            bitPos = pos;
                        } else {
                            // Skips the condition fields without evaluating them
                            int pos = bitPos;
                            pos += 3;
                            pos += 2;
                            pos += 2;
                            pos += 2;
                            pos += 2;
                            pos += 6;
                            pos += 2;
                            pos += 15;
                            targetCount = readBits(bitstream, pos, 1);
                            pos++;
                            bitPos = pos;
                        }
                    }

                    // With no outcome chosen, this kind-2 default makes execute return -1.
                    int result = 0x20000000;
                    if (entryCount != -1) {
                        if (selected == -1) {
                            int total = 0;
                            for (int t = 0; t < entryCount; t++) {
                                if (weights[t] >= 0) {
                                    total += weights[t];
                                }
                            }
                            // The mask keeps the random int non-negative before the modulo; with
                            // no positive total the roll is -1, so the first non-excluded outcome,
                            // even of weight 0, is taken.
                            int roll = total <= 0 ? -1 : (GameCanvas.random.nextInt() & 0x7fffffff) % total;
                            int acc = 0;
                            // Cumulative pick: weights 3, -1, 5 give total 8; rolls 0-2 pick
                            // outcome 0, rolls 3-7 pick outcome 2.
                            for (int t = 0; t < entryCount; t++) {
                                if (weights[t] >= 0) {
                                    acc += weights[t];
                                    if (roll < acc) {
                                        selected = t;
                                        break;
                                    }
                                }
                            }
                        }
                        if (selected != -1) {
                            // A flagged outcome pushes its code only when the code's kind is 0 or
                            // 1, so the next execute call pops and resumes from it.
                            if (flags[selected] > 0) {
                                int sel = selected;
                                int type;
                                if ((type = codes[sel] >> 28) == 1 || type == 0) {
                                    int code = codes[sel];
                                    stack[stackPointers[0]] = code;
                                    stackPointers[0]++;
                                }
                            }
                            result = values[selected];
                        }
                    }
                    payload = result;
                    break;
                case 1:
                    break;
                case 2:
                    payload = 0x20000000L;
                    break;
                default:
                    payload = 0x20000000L;
                    break;
            }
            kind = (int) ((payload & ~0x0FFFFFFFL) >> 28);
            payload &= 0x0FFFFFFFL;
        }

        if (kind == 1) {
            return (int) payload;
        }
        return -1;
    }

    /**
     * Advances the battle path one step; unit is passed only to the special-move resolution at the
     * path's end.
     */
    public static void tick(int unit) {
        // Pre-increment: with pathLength 3 and pathIndex 0, two calls set phase to path[1] and
        // path[2], and the third ends the path.
        if (++BattleState.pathIndex >= BattleState.pathLength) {
            // Both stack slots are refilled with end words so no pushed word survives into the
            // next move.
            for (int slot = 0; slot < 2; slot++) {
                initSlot(slot);
            }
            BattleState.scriptMove = -1;
            BattleState.phase = -1;
            BattleState.pathLength = 0;

            if (BattleState.specialMove >= 0) {
                BattleLogic.resolveAction(unit, BattleState.specialMove);
            }

            if (BattleState.chainEnabled && BattleState.chainedMove != -1) {
                BattleState.startChainedMove();
            }
        } else {
            BattleState.phase = BattleState.path[BattleState.pathIndex];
        }
    }

    /**
     * Reads count bits starting at bit start as an unsigned value, counting bits from the most
     * significant bit of each int.
     */
    private static int readBits(int[] data, int start, int count) {
        // A zero count returns early because the shifts below would use a distance of 32, which
        // Java reduces to 0.
        if (count == 0) {
            return 0;
        }
        int total = count;
        int word = start >> 5;
        int offset = start - (word << 5);
        int highBits = 0;
        int highValue = 0;
        // A field crossing a word boundary takes its last highBits bits from the top of the next
        // word; start 30, count 4 takes 2 bits from each.
        if (count + offset > 32) {
            highBits = count + offset - 32;
            count -= highBits;
            highValue = data[word + 1] >> (32 - highBits);
        }
        // Shifting left by offset drops earlier bits, the arithmetic right shift keeps count bits,
        // and the last left shift leaves room for the high part.
        int lowValue = data[word] << offset >> (32 - count) << highBits;
        // Arithmetic shifts sign-extend, so a leading 1 gives a negative part; a 4-bit 1010 reads
        // as -6 and adding 1 << 4 restores 10.
        if (lowValue < 0 || highValue < 0) {
            if (lowValue < 0) {
                lowValue += 1 << total;
            }
            if (highValue < 0) {
                highValue += 1 << highBits;
            }
        }
        return lowValue | highValue;
    }
}
