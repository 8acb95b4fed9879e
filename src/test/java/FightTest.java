import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Attacks and the monster AI in the field, a kill credited to experience and the quest, and the way back to town. */
public class FightTest {
    @Test
    public void attackKillsMonsterAndCreditsExperience() throws Exception {
        Emu.toMenu();
        Emu.play(0, false);
        Emu.toField();
        PlayerData[] sprites = (PlayerData[]) Emu.get("activeSprites");
        // Quest 2 under way: its kill counter counts kind 12 in the field.
        GameCanvas.currentStage = new QuestData(2);
        GameCanvas.currentStage.marker = 1;
        PlayerData monster = sprites[2];
        assertEquals(12, monster.kind);
        int full = monster.hp;
        boolean[] ready = (boolean[]) Emu.get("skillReady");
        boolean cooled = false;
        int aiX = monster.posX;
        // Left alone, the monster AI walks it on its own.
        Emu.until(() -> monster.posX != aiX, 10000, "the monster AI moved it");
        // A defense above the attack: the first hit deals nothing, and heals nothing.
        int defense = monster.defense;
        monster.defense = 100;
        long end = System.currentTimeMillis() + 60000;
        while (!monster.dead && System.currentTimeMillis() < end) {
            PlayerData p = Emu.player();
            int d = monster.posX - p.posX;
            if (d < -30 || d > 30 || d == 0) {
                Emu.hold(d < 0 ? -3 : -4, 100);
            } else {
                // The player's facing 1 looks left; a tap the other way turns him.
                if ((d < 0) != (p.facing > 0)) {
                    Emu.key(d < 0 ? -3 : -4);
                }
                Emu.key(-5);
                cooled |= !ready[0];
                if (monster.defense == 100 && monster.hitDelay > 0) {
                    assertEquals(full, monster.hp);
                    monster.defense = defense;
                }
            }
        }
        assertTrue("monster killed", monster.dead);
        assertTrue(monster.hp < full);
        assertTrue("the skill bar showed a cooldown", cooled);
        assertTrue("experience credited", Emu.player().exp > 0);
        Emu.until(() -> GameCanvas.currentStage.extraBytes[0] == 1, 3000, "the kill counted");
        assertFalse(sprites[1].dead);
        // The field's right edge leads back to the town's first half.
        while (Emu.walk(-4, -1) == 6) {
            Thread.sleep(10);
        }
        Emu.waitState(6, 5000);
        assertEquals(0, ((ActionSlot[]) Emu.get("actionSlots"))[2].state);
        assertEquals(4 * 16, Emu.player().posX);
    }
}
