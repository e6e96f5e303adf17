/*
 * Plays a game to its end with a forced score and enters a name into the high-score table. It then
 * checks both the table and the saved settings.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreTest {

    // Plays a game that ends with that score and leaves it at the name entry.
    static void scoreAndLose(final int score) throws Exception {
        GameHost.startGame(0);
        GameHost.press(GameHost.SELECT);
        // The score is written straight into PipeGame's static field once SELECT has started play.
        GameHost.set(PipeGame.class, "score", score);
        // As in PlayTest, DOWN takes the cursor into the enemy's row, and state 4 is the game
        // over.
        GameHost.press(GameHost.DOWN);
        GameHost.waitFor(() -> GameHost.number(PipeGame.class, "gameState") == 4);
        GameHost.press(GameHost.SELECT);
        GameHost.waitForScreen(GameHost.NAME);
    }

    @Test
    public void aHighScoreAsksForTheNameAndEntersTheTable() throws Exception {
        GameHost.startToMenu();
        scoreAndLose(100);
        // UP, RIGHT and DOWN edit the offered name into the one asserted below.
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.SELECT);
        GameHost.waitForScreen(GameHost.SCORES);
        // The table keeps ten rows, and a score of 100 only reaches the last one, index 9.
        assertEquals(10, GameMain.records.count());
        assertEquals("T9LLAH", GameMain.records.nameAt(9));
        assertEquals(100, GameMain.records.scoreAt(9));
        // The name is also saved with the settings, as field 3 of config.
        assertEquals("T9LLAH", GameHost.config()[3]);
    }
}
