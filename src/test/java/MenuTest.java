import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** System menu, attribute panel, bag, workbench, pause and taps. */
public class MenuTest {
    @Test
    public void menusPanelsPauseAndTaps() throws Exception {
        Emu.start();
        Emu.waitState(102, 20000);
        Emu.key(-7);
        Emu.waitState(5, 3000);
        // Taps: any tap on the title, the menu's right arrow, then its centre button.
        Emu.tap(120, 100);
        Emu.waitState(2, 2000);
        Emu.tap(165, 300);
        assertEquals(1, Emu.num("menuCursor"));
        Emu.tap(75, 300);
        Emu.tap(120, 300);
        Emu.waitState(106, 2000);
        Emu.key(-5);
        Emu.waitState(6, 15000);
        PlayerData p = Emu.player();
        // A tap on the first skill button attacks.
        Emu.canvas.pointerPressed(30, 10);
        Emu.until(() -> p.state == 3, 2000, "the attack");
        // The left corner opens the system menu.
        Emu.tap(10, 300);
        Emu.waitState(11, 2000);
        assertEquals(0, Emu.num("menuCursor"));
        Emu.key(-2);
        Emu.key(-5);
        assertEquals(80, Emu.num("musicVolume"));
        Emu.key(-2);
        Emu.key(-5);
        Emu.waitState(44, 2000);
        Emu.key(-5);
        Emu.waitState(11, 2000);
        byte[] slots = (byte[]) Emu.get("equipSlots");
        Emu.key(-2);
        Emu.key(-5);
        Emu.waitState(4, 2000);
        assertEquals(1, slots[0]);
        Emu.key(-5);
        Emu.waitState(11, 2000);
        Emu.key(-7);
        Emu.waitState(6, 2000);
        // Right soft: the attribute panel, and on to the bag.
        Emu.key(-7);
        Emu.waitState(15, 2000);
        Emu.key(-5);
        Emu.waitState(17, 2000);
        byte[] bag = (byte[]) Emu.get("bagItems2");
        byte[] worn = (byte[]) Emu.get("wornIds");
        bag[2] = 26;
        Emu.key(-2);
        Emu.key(-2);
        assertTrue(((String[]) Emu.get("dialogLines"))[0].startsWith(GameCanvas.swordNames[0]));
        int attack = p.attack;
        Emu.key(-5);
        assertEquals(1, worn[0]);
        assertEquals(attack + 8, p.attack);
        assertEquals(21, bag[0]);
        // A gem has no slot to go to.
        Emu.key(-2);
        Emu.key(-5);
        Emu.waitState(45, 2000);
        Emu.key(-5);
        Emu.waitState(17, 2000);
        // Unequip row 0 into a bag with a run of gaps before its items: the bag closes up.
        for (int i = 0; i < 3; i++) {
            Emu.key(-1);
        }
        bag[4] = bag[1];
        bag[3] = bag[0];
        bag[1] = bag[0] = 0;
        Emu.key(-5);
        assertEquals(0, worn[0]);
        assertEquals(1, bag[0]);
        assertEquals(21, bag[1]);
        assertEquals(26, bag[2]);
        assertEquals(attack, p.attack);
        Emu.key(-7);
        Emu.waitState(15, 2000);
        Emu.key(-7);
        Emu.waitState(6, 2000);
        // Hidden canvas: the pause screen, and a key resumes.
        Emu.canvas.hideNotify();
        assertEquals(0x6f, Emu.state());
        Emu.key(-5);
        Emu.waitState(6, 2000);
    }
}
