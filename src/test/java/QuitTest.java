/*
 * Selects menu item 8 and checks that the game thread stops and the MIDlet is marked destroyed.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {

    @Test
    public void quitEndsTheGame() throws Exception {
        GameHost.startToMenu();
        GameHost.menu(8);
        GameHost.waitFor(() -> !GameMain.gameThread.isAlive());
        assertTrue((Boolean)GameHost.get(GameMain.midlet, "destroyed"));
    }
}
