/*
 * Picks the second language on the first start and checks that a menu label is in that language
 * and that its index was saved. It then switches back to the first language through menu item 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void secondLanguageIsSpokenAndKept() throws Exception {
        GameHost.start();
        GameHost.chooseLanguageAndSound(1, GameHost.SOFT_RIGHT);
        GameHost.press(GameHost.DOWN);
        assertEquals("Hilfe", GameHost.get("softKeyLabel"));
        assertEquals(1, GameHost.config()[0]);

        GameHost.menu(6);
        GameHost.waitForScreen(GameHost.LANGUAGES);
        // UP from the second entry selects the first language.
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.SELECT);
        GameHost.waitForScreen(GameHost.MENU);
        assertEquals("Language", GameHost.get("softKeyLabel"));
        assertEquals(0, GameHost.config()[0]);
    }
}
