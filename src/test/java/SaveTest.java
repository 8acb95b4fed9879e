import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Saving at the rest point, back to the main menu, and continuing that save. */
public class SaveTest {
    @Test
    public void saveThenContinue() throws Exception {
        Emu.toMenu();
        Emu.play(0, true);
        // Through the town's first half and its exit to the second half's save point.
        Emu.toBuilding(55);
        PlayerData p = Emu.player();
        p.gold = 321;
        p.exp = 77;
        ((byte[]) Emu.get("bagItems2"))[5] = 12;
        GameCanvas.currentStage.unusedByte = 3;
        Emu.key(-5);
        Emu.waitState(71, 3000);
        assertEquals("L\u01b0u Tha\u0300nh c\u00f4ng", Emu.get("messageText"));
        RecordStore store = RecordStore.openRecordStore("MAN", false);
        assertEquals(310, store.getRecord(store.getNextRecordID() - 1).length);
        store.closeRecordStore();
        Emu.key(-5);
        Emu.waitState(55, 2000);
        Emu.key(-7);
        Emu.waitState(6, 2000);
        p.gold = 0;
        Emu.toMainMenu();
        Emu.play(1, true);
        PlayerData q = Emu.player();
        assertTrue(q != p);
        assertEquals(321, q.gold);
        assertEquals(77, q.exp);
        assertEquals(12, ((byte[]) Emu.get("bagItems2"))[5]);
        assertEquals(3, GameCanvas.currentStage.unusedByte);
        assertEquals(1, ((ActionSlot[]) Emu.get("actionSlots"))[2].state);
        // The heroine has no save: a load writes the placeholder, and loads that find it keep
        // the values as they are.
        int level = q.level;
        Emu.set("loadGender", Integer.valueOf(1));
        Emu.call("loadData", new Class[0], new Object[0]);
        Emu.call("loadData", new Class[0], new Object[0]);
        assertEquals(level, q.level);
        assertEquals(321, q.gold);
    }
}
