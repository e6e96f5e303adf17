import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The cursor and the enemies: a strip of equal frames, drawn by the MIDP sprite.
public final class Sprite extends javax.microedition.lcdui.game.Sprite {

    public Sprite(final Image image, final int frameWidth, final int frameHeight) {
        super(image, frameWidth, frameHeight);
    }

    public final void setFrames(final byte[] frames) {
        final int[] sequence = new int[frames.length];
        for (int i = 0; i < frames.length; ++i) {
            sequence[i] = frames[i];
        }
        this.setFrameSequence(sequence);
    }

    public final void draw(final Graphics graphics) {
        this.paint(graphics);
    }
}
