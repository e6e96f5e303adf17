import javax.microedition.lcdui.Display;

// The game only creates the info panel; none of its screens shows it.
public final class InfoPanel {

    public InfoPanel(final Display display) {
    }
}
