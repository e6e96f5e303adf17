/*
 * Checks Draw's anchoring flags and text outline. Each check draws onto a fresh white 240×320
 * image and reads single pixels back.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DrawTest {

    /**
     * A solid red 20×10 block, so its corners can be found exactly.
     */
    private static Image block() {
        final Image block = Image.createImage(20, 10);
        final Graphics graphics = block.getGraphics();
        graphics.setColor(0xFF0000);
        graphics.fillRect(0, 0, 20, 10);
        return block;
    }

    private static int pixel(final Image image, final int x, final int y) {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so results compare against plain RGB values.
        return rgb[0] & 0xFFFFFF;
    }

    // The leftmost and rightmost columns that are not white.
    private static int[] inkColumns(final Image image) {
        final int[] columns = { -1, -1 };
        for (int x = 0; x < image.getWidth(); ++x) {
            for (int y = 0; y < image.getHeight(); ++y) {
                if (pixel(image, x, y) != 0xFFFFFF) {
                    // The first hit fixes the leftmost column, and every later hit moves the
                    // rightmost one.
                    columns[0] = (columns[0] < 0) ? x : columns[0];
                    columns[1] = x;
                }
            }
        }
        return columns;
    }

    @Test
    public void centringFlags() throws Exception {
        GameHost.start();
        GameHost.waitForScreen(GameHost.LANGUAGES);
        // Each case is a flag and the top-left corner expected for a block drawn at (5,7). Flag 1
        // gives x=110=(240-20)/2, centring across the width. Flag 2 gives y=155=(320-10)/2,
        // centring down the height. Flag 3 does both.
        final int[][] cases = { { 0, 5, 7 }, { 1, 110, 7 }, { 2, 5, 155 }, { 3, 110, 155 } };
        for (int i = 0; i < cases.length; ++i) {
            final Image screen = Image.createImage(240, 320);
            Draw.drawImage(screen.getGraphics(), block(), 5, 7, cases[i][0]);
            // Red at both corners and white just left of and above the block pins its position to
            // the pixel.
            assertEquals(0xFF0000, pixel(screen, cases[i][1], cases[i][2]));
            assertEquals(0xFF0000, pixel(screen, cases[i][1] + 19, cases[i][2] + 9));
            assertEquals(0xFFFFFF, pixel(screen, cases[i][1] - 1, cases[i][2]));
            assertEquals(0xFFFFFF, pixel(screen, cases[i][1], cases[i][2] - 1));
        }
        final Image text = Image.createImage(240, 320);
        final Graphics graphics = text.getGraphics();
        graphics.setColor(0);
        Draw.drawText(graphics, "WWW", 0, 0, 1);
        final int[] ink = inkColumns(text);
        // For centred text the left and right ink columns add up to about the width: left+right+1
        // is 240, within 2.
        assertEquals(240, ink[0] + ink[1] + 1, 2);
        // white text on white shows only through its outline
        final Image outlined = Image.createImage(240, 320);
        final Graphics outline = outlined.getGraphics();
        outline.setColor(0xFFFFFF);
        Draw.drawText(outline, "W", 10, 10, 0);
        // With flag 0, white text on white leaves no ink at all.
        assertEquals(-1, inkColumns(outlined)[0]);
        // Flag 128 adds the outline, and ink starts at column 9, one pixel left of x=10.
        Draw.drawText(outline, "W", 10, 10, 128);
        assertEquals(9, inkColumns(outlined)[0]);
    }
}
