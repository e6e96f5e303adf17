import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts the game in MicroEmulator's headless host, in the test's JVM, and plays it with keys.
final class GameHost {
    /**
     * The device's key codes for the arrows, select and soft keys. Digits and * are sent as their
     * characters.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    // GameMain's screens
    static final int LANGUAGES = 2;
    static final int SOUND = 3;
    static final int MENU = 4;
    static final int HELP = 5;
    static final int GALLERY = 6;
    static final int PLAY = 7;
    static final int NAME = 8;
    static final int SCORES = 9;
    static final int MORE_GAMES = 46;

    static GameMain game;

    static GameMain start(final String jad, final String... rms) throws Exception {
        // A 240x320 screen. Records stay in memory unless "file" is passed, so each start sees no
        // saved settings. The system classloader lets the tests read the game's statics from the
        // same classes the game runs.
        final String[] args = { "--resizableDevice", "240", "320", "--rms", rms.length > 0 ? rms[0] : "memory",
            "--appclassloader", "system", "--propertiesjad", jad, "Init" };
        Headless.main(args);
        // No key may be sent before the MIDlet exists and its canvas is the current screen.
        waitFor(() -> GameMain.midlet != null && Display.getDisplay(GameMain.midlet).getCurrent() instanceof GameMain);
        game = (GameMain)Display.getDisplay(GameMain.midlet).getCurrent();
        return game;
    }

    static GameMain start() throws Exception {
        return start(System.getProperty("jad"));
    }

    // From the start to the menu: English, sound off.
    static GameMain startToMenu() throws Exception {
        return startToMenu(System.getProperty("jad"));
    }

    static GameMain startToMenu(final String jad) throws Exception {
        start(jad);
        // The right soft key answers the sound question with no.
        chooseLanguageAndSound(0, SOFT_RIGHT);
        return game;
    }

    // On the first start: the language of that place in the list, then the sound question's answer.
    static void chooseLanguageAndSound(final int language, final int answer) throws Exception {
        waitForScreen(LANGUAGES);
        for (int i = 0; i < language; ++i) {
            press(DOWN);
        }
        press(SELECT);
        waitForScreen(SOUND);
        press(answer);
        waitForScreen(MENU);
    }

    // Moves the menu's cursor to that item and selects it.
    static void menu(final int item) throws Exception {
        // The item must exist, or this presses DOWN without end.
        while (((Integer)get("menuCursor")).intValue() != item) {
            press(DOWN);
        }
        press(SELECT);
    }

    // Starts a game in that mode (0, 1, 2) from the menu, and waits for its level message.
    static void startGame(final int mode) throws Exception {
        // Item 1 opens the mode list, where each DOWN moves one mode on.
        menu(1);
        for (int i = 0; i < mode; ++i) {
            press(DOWN);
        }
        press(SELECT);
        waitFor(() -> state() == PLAY);
    }

    // Presses and releases a key, and waits until the game has taken it.
    static void press(final int key) throws Exception {
        game.keyPressed(key);
        game.keyReleased(key);
        // lastKey returns to 0 once the game has taken the key, and redrawPending clears once the
        // frame after it is painted.
        waitFor(() -> ((Integer)get("lastKey")).intValue() == 0 && !GameMain.redrawPending);
        // Two more frames let the key's effects settle before anything is asserted.
        Thread.sleep(2 * PipeGame.frameDelayMs);
    }

    static void press(final String keys) throws Exception {
        for (int i = 0; i < keys.length(); ++i) {
            // Each character goes as its own code, so '5' is 53.
            press(keys.charAt(i));
        }
    }

    static void waitFor(final Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms, and fails the test after 15 seconds.
        final long end = System.currentTimeMillis() + 15000L;
        while (!condition.call().booleanValue()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20L);
        }
    }

    // Waits until that screen shows, its transition over.
    static void waitForScreen(final int screen) throws Exception {
        waitFor(() -> state() == screen && !GameMain.transitionActive);
        Thread.sleep(2 * PipeGame.frameDelayMs);
    }

    static int state() throws Exception {
        return ((Integer)get("state")).intValue();
    }

    static Object get(final String name) throws Exception {
        return field(GameMain.class, name).get(null);
    }

    static Object get(final Class type, final String name) throws Exception {
        return field(type, name).get(null);
    }

    /**
     * Also searches superclasses. A name found nowhere reaches Object's null superclass and
     * throws.
     */
    static Object get(final Object owner, final String name) throws Exception {
        Class type = owner.getClass();
        while (true) {
            try {
                return field(type, name).get(owner);
            }
            catch (final NoSuchFieldException ex) {
                type = type.getSuperclass();
            }
        }
    }

    // The settings the game saved: language, sound off, option, name, unlocked pictures.
    static Object[] config() throws Exception {
        // The "Cfg" record holds one leading byte (skipped), then the int language, the sound-off
        // byte, an option byte, the UTF name and the int unlock mask. This order must match what
        // the game writes.
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(Draw.loadBytes("Cfg")));
        in.readByte();
        return new Object[] { in.readInt(), in.readByte(), in.readByte(), in.readUTF(), in.readInt() };
    }

    static void set(final Object owner, final String name, final Object value) throws Exception {
        // Unlike get, this looks only in the owner's own class.
        field(owner.getClass(), name).set(owner, value);
    }

    static int number(final Class type, final String name) throws Exception {
        return ((Number)get(type, name)).intValue();
    }

    static void set(final Class type, final String name, final Object value) throws Exception {
        field(type, name).set(null, value);
    }

    private static Field field(final Class type, final String name) throws Exception {
        final Field field = type.getDeclaredField(name);
        // Lets private fields be read and written.
        field.setAccessible(true);
        return field;
    }

    // The colour shown at that point of the screen.
    static int pixel(final int x, final int y) {
        final Image screen = Image.createImage(240, 320);
        // Paints a fresh frame into an image of its own, not the one on the display.
        game.paint(screen.getGraphics());
        final int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
