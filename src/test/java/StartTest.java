/*
 * Runs a cold start from the splash screen through the language list and the sound question to the
 * menu, pressing SELECT at each prompt.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenLanguagesThenSoundThenMenu() throws Exception {
        GameHost.start();
        assertEquals(0, GameHost.state());
        GameHost.waitForScreen(GameHost.LANGUAGES);
        // The language list holds two entries.
        assertEquals(2, StringTable.count());
        assertEquals(0xA8956E, GameHost.pixel(2, 2));
        GameHost.press(GameHost.SELECT);
        GameHost.waitForScreen(GameHost.SOUND);
        GameHost.press(GameHost.SELECT);
        GameHost.waitForScreen(GameHost.MENU);
        // SELECT on the sound question leaves sound on and the manager unmuted.
        assertEquals(0, GameMain.soundOff);
        assertEquals(false, GameHost.get(GameMain.soundManager, "muted"));
        assertEquals(0x3C5A78, GameHost.pixel(120, 160));
    }
}
