import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quest 1 through its ten NPCs to its reward, then the unlock prompt, unpaid and offered again. */
public class QuestTest {
    /** Walks with key until screen state opens, leaving building menus and passing map changes. */
    private static void visit(int key, int state) throws Exception {
        int now;
        while ((now = Emu.walk(key, -1)) != state) {
            if (now == 42 || now == 9) {
                Emu.waitState(6, 5000);
            } else if (now != 6) {
                assertFalse("dialogue " + now + " out of order", now == -1 || now >= 82 && now <= 91);
                Emu.key(-7);
            }
        }
        assertTrue(((String[]) Emu.get("infoLines")).length > 0);
        while (Emu.state() == state) {
            Emu.key(-5);
        }
    }

    @Test
    public void questOneChainRewardAndLockedNextQuest() throws Exception {
        Emu.toMenu();
        Emu.play(0, true);
        PlayerData hero = Emu.player();
        byte[] items = (byte[]) Emu.get("bagItems2");
        byte[] kept = (byte[]) items.clone();
        // The last steps of quests 4, 3 and 5 (building column, flag, dialogue, menu) pay once:
        // walking in again opens the building's menu.
        int[][] ends = {{29, 4, 2, 83, 58}, {38, 3, 1, 82, 23}, {45, 5, 0, 86, 54}};
        for (int[] end : ends) {
            GameCanvas.currentStage = new QuestData(end[1]);
            GameCanvas.currentStage.flags[end[2]] = true;
            Emu.toBuilding(end[3]);
            while (Emu.state() == end[3]) {
                Emu.key(-5);
            }
            Emu.waitState(0x6d, 5000);
            Emu.key(-7);
            Emu.waitState(6, 2000);
            int gold = hero.gold;
            Emu.walk(-3, end[0] - 1);
            assertEquals(end[4], Emu.walk(-4, -1));
            assertEquals(gold, hero.gold);
            Emu.key(-7);
        }
        GameCanvas.currentStage = new QuestData(1);
        hero.gold = 0;
        System.arraycopy(kept, 0, items, 0, items.length);
        while (Emu.walk(-3, 24) != 6) {
            Emu.key(-7);
        }
        // Column 19 is the workbench's building: without its quest flag it opens its menu, whose
        // related-quest row shows the step's tip.
        assertEquals(61, Emu.walk(-3, -1));
        Emu.key(-2);
        Emu.key(-5);
        Emu.waitState(44, 2000);
        assertEquals(GameCanvas.currentStage.choices[0], ((String[]) Emu.get("infoLines"))[0]);
        Emu.key(-5);
        Emu.waitState(61, 2000);
        Emu.key(-7);
        visit(-3, 84);
        assertEquals(1, GameCanvas.currentStage.unusedByte);
        assertTrue(GameCanvas.currentStage.flags[3]);
        visit(-4, 87);
        visit(-4, 83);
        visit(-4, 82);
        visit(-4, 86);
        // The second half, through the exit at the first half's right edge.
        visit(-4, 89);
        visit(-3, 91);
        visit(-3, 90);
        visit(-3, 85);
        PlayerData p = Emu.player();
        visit(-3, -1);
        assertEquals(9, GameCanvas.currentStage.unusedByte);
        assertTrue(GameCanvas.currentStage.active);
        assertEquals(100, p.gold);
        assertEquals(28, ((byte[]) Emu.get("bagItems2"))[2]);
        Emu.waitState(30, 2000);
        // Quest 2 lies past the 5% the game opens: the SMS prompt, and no SMS goes out here.
        Emu.waitState(0x6d, 5000);
        Emu.key(-5);
        Emu.waitState(0x6b, 3000);
        assertEquals("Mua kh\u00f4ng tha\u0300nh c\u00f4ng", Emu.get("messageText"));
        assertEquals(1, GameCanvas.currentStage.level);
        Emu.key(-5);
        Emu.waitState(6, 2000);
        assertEquals(0, Emu.num("actionCode"));
        // The offer stays: the related-quest row of a building leads back to it, through a save
        // and a continue, and the reward is not paid again.
        Emu.walk(-4, 10);
        Emu.toBuildingLeft(77);
        Emu.key(-5);
        Emu.waitState(0x6d, 5000);
        Emu.key(-7);
        Emu.waitState(6, 2000);
        Emu.toBuilding(55);
        Emu.key(-5);
        Emu.waitState(71, 3000);
        Emu.key(-5);
        Emu.waitState(55, 2000);
        Emu.key(-7);
        Emu.toMainMenu();
        Emu.play(1, true);
        Emu.toBuilding(55);
        Emu.key(-2);
        Emu.key(-5);
        Emu.waitState(0x6d, 5000);
        assertEquals(1, GameCanvas.currentStage.level);
        assertEquals(100, Emu.player().gold);
        byte[] bag = (byte[]) Emu.get("bagItems2");
        assertEquals(28, bag[2]);
        assertEquals(0, bag[3]);
    }
}
