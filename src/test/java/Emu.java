import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Display;
import org.microemu.app.Headless;

/**
 * Starts the real ARPGMIDlet once per test JVM in headless MicroEmulator (large 240x320 device,
 * in-memory record stores) and drives it as a player would: keys and taps on the canvas, then
 * waits on the game's own state, read by reflection.
 */
final class Emu {
    static GameCanvas canvas;

    static GameCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--device", "org/microemu/device/large/device.xml", "ARPGMIDlet"});
            long end = System.currentTimeMillis() + 20000;
            while (canvas == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                if (ARPGMIDlet.instance != null) {
                    canvas = (GameCanvas) Display.getDisplay(ARPGMIDlet.instance).getCurrent();
                }
            }
        }
        return canvas;
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    static Object get(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(canvas, args);
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int state() throws Exception {
        return num("screenState");
    }

    /** Waits until the game shows the given screen, failing after the timeout. */
    static void waitState(int state, long ms) throws Exception {
        until(() -> state() == state, ms, "screen " + state);
    }

    /** Waits until check holds, failing after the timeout. */
    static void until(Callable<Boolean> check, long ms, String what) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what + " not seen; screen " + state());
            }
            Thread.sleep(5);
        }
    }

    /** Waits for n passes of the game loop. */
    static void passes(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            int tick = num("animTick");
            until(() -> num("animTick") != tick, 5000, "a game pass");
        }
    }

    /** Waits until the game has taken the pressed key, and for the passes after it. */
    private static void taken() throws Exception {
        until(() -> num("pressedKey") == 0, 5000, "the key taken");
        passes(2);
    }

    /** A key press, released once the game has taken it. */
    static void key(int code) throws Exception {
        canvas.keyPressed(code);
        taken();
        canvas.keyReleased(code);
        passes(1);
    }

    /** A tap, then the game takes the key it sends, if any. */
    static void tap(int x, int y) throws Exception {
        canvas.pointerPressed(x, y);
        taken();
    }

    /** Holds a key down for the given time. */
    static void hold(int code, long ms) throws Exception {
        canvas.keyPressed(code);
        taken();
        canvas.keyPressed(code);
        Thread.sleep(ms);
        canvas.keyReleased(code);
        passes(1);
    }

    /** From the intro to the main menu, answering the sound prompt with no. */
    static void toMenu() throws Exception {
        start();
        waitState(102, 20000);
        key(-7);
        waitState(5, 3000);
        key(-5);
        waitState(2, 3000);
    }

    /** From play back to the main menu, the system menu's last item. */
    static void toMainMenu() throws Exception {
        waitState(6, 2000);
        key(-6);
        waitState(11, 2000);
        for (int i = 0; i < 4; i++) {
            key(-2);
        }
        key(-5);
        waitState(2, 3000);
    }

    /** From the main menu item item (0 new game, 1 continue) to play as the chosen hero. */
    static void play(int item, boolean male) throws Exception {
        while (num("menuCursor") != item) {
            key(-4);
        }
        key(-5);
        waitState(item == 1 && !male ? 105 : 106, 3000);
        if (!male && state() == 106) {
            key(-4);
            waitState(105, 3000);
        }
        key(-5);
        waitState(6, 15000);
    }

    /** Holds key until the screen leaves play or the player's column reaches col; returns the screen. */
    static int walk(int key, int col) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(60);
        canvas.keyPressed(key);
        long end = System.currentTimeMillis() + 20000;
        try {
            while (state() == 6 && player().posX / 16 != col) {
                // A hit stops the walk, as a released key would: press again, as a player does.
                if (player().state == 0) {
                    canvas.keyPressed(key);
                }
                if (System.currentTimeMillis() > end) {
                    PlayerData p = player();
                    throw new AssertionError("stuck at column " + p.posX / 16 + ", y " + p.posY + ", state " + p.state
                            + ", speed " + p.speedX + ", script " + num("scriptState") + ", last tile " + num("lastTileIndex"));
                }
                Thread.sleep(10);
            }
        } finally {
            canvas.keyReleased(key);
        }
        Thread.sleep(60);
        return state();
    }

    /** From play in the town's first half, walks left out to the field: menus are left, NPCs heard out. */
    static void toField() throws Exception {
        int state;
        while ((state = walk(-3, -1)) != 8) {
            if (state == 6) {
                continue;
            }
            key(state == 42 ? 0 : -7);
        }
        key(-5);
        // The confirm returns to play at once; the field's script then loads it line by line.
        until(() -> num("scriptState") == 5, 5000, "the field loaded");
    }

    /** Walks right, leaving other menus and passing map changes, until screen state opens. */
    static void toBuilding(int state) throws Exception {
        toBuilding(-4, state);
    }

    static void toBuildingLeft(int state) throws Exception {
        toBuilding(-3, state);
    }

    private static void toBuilding(int key, int state) throws Exception {
        int now;
        while ((now = walk(key, -1)) != state) {
            if (now == 42 || now == 9) {
                waitState(6, 5000);
            } else if (now != 6) {
                key(-7);
            }
        }
    }

    static PlayerData player() throws Exception {
        return (PlayerData) get("player");
    }
}
