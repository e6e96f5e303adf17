import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatTest {

    @Test
    public void theCheatCodes() throws Exception {
        GameHost.startToMenu();
        GameHost.startGame(0);
        // This sequence switches god mode on.
        GameHost.press("111333000");
        assertEquals(true, GameHost.get(PipeGame.class, "godMode"));
        // This one adds 300 to a score of 0.
        GameHost.press("777111000");
        assertEquals(300, GameHost.number(PipeGame.class, "score"));
        // the level finished, its picture unlocked, and the key goes on to the next level
        GameHost.press("111333***");
        // Level n's picture is bit n: level 1 gives 2.
        assertEquals(2, GameHost.get("unlockMask"));
        assertEquals(2, GameHost.number(PipeGame.class, "levelNumber"));
        GameHost.press("333111000");
        // 0x7E is bits 1 to 6, every picture.
        assertEquals(0x7E, GameHost.get("unlockMask"));
    }
}
