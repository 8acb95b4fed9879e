import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A drop collected once, the level curve, and death with the respawn. */
public class GrowthTest {
    @Test
    public void dropLevelAndDeath() throws Exception {
        Emu.toMenu();
        Emu.play(0, true);
        Emu.toField();
        PlayerData p = Emu.player();
        // A gold drop where the player stands pays slot 2's rate once, then retires.
        Bullet drop = new Bullet(p.posX + 4, p.posY, 0, 0, 5);
        Emu.call("addItem", new Class[] {Bullet.class}, new Object[] {drop});
        Emu.until(() -> drop.done, 3000, "the gold picked up");
        assertEquals(40, p.gold);
        Bullet item = new Bullet(p.posX + 4, p.posY, 0, 26, 5);
        Emu.call("addItem", new Class[] {Bullet.class}, new Object[] {item});
        Emu.until(() -> item.done, 3000, "the item picked up");
        assertEquals(26, ((byte[]) Emu.get("bagItems2"))[2]);
        // Experience past the cubic threshold (100 for level 1) raises the level once.
        p.exp = 470;
        assertEquals(Boolean.TRUE, Emu.call("tryLevelUp", new Class[0], new Object[0]));
        assertEquals(2, p.level);
        assertEquals(5, p.points);
        assertEquals(Boolean.TRUE, Emu.call("tryLevelUp", new Class[0], new Object[0]));
        assertEquals(Boolean.FALSE, Emu.call("tryLevelUp", new Class[0], new Object[0]));
        assertEquals(3, p.level);
        // Dying: the fade, then stage 0's respawn at the town's rest point with 1 HP.
        p.hp = 0;
        p.setState(11);
        Emu.waitState(13, 3000);
        Emu.waitState(6, 10000);
        assertEquals(1, p.hp);
        assertEquals(1, ((ActionSlot[]) Emu.get("actionSlots"))[2].state);
        assertEquals(43 * 16, p.posX);
        assertEquals(Emu.get("channelId"), Emu.get("statusMessage"));
    }
}
