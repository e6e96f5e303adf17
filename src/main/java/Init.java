import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet that the phone starts: it hands the display to the game canvas.
public final class Init extends MIDlet {
    private static GameMain game;

    public final void startApp() {
        if (Init.game == null) {
            Init.game = new GameMain(this, Display.getDisplay(this));
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(final boolean unconditional) {
        this.notifyDestroyed();
    }
}
