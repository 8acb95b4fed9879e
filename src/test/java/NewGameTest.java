import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 5 and 7: a new game as the hero, the town, walking both ways and the dash. */
public class NewGameTest {
    @Test
    public void newGameOpensTownToWalkAndDash() throws Exception {
        Emu.toMenu();
        Emu.play(0, true);
        PlayerData p = Emu.player();
        assertTrue(GameCanvas.isMale);
        assertEquals(24 * 16, p.posX);
        assertEquals(0, ((ActionSlot[]) Emu.get("actionSlots"))[2].state);
        assertNotNull(Emu.get("stageNpcs"));
        // Two quick taps then a hold: the dash (state 2) carries him on.
        int x = p.posX;
        Emu.canvas.keyPressed(-4);
        Emu.canvas.keyReleased(-4);
        Emu.canvas.keyPressed(-4);
        Emu.canvas.keyReleased(-4);
        Emu.canvas.keyPressed(-4);
        Emu.until(() -> p.state == 2, 2000, "the dash");
        Emu.passes(3);
        Emu.canvas.keyReleased(-4);
        assertTrue(p.posX > x);
        int camera = Emu.num("cameraX2");
        // Left walks left and the camera follows.
        Emu.hold(-3, 300);
        Emu.hold(-3, 600);
        assertTrue("walked left: " + p.posX, p.posX < x);
        assertTrue(Emu.num("cameraX2") > camera);
    }
}
