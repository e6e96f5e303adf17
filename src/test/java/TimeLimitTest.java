/*
 * Starts mode 1, dismisses its intro, and cuts the frame delay so the timed level runs out
 * quickly.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeLimitTest {

    @Test
    public void aTimedLevelRunsOut() throws Exception {
        GameHost.startToMenu();
        GameHost.startGame(1);
        GameHost.press(GameHost.SELECT);
        PipeGame.frameDelayMs = 1;
        GameHost.waitFor(() -> GameHost.number(PipeGame.class, "gameState") == 5);
        // The 120-second limit ends at exactly 1200 ticks, in state 5, with the "Time over"
        // message.
        assertEquals(1200, GameHost.number(PipeGame.class, "elapsedTicks"));
        assertEquals("Time over", GameHost.get(GameMain.boardView, "text").toString());
    }
}
