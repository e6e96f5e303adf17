/*
 * Static helpers over the MIDP APIs. They load images, count numbered frame resources, and read or
 * write record 1 of a named record store. They also draw text and images, centred on the canvas
 * size GameMain holds, with an optional dark outline around text, and turn escaped "\n" sequences
 * into line breaks. Loading and store calls catch their exceptions: reads return null or 0, and a
 * failed write leaves nothing behind.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Drawing, resource and record-store calls of the game.
public final class Draw {
    // draw flags: centre horizontally, centre vertically, one-pixel dark outline
    private static final int CENTER_X = 1;
    private static final int CENTER_Y = 2;
    private static final int OUTLINE = 128;

    /**
     * All members are static. The canvas argument is not kept.
     */
    public Draw(final GameMain canvas) {
    }

    public static Image loadImage(final String name) {
        try {
            return Image.createImage(name);
        }
        catch (final Exception ex) {
            // A missing or unreadable image gives null, which callers must check.
            return null;
        }
    }

    /**
     * Probes prefix, number and suffix upward from first and stops at the first missing resource.
     * For example, "/e", 1 and ".png" find /e1.png and /e2.png, miss /e3.png and return 2. A gap
     * in the numbering ends the count early.
     */
    public static int countFrames(final String prefix, final int first, final String suffix) {
        int count = 0;
        InputStream in;
        while ((in = Draw.class.getResourceAsStream(prefix + (first + count) + suffix)) != null) {
            try {
                // The stream is opened only to test that the resource exists.
                in.close();
            }
            catch (final Exception ex) {}
            ++count;
        }
        return count;
    }

    public static byte[] loadBytes(final String store) {
        RecordStore recordStore = null;
        try {
            // With false, a missing store throws, so the method returns null.
            recordStore = RecordStore.openRecordStore(store, false);
            return recordStore.getRecord(1);
        }
        catch (final Exception ex) {
            return null;
        }
        finally {
            // Runs after the return value is computed, so the store is closed on success too.
            close(recordStore);
        }
    }

    public static void saveBytes(final String store, final byte[] data) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(store, true);
            // In a new store the first added record gets ID 1, which later saves overwrite.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            }
            else {
                recordStore.setRecord(1, data, 0, data.length);
            }
        }
        catch (final Exception ex) {}
        close(recordStore);
    }

    private static void close(final RecordStore recordStore) {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (final Exception ex) {}
        }
    }

    public static Font createFont(final int face, final int style, final int size) {
        return Font.getFont(face, style, size);
    }

    public static int charWidth(final Font font, final char c) {
        return font.charWidth(c);
    }

    public static int fontHeight(final Font font) {
        return font.getHeight();
    }

    public static Font currentFont(final Graphics graphics) {
        return graphics.getFont();
    }

    public static Font getFont(final Graphics graphics) {
        return graphics.getFont();
    }

    public static void setFont(final Graphics graphics, final Font font) {
        graphics.setFont(font);
    }

    public static void setColor(final Graphics graphics, final int rgb) {
        // Masking keeps only the 24 RGB bits.
        graphics.setColor(rgb & 0xFFFFFF);
    }

    public static void setColor(final Graphics graphics, final int r, final int g, final int b) {
        graphics.setColor(r, g, b);
    }

    public static void fillRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.fillRect(x, y, width, height);
    }

    public static void drawChar(final Graphics graphics, final char c, final int x, final int y, final int flags) {
        drawText(graphics, String.valueOf(c), x, y, flags);
    }

    public static void drawText(final Graphics graphics, final String text, int x, int y, final int flags) {
        final Font font = graphics.getFont();
        if ((flags & Draw.CENTER_X) != 0) {
            // CENTER_X ignores x and centres across the whole canvas. A width of 176 and text 40
            // wide give x = 68.
            x = (GameMain.canvasWidth - font.stringWidth(text)) / 2;
        }
        if ((flags & Draw.CENTER_Y) != 0) {
            y = (GameMain.canvasHeight - font.getHeight()) / 2;
        }
        // Four black copies, one pixel off in each direction, then the caller's colour is restored
        // and the text is drawn on top.
        if ((flags & Draw.OUTLINE) != 0) {
            final int color = graphics.getColor();
            graphics.setColor(0);
            graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(color);
        }
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawImage(final Graphics graphics, final Image image, int x, int y, final int flags) {
        if ((flags & Draw.CENTER_X) != 0) {
            // Same centring as text, using the image's size.
            x = (GameMain.canvasWidth - image.getWidth()) / 2;
        }
        if ((flags & Draw.CENTER_Y) != 0) {
            y = (GameMain.canvasHeight - image.getHeight()) / 2;
        }
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void layoutBoard(final BoardView view, final int width, final int height) {
        // The board's margin is one line height on every side.
        view.setBounds(0, 0, width, height, GameMain.lineHeight);
    }

    // A JAD attribute's text: each two-character "\n" becomes a line break.
    public static String processText(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            // Only a backslash followed by 'n' is converted. A lone backslash, even at the end, is
            // kept. "a\\nb" becomes a, a line break, b.
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                sb.append('\n');
                // Skips the 'n' that was just consumed.
                ++i;
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
