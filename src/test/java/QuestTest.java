import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 12, 13 and 14: walking into buildings, the quest NPC, and the field reached by a label. */
public class QuestTest {
    @Test
    public void questStepThenFieldThroughLabel() throws Exception {
        Emu.toMenu();
        Emu.play(0, true);
        // Column 19 is the workbench's building: without its quest flag it opens the menu.
        assertEquals(61, Emu.walk(-3, -1));
        String[] items = (String[]) Emu.get("dialogLines");
        assertEquals(2, items.length);
        // Its related-quest row shows the quest step's tip text.
        Emu.key(-2);
        Emu.key(-5);
        Emu.waitState(44, 2000);
        assertEquals(GameCanvas.currentStage.choices[0], ((String[]) Emu.get("infoLines"))[0]);
        Emu.key(-5);
        Emu.waitState(61, 2000);
        Emu.key(-7);
        Emu.waitState(6, 2000);
        // Columns 6-8 carry quest 1's first flag: the NPC speaks and the step advances.
        assertEquals(84, Emu.walk(-3, -1));
        assertTrue(((String[]) Emu.get("infoLines")).length > 0);
        while (Emu.state() == 84) {
            Emu.key(-5);
        }
        assertEquals(6, Emu.state());
        assertEquals(1, GameCanvas.currentStage.unusedByte);
        assertFalse(GameCanvas.currentStage.flags[4]);
        assertTrue(GameCanvas.currentStage.flags[3]);
        // The label at column 2 runs its script, which asks before leaving town.
        assertTrue(Emu.walk(-3, -1) != 6);
        Emu.waitState(8, 3000);
        Emu.key(-5);
        Emu.waitState(6, 5000);
        assertEquals(2, ((ActionSlot[]) Emu.get("actionSlots"))[2].state);
        assertEquals(4, Emu.num("spriteCount"));
        assertEquals(50 * 16, Emu.player().posX);
    }
}
