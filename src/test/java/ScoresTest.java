/*
 * Opens the scores from the menu and checks the ten rows built for the preset table, first and
 * last, by the start and end of each row.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoresTest {

    @Test
    public void theMenuShowsTheTenBestScores() throws Exception {
        GameHost.startToMenu();
        GameHost.menu(5);
        GameHost.waitForScreen(GameHost.SCORES);
        final StringBuffer[] rows = (StringBuffer[])GameHost.get("scoreRows");
        assertEquals(10, rows.length);
        // Each row starts with the name and ends with the score, so both ends are read.
        assertEquals("Jusaas", rows[0].toString().substring(0, 6));
        assertEquals("275", rows[0].toString().substring(rows[0].length() - 3));
        assertEquals("Bastet", rows[9].toString().substring(0, 6));
        assertEquals(".50", rows[9].toString().substring(rows[9].length() - 3));
        GameHost.press(GameHost.SELECT);
        GameHost.waitForScreen(GameHost.MENU);
    }
}
