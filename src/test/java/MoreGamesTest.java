/*
 * Checks the more-games question: No returns to the menu, and Yes hands the link to the platform
 * and ends the MIDlet. A listener on the emulator's messages records the link the platform was
 * asked to open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest {

    @Test
    public void noReturnsToTheMenuAndYesOpensTheLink() throws Exception {
        final StringBuffer messages = new StringBuffer();
        // Registered before the game starts, so no message is missed.
        Message.addListener((level, title, text, error) -> messages.append(text));
        GameHost.startToMenu();
        GameHost.menu(7);
        GameHost.waitForScreen(GameHost.MORE_GAMES);
        assertEquals("Yes", GameHost.get("softKeyLabel"));
        // RIGHT moves the choice from Yes to No.
        GameHost.press(GameHost.RIGHT);
        assertEquals("No", GameHost.get("softKeyLabel"));
        GameHost.press(GameHost.SELECT);
        GameHost.waitForScreen(GameHost.MENU);
        assertEquals("More games", GameHost.get("softKeyLabel"));

        GameHost.press(GameHost.SELECT);
        GameHost.waitForScreen(GameHost.MORE_GAMES);
        GameHost.press(GameHost.SELECT);
        // The game thread ends first; then the link is reported and the MIDlet is marked
        // destroyed.
        GameHost.waitFor(() -> !GameMain.gameThread.isAlive());
        GameHost.waitFor(() -> messages.toString().endsWith("http://localhost/games"));
        assertTrue((Boolean)GameHost.get(GameMain.midlet, "destroyed"));
    }
}
