/*
 * Leaves a running level with the right soft key and resumes it from the menu. It checks that play
 * goes on from the same state and that the board is drawn again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResumeTest {

    @Test
    public void leaveTheLevelThenResumeIt() throws Exception {
        GameHost.startToMenu();
        GameHost.startGame(0);
        GameHost.press(GameHost.SELECT);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitForScreen(GameHost.MENU);
        // Leaving drops the background image, and the menu offers Resume.
        assertNull(GameHost.get(PipeGame.class, "backgroundImage"));
        assertEquals("Resume", GameHost.get("softKeyLabel"));
        final int x = GameHost.number(PipeGame.class, "cursorX");
        GameHost.press(GameHost.SELECT);
        GameHost.waitForScreen(GameHost.PLAY);
        assertEquals(1, GameHost.number(PipeGame.class, "gameState"));
        // The cursor moves again, so the game is running and not only showing.
        GameHost.waitFor(() -> GameHost.number(PipeGame.class, "cursorX") != x);
        // the background beside the board, and the cover of an unfilled cell
        assertEquals(0x5A3C1E, GameHost.pixel(1, 100));
        assertEquals(0x6B4E8C, GameHost.pixel(105, 80));
    }
}
