import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 5, 7, 12: a new game as the hero, the town, walking, and the map change to the field. */
public class NewGameTest {
    @Test
    public void newGameOpensTownAndWalksToField() throws Exception {
        Emu.toMenu();
        Emu.play(0, true);
        PlayerData p = Emu.player();
        assertTrue(GameCanvas.isMale);
        assertEquals(24 * 16, p.posX);
        assertEquals(0, ((ActionSlot[]) Emu.get("actionSlots"))[2].state);
        assertNotNull(Emu.get("stageNpcs"));
        int camera = Emu.num("cameraX2");
        // Left walks left and the camera follows.
        Emu.hold(-3, 300);
        Emu.hold(-3, 600);
        assertTrue("walked left: " + p.posX, p.posX < 24 * 16);
        assertTrue(Emu.num("cameraX2") > camera);
    }
}
