/*
 * Starts a game in each of the three modes from the menu, then checks the level, the enemy count,
 * the waiting state 0 and the intro message.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartGameTest {

    @Test
    public void eachModeStartsItsLevel() throws Exception {
        GameHost.startToMenu();
        // Both arrays are indexed by mode: mode 0 gives level 1, mode 1 gives level 3 with a
        // 120-second limit, and mode 2 gives level 5 with two enemies.
        final int[] levels = { 1, 3, 5 };
        final String[] messages = { "Get ready!", "Time limit\n120 seconds", "Two enemies!" };
        for (int mode = 0; mode < 3; ++mode) {
            GameHost.startGame(mode);
            assertEquals(levels[mode], GameHost.number(PipeGame.class, "levelNumber"));
            assertEquals(mode == 2 ? 2 : 1, GameHost.number(PipeGame.class, "enemyCount"));
            assertEquals(0, GameHost.number(PipeGame.class, "gameState"));
            assertEquals(messages[mode], GameHost.get(GameMain.boardView, "text").toString());
            // SELECT dismisses the intro and moves gameState from 0 to 1.
            GameHost.press(GameHost.SELECT);
            assertEquals(1, GameHost.number(PipeGame.class, "gameState"));
            GameHost.press(GameHost.SOFT_RIGHT);
            // Waiting for the menu means each pass of the loop starts from the same screen.
            GameHost.waitForScreen(GameHost.MENU);
        }
    }
}
