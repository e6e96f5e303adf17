/*
 * With a JAD that gives no link, the more-games screen shows a text instead of a question. Other
 * keys leave the game running, and the left soft key returns to a menu that still takes keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoreGamesTextTest {

    @Test
    public void withoutALinkTheTextShowsAndOkReturns() throws Exception {
        GameHost.startToMenu(MoreGamesTextTest.class.getResource("/no-url.jad").getPath());
        GameHost.menu(7);
        GameHost.waitForScreen(GameHost.MORE_GAMES);
        assertEquals("More games are waiting for you at your operator's download shop.", GameHost.get(GameMain.boardView, "text").toString());
        GameHost.press(GameHost.DOWN);
        // DOWN neither leaves the screen nor ends the game.
        assertTrue(GameMain.gameThread.isAlive());
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitForScreen(GameHost.MENU);
        final int item = ((Integer)GameHost.get("menuCursor")).intValue();
        GameHost.press(GameHost.DOWN);
        // The menu still moves its cursor after the return.
        assertEquals(item + 1, GameHost.get("menuCursor"));
    }
}
