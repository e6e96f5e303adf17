/*
 * Stores the last key pressed for the game loop to take once, and a bitmask of held game actions
 * keyed by the canvas's getGameAction. init must supply the canvas first: before that, every
 * lookup throws, is caught and gives action 0. Soft keys and clear bypass the lookup and map to 0,
 * so they set only bit 0.
 */
import javax.microedition.lcdui.Canvas;

// The keys: directions by the canvas's game actions and the digits 2, 8, 4, 6, 5; the soft keys as OK and Back.
public final class InputUtil {
    /**
     * Raw key codes that are tested directly and never passed to getGameAction.
     */
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    private static final int CLEAR = -8;
    // the last key pressed
    public static int pendingKey;
    // the game actions held, a bit each
    public static int keyState;
    private static Canvas canvas;

    public static void init(final GameMain canvas) {
        InputUtil.canvas = canvas;
    }

    public static void pressKey(final int key) {
        InputUtil.pendingKey = key;
        // The bit index is the game action number. Keys with no action share bit 0.
        InputUtil.keyState |= 1 << gameAction(key);
    }

    public static void releaseKey(final int key) {
        // Keys that map to the same action share one bit, so releasing any of them clears it for
        // all.
        InputUtil.keyState &= ~(1 << gameAction(key));
    }

    public static int takeKey() {
        // Reading resets the key, so each press is handled once. 0 means no key is pending.
        final int key = InputUtil.pendingKey;
        InputUtil.pendingKey = 0;
        return key;
    }

    public static boolean isUp(final int key) {
        return key == Canvas.KEY_NUM2 || gameAction(key) == Canvas.UP;
    }

    public static boolean isDown(final int key) {
        return key == Canvas.KEY_NUM8 || gameAction(key) == Canvas.DOWN;
    }

    public static boolean isLeft(final int key) {
        return key == Canvas.KEY_NUM4 || gameAction(key) == Canvas.LEFT;
    }

    public static boolean isRight(final int key) {
        return key == Canvas.KEY_NUM6 || gameAction(key) == Canvas.RIGHT;
    }

    public static boolean isSelect(final int key) {
        return key == Canvas.KEY_NUM5 || gameAction(key) == Canvas.FIRE;
    }

    public static boolean isOk(final int key) {
        return key == InputUtil.SOFT_LEFT;
    }

    public static boolean isBack(final int key) {
        return key == InputUtil.SOFT_RIGHT || key == InputUtil.CLEAR;
    }

    public static boolean hasSoftKeys() {
        return true;
    }

    // The soft keys reach keyPressed, and the game draws their labels itself.
    public static boolean hidesCommands() {
        return true;
    }

    private static int gameAction(final int key) {
        // Keeps soft keys from counting as a direction or fire.
        if (key == InputUtil.SOFT_LEFT || key == InputUtil.SOFT_RIGHT || key == InputUtil.CLEAR) {
            return 0;
        }
        try {
            return InputUtil.canvas.getGameAction(key);
        }
        catch (final Exception ex) {
            return 0;
        }
    }
}
