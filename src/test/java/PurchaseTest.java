import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** A paid purchase by SMS: a test-only SMS answer lets it through, which stores the unlock. */
public class PurchaseTest {
    @Test
    public void paidSmsUnlocksNextQuest() throws Exception {
        Emu.toMenu();
        Emu.play(0, false);
        // Quest 1 done, as its last NPC leaves it.
        GameCanvas.currentStage.active = true;
        Emu.set("bossState", Byte.valueOf((byte) 6));
        Emu.call("closeDialogue", new Class[0], new Object[0]);
        Emu.waitState(0x6d, 5000);
        org.microemu.cldc.sms.Connection.paid = true;
        Emu.key(-5);
        Emu.waitState(0x6b, 3000);
        assertEquals("sms://102011033", org.microemu.cldc.sms.Connection.sentTo);
        assertEquals("11381", org.microemu.cldc.sms.Connection.sentText);
        assertEquals(2, GameCanvas.currentStage.level);
        assertEquals(1, Emu.num("actionCode"));
        RecordStore store = RecordStore.openRecordStore("wjrw2", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
        Emu.key(-5);
        Emu.waitState(6, 2000);
    }
}
