/*
 * Checks that the gallery is blank while nothing is unlocked and that it then shows a picture for
 * each finished level, with the right and left keys moving between them.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GalleryTest {

    @Test
    public void finishedLevelsShowTheirPictures() throws Exception {
        GameHost.startToMenu();
        GameHost.menu(3);
        GameHost.waitForScreen(GameHost.GALLERY);
        assertEquals(0, GameHost.get("unlockMask"));
        // With nothing unlocked the point reads black.
        assertEquals(0, GameHost.pixel(120, 60));
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitForScreen(GameHost.MENU);

        // the first two levels finished
        GameHost.startGame(0);
        // The cheat sequence finishes a level, and SELECT goes on into the next one before it is
        // finished in turn.
        GameHost.press("111333***");
        GameHost.press(GameHost.SELECT);
        GameHost.press("111333***");
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitForScreen(GameHost.MENU);
        GameHost.menu(3);
        GameHost.waitForScreen(GameHost.GALLERY);
        // The first picture; RIGHT shows the second, and LEFT brings the first back.
        assertEquals(0xC03030, GameHost.pixel(120, 160));
        GameHost.press(GameHost.RIGHT);
        assertEquals(0x30A040, GameHost.pixel(120, 160));
        GameHost.press(GameHost.LEFT);
        assertEquals(0xC03030, GameHost.pixel(120, 160));
    }
}
