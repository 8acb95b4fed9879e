/*
 * Drives a new game into building 54 and sets gold directly on the live player object. It buys two
 * potions, then drinks them with key codes 49 and 50, checking counts, stats and the status
 * message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Potions bought in the town and drunk with keys 1 and 2, with their messages. */
public class PotionTest {
    @Test
    public void buyAndDrinkPotions() throws Exception {
        Emu.toMenu();
        Emu.play(0, true);
        Emu.toBuilding(54);
        PlayerData p = Emu.player();
        // No gold yet: the shop says so.
        Emu.key(-5);
        Emu.waitState(26, 2000);
        Emu.key(-5);
        Emu.waitState(54, 2000);
        p.gold = 100;
        Emu.key(-5);
        Emu.waitState(68, 2000);
        Emu.key(-5);
        Emu.key(-2);
        Emu.key(-5);
        Emu.waitState(68, 2000);
        Emu.key(-5);
        // Two purchases took 20 of the 100 gold set above.
        assertEquals(80, p.gold);
        // These are read once, so the later asserts see drinks only if they are the game's live
        // arrays.
        int[] hp = (int[]) Emu.get("hpPotions");
        int[] mp = (int[]) Emu.get("manaPotions");
        assertEquals(1, hp[0]);
        assertEquals(1, mp[0]);
        Emu.key(-7);
        Emu.waitState(6, 2000);
        // Full health: the potion is kept.
        Emu.key(49);
        assertEquals("Ma\u0301u \u0111a\u0303 \u0111\u00e2\u0300y", Emu.get("statusMessage"));
        assertEquals(1, hp[0]);
        // Dropping to 10 hp lets the next press use the potion.
        p.hp = 10;
        Emu.key(49);
        assertEquals(0, hp[0]);
        assertTrue(p.hp >= 90);
        Emu.key(49);
        assertEquals("Kh\u00f4ng co\u0301 Thu\u00f4\u0301c t\u0103ng ma\u0301u", Emu.get("statusMessage"));
        p.mana = 0;
        Emu.key(50);
        assertEquals(0, mp[0]);
        assertEquals(50, p.mana);
    }
}
