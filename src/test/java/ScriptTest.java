import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The AI script as ScriptVm decodes it from its bits: events force or drop choices on the
 * registers, the rest is a roll by weight, and a pushed code comes out on the next evaluation.
 */
public class ScriptTest {
    @Test
    public void eventsForceAndDropChoicesAndTheRollGoesByWeight() {
        GameCanvas.loadScript();
        int[] registers = ScriptVm.registers;
        registers[46] = 2000;
        assertEquals(7, ScriptVm.execute());

        // close by, walking is dropped: strike 30, grab 25 and wait 35 share a roll of 90
        registers[46] = 400;
        Phone.rolls(29);
        assertEquals(8, ScriptVm.execute());
        assertEquals(53, ScriptVm.execute());
        Phone.rolls(30);
        assertEquals(15, ScriptVm.execute());
        assertEquals(53, ScriptVm.execute());
        Phone.rolls(55 + 90);
        assertEquals(53, ScriptVm.execute());

        registers[6] = 2;
        assertEquals(25, ScriptVm.execute());
        registers[6] = 0;
        registers[7] = 5;
        Phone.rolls(50);
        assertEquals(8, ScriptVm.execute());
        assertEquals(53, ScriptVm.execute());

        // a full bar: the finisher on a standing player, else a strike
        registers[7] = 0;
        registers[26] = 999;
        Phone.rolls(0);
        assertEquals(4, ScriptVm.execute());
        registers[7] = 4;
        assertEquals(8, ScriptVm.execute());
    }
}
