/*
 * Checks the score table's order, ranking, cut at its size and storage, using a three-row table
 * stored under its own name.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuScreenTest {

    private static String table(final MenuScreen table) {
        final StringBuffer sb = new StringBuffer();
        // Ranks count from 1, so rows are read from 1 to count.
        for (int i = 1; i <= table.count(); ++i) {
            sb.append(table.nameAt(i)).append(table.scoreAt(i)).append(' ');
        }
        return sb.toString();
    }

    @Test
    public void orderRanksCutAndStore() throws Exception {
        GameHost.start();
        GameHost.waitForScreen(GameHost.LANGUAGES);
        final MenuScreen scores = new MenuScreen("Test", 3);
        // On an empty table any score ranks first.
        assertEquals(1, scores.rankOf(0));
        scores.addEntry("a", 10);
        scores.addEntry("b", 30);
        scores.addEntry("c", 20);
        assertEquals("b30 c20 a10 ", table(scores));
        // 25 beats 20 and ranks 2. A tie with 20 ranks below it, at 3. A tie with the last row of
        // a full table gives 0, meaning not placed.
        assertEquals(2, scores.rankOf(25));
        assertEquals(3, scores.rankOf(20));
        assertEquals(0, scores.rankOf(10));
        // 25 pushes a10 out of the three rows, and 5 is not placed at all.
        scores.setName("d", 25);
        scores.setName("e", 5);
        assertEquals("b30 d25 c20 ", table(scores));
        scores.save();
        // A new table under the same name reads back what save wrote.
        assertEquals("b30 d25 c20 ", table(new MenuScreen("Test", 3)));
    }
}
