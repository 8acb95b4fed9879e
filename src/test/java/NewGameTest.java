import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** A new game as the hero, the town, walking both ways and the dash. */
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
        // Script lines: a minus sign in front of an operand is its sign, and a space may follow
        // a comma.
        ActionSlot a = ((ActionSlot[]) Emu.get("actionSlots"))[0];
        script(":a = -5");
        assertEquals(-5, a.state);
        script(":a = -3 * -4");
        assertEquals(12, a.state);
        script(":a=0");
        script("8 23, 2");
        assertEquals(23 * 16, p.posX);
        // The view buffer, paused: a diagonal scroll either way shows what a full redraw does,
        // and a full redraw after it clears the rows below the map.
        Emu.canvas.hideNotify();
        Emu.passes(2);
        Image view = (Image) Emu.get("tileBuffer");
        int w = view.getWidth();
        int h = view.getHeight();
        int[] scrolled = new int[w * h];
        int[] full = new int[w * h];
        int cx = Emu.num("cameraX2");
        for (int dx = -16; dx <= 16; dx += 32) {
            Emu.set("cameraX2", Integer.valueOf(cx));
            Emu.set("cameraY2", Integer.valueOf(0));
            redraw(true);
            Emu.set("cameraX2", Integer.valueOf(cx + dx));
            Emu.set("cameraY2", Integer.valueOf(-16));
            redraw(false);
            view.getRGB(scrolled, 0, w, 0, 0, w, h);
            Graphics g = view.getGraphics();
            g.setColor(0xffffff);
            g.fillRect(0, 0, w, h);
            redraw(true);
            view.getRGB(full, 0, w, 0, 0, w, h);
            // Rows 0 to 14 show map rows 1 to 15; the rest lie below the map.
            for (int i = 0; i < w * h; i++) {
                if (i / w < 15 * 16) {
                    assertEquals("scrolled by " + dx + " at " + i % w + "," + i / w, full[i], scrolled[i]);
                } else {
                    assertEquals("below the map at " + i % w + "," + i / w, 0xff000000, full[i]);
                }
            }
        }
        Emu.set("cameraX2", Integer.valueOf(cx));
        Emu.set("cameraY2", Integer.valueOf(0));
        redraw(true);
        Emu.key(-5);
        Emu.waitState(6, 2000);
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

    private static void script(String line) throws Exception {
        Emu.call("executeCommand", new Class[] {String.class}, new Object[] {line});
    }

    private static void redraw(boolean full) throws Exception {
        Emu.set("fullRedraw", Boolean.valueOf(full));
        Emu.call("redraw", new Class[0], new Object[0]);
    }
}
