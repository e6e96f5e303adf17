/*
 * Loads the index "/t" and checks lookups before and after the German table is loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StringTableTest {

    @Test
    public void theIndexAndALanguage() {
        new StringTable("/t");
        assertNull(StringTable.lastLoaded());
        // With no language loaded, get returns the key itself.
        assertEquals("mhe", StringTable.get("mhe"));
        assertEquals(2, StringTable.count());
        assertEquals(Arrays.asList("English", "Deutsch"), StringTable.getList());
        // getItem reads entries from the loaded index, and index 2 is past its two entries, so it
        // gives null.
        assertEquals("Bitte warten...", StringTable.getItem(1));
        assertNull(StringTable.getItem(2));

        StringTable.load("Deutsch");
        assertEquals("Deutsch", StringTable.lastLoaded());
        assertEquals("Hilfe", StringTable.get("mhe"));
        // The trailing space in the value is kept.
        assertEquals("Zeit ", StringTable.get("grt"));
        assertTrue(StringTable.get("h").startsWith("SO WIRD GESPIELT\n\n"));
        // An unknown key still falls back to the key after a language has loaded.
        assertEquals("xyz", StringTable.get("xyz"));
    }
}
