/*
 * Checks that the startup sound question leaves music muted, that GameHost.menu(4) switches it on,
 * and that a further SELECT switches it back off.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundTest {

    /**
     * Every switch must agree in four places: soundOff, the manager's muted field, byte 1 of the
     * config, and the soft key label.
     */
    private static void assertSound(final boolean on) throws Exception {
        assertEquals(on ? 0 : 1, GameMain.soundOff);
        assertEquals(!on, GameHost.get(GameMain.soundManager, "muted"));
        assertEquals((byte)(on ? 0 : 1), GameHost.config()[1]);
        assertEquals(on ? "Sound on" : "Sound off", GameHost.get("softKeyLabel"));
    }

    @Test
    public void questionAndMenuItemSwitchTheMusic() throws Exception {
        GameHost.startToMenu();
        assertEquals(1, GameMain.soundOff);
        assertEquals(true, GameHost.get(GameMain.soundManager, "muted"));
        GameHost.menu(4);
        assertSound(true);
        GameHost.press(GameHost.SELECT);
        assertSound(false);
    }
}
