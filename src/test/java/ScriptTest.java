import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The AI script as ScriptVm decodes it from its bits: events force or drop choices on the
 * registers, the rest is a roll by weight among the choices whose weight is not below 0, and a
 * pushed code comes out on the next evaluation.
 */
public class ScriptTest {
    @Test
    public void eventsForceAndDropChoicesAndTheRollGoesByWeight() {
        GameCanvas.loadScript();
        int[] registers = ScriptVm.registers;
        // Register 46 at 2000 is far away, where the script gives 7.
        registers[46] = 2000;
        assertEquals(7, ScriptVm.execute());

        // close by, walking is dropped: strike 30, grab 25 and wait 35 share a roll of 90
        registers[46] = 400;
        Phone.rolls(29);
        // A roll of 29 falls within strike's 30 and gives 8; the pushed 53 comes out on the next
        // call.
        assertEquals(8, ScriptVm.execute());
        assertEquals(53, ScriptVm.execute());
        Phone.rolls(30);
        // A roll of 30 is past strike's 30 and falls on grab, 15.
        assertEquals(15, ScriptVm.execute());
        assertEquals(53, ScriptVm.execute());
        // 145 wraps to 55 over the total of 90, past 30 + 25, so it falls on the last choice, 53.
        Phone.rolls(55 + 90);
        assertEquals(53, ScriptVm.execute());

        registers[6] = 2;
        // Register 6 at 2 forces 25 whatever the roll.
        assertEquals(25, ScriptVm.execute());
        registers[6] = 0;
        registers[7] = 5;
        Phone.rolls(50);
        // Register 7 at 5 with a roll of 50 gives the strike, 8, and the pushed 53 after it.
        assertEquals(8, ScriptVm.execute());
        assertEquals(53, ScriptVm.execute());

        // a full bar: the finisher on a standing player, else a strike
        registers[7] = 0;
        registers[26] = 999;
        Phone.rolls(0);
        assertEquals(4, ScriptVm.execute());
        registers[7] = 4;
        assertEquals(8, ScriptVm.execute());

        // a weight taken below 0 leaves the roll: choices 8, 15 and 7 weigh 3, 5 and 5, and an
        // event that always holds takes 5 off the first, so a roll of 4 falls on 15
        GameCanvas.loadScript();
        // Two zero instructions, with the script's whole logic in the packed bitstream below.
        ScriptVm.instructions = new int[] {0, 0};
        // The entries are pairs of value and bit width, so the first pair writes 3 as the four
        // bits 0011.
        ScriptVm.bitstream = bits(new int[] {3, 4, 1, 4,
                3, 7, 1, 2, 8, 8, 0, 1, 2, 2, 0, 8,
                5, 7, 1, 2, 15, 8, 0, 1, 2, 2, 0, 8,
                5, 7, 1, 2, 7, 8, 0, 1, 2, 2, 0, 8,
                5, 3, 1, 2, 2, 2, 1, 2, 0, 2, 0, 6, 0, 2, 0, 15, 1, 1, 0, 4});
        Phone.rolls(4);
        assertEquals(15, ScriptVm.execute());
    }

    /**
     * Packs value and width pairs into 32-bit words from the top bit, as ScriptVm reads them.
     */
    private static int[] bits(int[] fields) {
        // Six words hold 192 bits; longer field lists would run past the array.
        int[] words = new int[6];
        int length = 0;
        for (int i = 0; i < fields.length; i += 2) {
            for (int bit = fields[i + 1] - 1; bit >= 0; bit--, length++) {
                // Writes the value's bits from its top bit down, starting at bit 31 of each word;
                // length counts the bits already written.
                words[length >> 5] |= (fields[i] >> bit & 1) << 31 - (length & 31);
            }
        }
        return words;
    }
}
