/*
 * Checks that the help text scrolls a line per up or down key and a page per right or left key,
 * and that SELECT returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

    private static int offset() {
        return GameMain.boardView.scrollOffset;
    }

    @Test
    public void theHelpScrollsByLineAndByPage() throws Exception {
        GameHost.startToMenu();
        GameHost.menu(2);
        GameHost.waitForScreen(GameHost.HELP);
        GameHost.press(GameHost.DOWN);
        assertEquals(1, offset());
        GameHost.press(GameHost.UP);
        // Two presses of UP from offset 1 stop at 0 and do not go negative.
        GameHost.press(GameHost.UP);
        assertEquals(0, offset());
        GameHost.press(GameHost.RIGHT);
        // On this screen one page is more than five lines.
        assertTrue(offset() > 5);
        GameHost.press(GameHost.LEFT);
        assertEquals(0, offset());
        GameHost.press(GameHost.SELECT);
        GameHost.waitForScreen(GameHost.MENU);
    }
}
