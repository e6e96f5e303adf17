/*
 * Checks BoardView's line breaking and scrolling by painting into an off-screen image, then
 * reading the view's private lines vector and its scroll offset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BoardViewTest {

    /**
     * Calls clear, then paints the text into a box of the given inner size at (10,10) with the
     * small system font, and returns the lines the view broke it into.
     */
    private static Vector lines(final BoardView view, final String text, final int width, final int height) throws Exception {
        final Graphics graphics = Image.createImage(240, 320).getGraphics();
        graphics.setFont(Font.getFont(0, 0, 8));
        view.clear();
        view.setText(text);
        view.setBounds(10, 10, 10 + width, 10 + height, 0);
        view.paint(graphics, true, true);
        return (Vector)GameHost.get(view, "lines");
    }

    @Test
    public void wrapsScrollsAndPages() throws Exception {
        GameHost.start();
        GameHost.waitForScreen(GameHost.LANGUAGES);
        final Font font = Font.getFont(0, 0, 8);
        final BoardView view = new BoardView();
        // "aaa bbb" fits the width exactly, so "ccc" wraps, and the newline puts "dd" on a line of
        // its own.
        assertEquals(Arrays.asList("aaa bbb", "ccc", "dd"), lines(view, "aaa bbb ccc\ndd", font.stringWidth("aaa bbb"), 100));
        // One pixel narrower than "aaa bbb", so the words split, and the %b markers stay in the
        // stored line.
        assertEquals(Arrays.asList("%baaa%b", "bbb"), lines(view, "%baaa%b bbb", font.stringWidth("aaa bbb") - 1, 100));

        // Ten lines in a box four lines high, so the offset can run from 0 to 10-4=6.
        lines(view, "1\n2\n3\n4\n5\n6\n7\n8\n9\n10", 100, 4 * font.getHeight());
        view.scroll(-1);
        assertEquals(0, view.scrollOffset);
        view.scroll(100);
        // The offset is clamped at 6 however far the view is scrolled.
        assertEquals(6, view.scrollOffset);
        assertFalse(view.canPage());
        view.scrollUp();
        // scrollUp goes back a page of four lines: 6 becomes 2. nextPage then goes from 2 to 6,
        // and scrollDown at the bottom stays at 6.
        assertEquals(2, view.scrollOffset);
        assertTrue(view.canPage());
        view.nextPage();
        assertEquals(6, view.scrollOffset);
        view.scrollDown();
        assertEquals(6, view.scrollOffset);
    }
}
