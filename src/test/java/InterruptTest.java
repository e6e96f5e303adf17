import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InterruptTest {

    @Test
    public void hiddenWhilePlayingThenResumed() throws Exception {
        GameHost.startToMenu();
        GameHost.startGame(0);
        GameHost.press(GameHost.SELECT);
        assertEquals(1, GameHost.number(PipeGame.class, "gameState"));
        // a call comes in and ends: the headless host has none, so the test does what the host does
        GameHost.game.hideNotify();
        GameHost.game.showNotify();
        // Hidden during play, the game goes to the menu, which offers Resume.
        GameHost.waitForScreen(GameHost.MENU);
        assertEquals("Resume", GameHost.get("softKeyLabel"));
        GameHost.press(GameHost.SELECT);
        GameHost.waitForScreen(GameHost.PLAY);
        // Resuming returns to play itself, not to the level message.
        assertEquals(1, GameHost.number(PipeGame.class, "gameState"));
    }
}
