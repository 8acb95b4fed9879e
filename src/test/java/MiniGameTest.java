/*
 * Plays both mini-games in one new game as the hero, checking the gold after each. The race costs
 * a 10-gold stake and pays 40 more on a win; each quick-press hit pays one gold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The dragon race and the quick-press game, each for a stake. */
public class MiniGameTest {
    @Test
    public void dragonRaceAndQuickPress() throws Exception {
        Emu.toMenu();
        Emu.play(0, true);
        PlayerData p = Emu.player();
        Emu.toBuilding(47);
        Emu.key(-5);
        Emu.waitState(26, 2000);
        Emu.key(-5);
        // Setting the purse just before the stake is paid makes the cost plain: 100 becomes 90.
        p.gold = 100;
        Emu.key(-5);
        Emu.waitState(65, 2000);
        assertEquals(90, p.gold);
        Emu.key(-2);
        Emu.key(-5);
        long end = System.currentTimeMillis() + 10000;
        while (Emu.state() == 65 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        int[] track = (int[]) Emu.get("fighterY");
        // A win means fighter 1 reached y 200, which ends on screen 68 with 130 gold; a loss
        // returns to screen 47 with 90.
        boolean won = track[1] >= 200;
        assertEquals(won ? 68 : 47, Emu.state());
        assertEquals(won ? 130 : 90, p.gold);
        if (won) {
            Emu.key(-5);
        }
        Emu.key(-7);
        Emu.toBuilding(50);
        Emu.key(-5);
        Emu.waitState(53, 2000);
        int gold = p.gold;
        // Twelve presses should score twelve hits, each paying one gold.
        for (int i = 0; i < 12; i++) {
            Emu.key(-5);
        }
        Emu.waitState(68, 8000);
        assertEquals(gold + 12, p.gold);
        assertTrue(Emu.num("hitScore") == 12);
    }
}
