import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.Test;

/** Learning a skill, buying and selling, storage and the workbench. */
public class ShopTest {
    /** Confirms and checks the popup that follows, then dismisses it back to menu state back. */
    private static void expect(int popup, int back) throws Exception {
        Emu.key(-5);
        Emu.waitState(popup, 2000);
        Emu.key(-5);
        Emu.waitState(back, 2000);
    }

    @Test
    public void shopsStorageAndWorkbench() throws Exception {
        Emu.toMenu();
        Emu.play(0, true);
        PlayerData p = Emu.player();
        byte[] bag = (byte[]) Emu.get("bagItems2");
        Emu.toBuilding(58);
        expect(41, 58);
        p.gold = 300;
        expect(7, 58);
        assertEquals(1, p.unlocked);
        assertEquals(100, p.gold);
        expect(14, 58);
        Emu.key(-7);
        Emu.toBuilding(23);
        // The equipment list: the first weapon costs 132.
        Emu.key(-5);
        Emu.waitState(19, 2000);
        expect(26, 19);
        assertEquals("Thi\u00ea\u0301u ti\u00ea\u0300n", Emu.get("messageText"));
        p.gold = 200;
        expect(68, 19);
        assertEquals(68, p.gold);
        assertEquals(1, bag[2]);
        for (int i = 3; i < bag.length; i++) {
            bag[i] = 22;
        }
        p.gold = 500;
        expect(28, 19);
        assertEquals(500, p.gold);
        p.gold = 68;
        for (int i = 3; i < bag.length; i++) {
            bag[i] = 0;
        }
        Emu.key(-7);
        Emu.waitState(6, 2000);
        // Back into the same building to sell: the armour on the second row fetches its price.
        Emu.walk(-4, 41);
        assertEquals(23, Emu.walk(-3, -1));
        Emu.key(-2);
        Emu.key(-5);
        Emu.waitState(67, 2000);
        Emu.key(-2);
        expect(18, 67);
        assertEquals(68 + 10 * 33, p.gold);
        assertEquals(0, bag[2]);
        Emu.key(-7);
        // The workbench: one item alone is refused; with a gem the meld runs once.
        Emu.walk(-3, 30);
        Emu.toBuildingLeft(61);
        Emu.key(-5);
        Emu.waitState(81, 2000);
        bag[1] = 26;
        Emu.key(-2);
        Emu.key(-2);
        Emu.key(-5);
        byte[] bench = (byte[]) Emu.get("equipItems");
        assertEquals(1, bench[0]);
        assertEquals(26, bag[0]);
        Emu.key(-1);
        Emu.key(-1);
        expect(32, 81);
        Emu.key(-2);
        Emu.key(-2);
        Emu.key(-5);
        assertEquals(26, bench[1]);
        Emu.key(-1);
        Emu.key(-1);
        Emu.key(-5);
        assertTrue(Emu.state() == 36 || Emu.state() == 37);
        assertEquals(0, bench[1]);
        Emu.key(-5);
        // Gem 31 on a level-12 item, with a winning roll, adds its effect: level 19.
        byte[] levels = (byte[]) Emu.get("equipLevels");
        Object dice = Emu.get("random");
        Emu.set("random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        bench[1] = 31;
        levels[0] = 12;
        Emu.key(-5);
        Emu.set("random", dice);
        assertEquals(19, levels[0]);
        Emu.key(-5);
        Emu.key(-7);
        // Storage, once the quest NPC in that building has spoken: deposit, then take it back.
        assertEquals(84, Emu.walk(-3, -1));
        while (Emu.state() == 84) {
            Emu.key(-5);
        }
        Emu.walk(-4, 10);
        bag[0] = 22;
        assertEquals(56, Emu.walk(-3, -1));
        byte[] store = (byte[]) Emu.get("storageIds");
        byte first = bag[0];
        Emu.key(-5);
        Emu.waitState(57, 2000);
        expect(68, 57);
        assertEquals(first, store[0]);
        Emu.key(-7);
        Emu.walk(-4, 10);
        Emu.walk(-3, -1);
        Emu.key(-2);
        Emu.key(-5);
        Emu.waitState(69, 2000);
        expect(72, 69);
        assertEquals(0, store[0]);
    }
}
