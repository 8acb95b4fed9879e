/*
 * Boots the emulator and follows the start sequence by screen state: the splash states, the prompt
 * at state 102 answered with key -6, the title and then the main menu. There it checks cursor
 * moves, the sound toggle and the help screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Splashes, sound prompt, title, main menu. */
public class StartTest {
    @Test
    public void introLeadsThroughSoundPromptAndTitleToMenu() throws Exception {
        Emu.start();
        Emu.waitState(1, 5000);
        Emu.waitState(101, 10000);
        Emu.waitState(102, 10000);
        assertNotNull(Emu.get("yesImage"));
        Emu.key(-6);
        Emu.waitState(5, 3000);
        // Answering the prompt with -6 leaves the volume at 80; the menu toggle later sets it to
        // 0.
        assertEquals(80, Emu.num("musicVolume"));
        Emu.key(50);
        Emu.waitState(2, 3000);
        Emu.key(-4);
        Emu.key(-4);
        assertEquals(2, Emu.num("menuCursor"));
        Emu.key(-3);
        Emu.key(-3);
        Emu.key(-3);
        assertEquals(6, Emu.num("menuCursor"));
        // Menu item 3 switches the sound off.
        Emu.key(-3);
        Emu.key(-3);
        Emu.key(-3);
        Emu.key(-5);
        assertEquals(0, Emu.num("musicVolume"));
        // Help opens the text screen; a key returns to the menu.
        Emu.key(-4);
        Emu.key(-5);
        Emu.waitState(3, 2000);
        assertTrue(((String[]) Emu.get("infoLines")).length > 5);
        Emu.key(-5);
        Emu.waitState(2, 2000);
    }
}
