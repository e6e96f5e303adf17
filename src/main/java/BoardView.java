/*
 * Keeps a growing text buffer, wraps it into lines for the inner box the first time it is painted,
 * and paints one page of those lines from scrollOffset. Changing the text or the bounds sets the
 * line list to null, so the next paint lays the text out again. Layout and painting both measure
 * through run, which splits a line at each "%b" and switches to a bold copy of the font. A line
 * with an odd number of markers passes bold on to the next line. Scrolling is clamped against the
 * last layout, so it has no effect before the first paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A box of text: words wrap to its width, "\n" breaks a line, "%b" switches bold on and off.
// The text is laid out with the font it is first drawn in.
public final class BoardView {
    // the first line shown
    public int scrollOffset;
    /**
     * Each setText call appends to this; only clear empties it.
     */
    private final StringBuffer text = new StringBuffer();
    /**
     * Wrapped lines. Null means the layout is stale and paint must rebuild it.
     */
    private Vector lines;
    /**
     * Compared by reference, so any other Font object triggers a new layout, even one of the same
     * face, style and size.
     */
    private Font layoutFont;
    /**
     * How many lines fit in the box, at least 1.
     */
    private int pageLines;
    /**
     * Inner box, already shrunk by the margin on every side.
     */
    private int left;
    private int top;
    private int right;
    private int bottom;

    public final void clear() {
        // The old lines no longer match the text, so scrolling goes back to the top.
        this.text.setLength(0);
        this.lines = null;
        this.scrollOffset = 0;
    }

    public final void setText(final String text) {
        // Appends to the existing text. Call clear first to show a new text alone.
        this.text.append(text);
        this.lines = null;
    }

    public final void setMessage(final String message) {
        this.setText(message);
    }

    public final void setBounds(final int x1, final int y1, final int x2, final int y2, final int margin) {
        // For example, x1 0, x2 100 and margin 8 give left 8 and right 92, a width of 84.
        this.left = x1 + margin;
        this.top = y1 + margin;
        this.right = x2 - margin;
        this.bottom = y2 - margin;
        this.lines = null;
    }

    public final void setRegion(final int x1, final int y1, final int x2, final int y2, final int margin) {
        this.setBounds(x1, y1, x2, y2, margin);
    }

    public final void draw(final Graphics graphics, final boolean centerLines, final boolean centerBlock) {
        this.paint(graphics, centerLines, centerBlock);
    }

    public final void paint(final Graphics graphics, final boolean centerLines, final boolean centerBlock) {
        final Font font = graphics.getFont();
        if (this.lines == null || font != this.layoutFont) {
            this.layout(font);
        }
        // For example, pageLines 5, 12 lines and offset 10 show 2 lines.
        final int shown = Math.min(this.pageLines, this.lines.size() - this.scrollOffset);
        int y = this.top;
        if (centerBlock) {
            // With a box height of 100, 2 lines of height 20 start 30 pixels lower.
            y += (this.bottom - this.top - shown * font.getHeight()) / 2;
        }
        boolean bold = false;
        for (int i = 0; i < this.scrollOffset + shown; ++i) {
            final String line = (String)this.lines.elementAt(i);
            if (i >= this.scrollOffset) {
                int x = this.left;
                if (centerLines) {
                    // With null graphics, run only measures the line width.
                    x += (this.right - this.left - run(null, line, font, bold, 0, 0)) / 2;
                }
                run(graphics, line, font, bold, x, y);
                y += font.getHeight();
            }
            bold ^= boldSwitches(line);
        }
        // run may leave the bold font set on the graphics, so the caller's font is put back.
        graphics.setFont(font);
    }

    public final void scroll(final int lines) {
        // With 12 lines and a page of 5, the highest offset is 7.
        final int last = (this.lines == null) ? 0 : Math.max(0, this.lines.size() - this.pageLines);
        this.scrollOffset = Math.max(0, Math.min(last, this.scrollOffset + lines));
    }

    public final void scrollUp() {
        this.scroll(-this.pageLines);
    }

    public final void scrollDown() {
        this.scroll(this.pageLines);
    }

    public final boolean canPage() {
        return this.lines != null && this.scrollOffset + this.pageLines < this.lines.size();
    }

    public final void nextPage() {
        this.scrollDown();
    }

    private void layout(final Font font) {
        this.layoutFont = font;
        this.lines = new Vector();
        // A 100-pixel box with 20-pixel lines holds 5. A box shorter than one line still shows
        // one.
        this.pageLines = Math.max(1, (this.bottom - this.top) / font.getHeight());
        final int width = this.right - this.left;
        final String all = this.text.toString();
        final StringBuffer line = new StringBuffer();
        boolean bold = false;
        int start = 0;
        // The <= lets an empty text, or one ending in "\n", still produce a final empty line:
        // start equals the length, the word is empty and end is the length.
        while (start <= all.length()) {
            int end = all.length();
            // The word runs to the nearest space or newline, whichever comes first.
            final int space = all.indexOf(' ', start);
            final int newline = all.indexOf('\n', start);
            if (space >= 0) {
                end = space;
            }
            if (newline >= 0 && newline < end) {
                end = newline;
            }
            final String word = all.substring(start, end);
            final int before = line.length();
            if (before > 0) {
                line.append(' ');
            }
            line.append(word);
            // Only a line that already holds words can wrap, so a single word wider than the box
            // stays whole on its own line. The width is measured with the bold state that applies
            // at the start of the line.
            if (before > 0 && run(null, line.toString(), font, bold, 0, 0) > width) {
                // Drops the word and its space, emits the full line, then starts the next line
                // with that word.
                line.setLength(before);
                bold = this.addLine(line, bold);
                line.append(word);
            }
            // A newline or the end of the text ends the line, so two newlines in a row give an
            // empty line.
            if (end == all.length() || all.charAt(end) == '\n') {
                bold = this.addLine(line, bold);
            }
            start = end + 1;
        }
    }

    private boolean addLine(final StringBuffer line, final boolean bold) {
        final String text = line.toString();
        this.lines.addElement(text);
        line.setLength(0);
        // Returns the bold state that the next line starts with.
        return bold ^ boldSwitches(text);
    }

    // Draws a line (or, without graphics, only measures it) from x; returns the x where it ends.
    private static int run(final Graphics graphics, final String line, final Font font, boolean bold, int x, final int y) {
        int start = 0;
        while (true) {
            final int end = line.indexOf("%b", start);
            final String part = line.substring(start, (end < 0) ? line.length() : end);
            // The bold copy adds STYLE_BOLD to the base font's style. Face and size are kept.
            final Font partFont = bold ? Font.getFont(font.getFace(), font.getStyle() | Font.STYLE_BOLD, font.getSize()) : font;
            if (graphics != null) {
                graphics.setFont(partFont);
                graphics.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += partFont.stringWidth(part);
            if (end < 0) {
                return x;
            }
            bold = !bold;
            // Skips the two marker characters. A marker at the very end leaves an empty last part.
            start = end + 2;
        }
    }

    private static boolean boldSwitches(final String line) {
        boolean odd = false;
        // Counts markers that do not overlap, so "%b%b" counts two and leaves bold unchanged.
        for (int i = line.indexOf("%b"); i >= 0; i = line.indexOf("%b", i + 2)) {
            odd = !odd;
        }
        return odd;
    }
}
