/*
 * Plays the first level by keys. The cursor traces round the first cell, which fills it and scores
 * one, and then moves into the enemy, which ends the game and leads to the scores.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest {

    /**
     * Waits until the cursor runs in direction 'from' before pressing, so each turn comes only
     * after the one before has taken effect.
     */
    private static void turn(final int from, final int key) throws Exception {
        GameHost.waitFor(() -> GameHost.number(PipeGame.class, "cursorDirection") == from);
        GameHost.press(key);
    }

    @Test
    public void tracingACellFillsItAndTheEnemyEndsTheGame() throws Exception {
        GameHost.startToMenu();
        GameHost.startGame(0);
        GameHost.press(GameHost.SELECT);
        // round the first cell: right, down, left, up
        turn(1, GameHost.DOWN);
        turn(2, GameHost.LEFT);
        turn(3, GameHost.UP);
        GameHost.waitFor(() -> GameHost.number(PipeGame.class, "score") == 1);
        assertEquals(1, GameHost.number(PipeGame.class, "filledCount"));
        // down to the enemy's row
        GameHost.press(GameHost.DOWN);
        GameHost.waitFor(() -> GameHost.number(PipeGame.class, "gameState") == 4);
        // The board view shows the game-over text.
        assertEquals("Game over", GameHost.get(GameMain.boardView, "text").toString());
        GameHost.press(GameHost.SELECT);
        GameHost.waitForScreen(GameHost.SCORES);
    }
}
