/*
 * Checks that settings written on one run are read back on the next. A child JVM, with its own
 * temporary home and a file record store, runs main to make the first start. The test then starts
 * the game in its own JVM on the same home and checks the language, sound, name, pictures and
 * score table.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SettingsLastTest {

    // The first start, in a JVM of its own: German, no sound, a name, every picture unlocked.
    public static void main(final String[] args) throws Exception {
        try {
            firstStart();
            System.exit(0);
        }
        catch (final Throwable ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }

    private static void firstStart() throws Exception {
        // The file record store, unlike memory, outlives the process; the child's user.home points
        // it into the temporary directory.
        GameHost.start(System.getProperty("jad"), "file");
        GameHost.chooseLanguageAndSound(1, GameHost.SOFT_RIGHT);
        HighScoreTest.scoreAndLose(100);
        // UP edits the offered name before it is saved.
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.SELECT);
        GameHost.waitForScreen(GameHost.SCORES);
        GameHost.press(GameHost.SELECT);
        GameHost.waitForScreen(GameHost.MENU);
        GameHost.startGame(0);
        // As CheatTest shows, 333111000 unlocks every picture and 111333*** finishes the level, so
        // levelNumber becomes 2.
        GameHost.press("333111000111333***");
        GameHost.waitFor(() -> GameHost.number(PipeGame.class, "levelNumber") == 2);
    }

    @Test
    public void theNextStartReadsTheSettingsBack() throws Exception {
        final File home = Files.createTempDirectory("amuns").toFile();
        // The same java binary and class path, with AWT headless since no window is shown.
        final Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true", "-Duser.home=" + home, "-Djad=" + System.getProperty("jad"),
            "-cp", System.getProperty("java.class.path"), "SettingsLastTest").inheritIO().start();
        // Allows the child up to 120 seconds; waitFor returns true only if it finished.
        assertEquals(true, first.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, first.exitValue());

        // Points this JVM at the child's home before starting, so it reads the same records.
        System.setProperty("user.home", home.getPath());
        GameHost.start(System.getProperty("jad"), "file");
        // With a language already saved, this start waits at the sound question and not at the
        // language list.
        GameHost.waitForScreen(GameHost.SOUND);
        assertEquals("Deutsch", StringTable.lastLoaded());
        // soundOff is 1 because the first start answered the sound question with no.
        assertEquals(1, GameMain.soundOff);
        assertEquals("TALLAH", GameHost.get("playerName"));
        assertEquals(0x7E, GameHost.get("unlockMask"));
        assertEquals("TALLAH", GameMain.records.nameAt(9));
    }
}
