import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

// The game's texts. The index resource lists the languages as "name=please wait text";
// each language's strings are in the resource of the index's name, "_" and the language's name,
// one "key=text" a line, "\n" in a text breaking the line.
public final class StringTable {
    // the entry first selected in the language list
    public static int startIndex;
    private static String indexName;
    private static Vector names;
    private static Vector waitTexts;
    private static Hashtable texts = new Hashtable();
    private static String loaded;

    public StringTable(final String index) {
        StringTable.indexName = index;
        StringTable.names = new Vector();
        StringTable.waitTexts = new Vector();
        final Hashtable entries = read(index, StringTable.names);
        for (int i = 0; i < StringTable.names.size(); ++i) {
            StringTable.waitTexts.addElement(entries.get(StringTable.names.elementAt(i)));
        }
    }

    public static int count() {
        return StringTable.names.size();
    }

    public static Vector getList() {
        return StringTable.names;
    }

    public static String getItem(final int i) {
        if (i < 0 || i >= StringTable.waitTexts.size()) {
            return null;
        }
        return (String)StringTable.waitTexts.elementAt(i);
    }

    public static void load(final String name) {
        StringTable.texts = read(new StringBuffer(StringTable.indexName).append('_').append(name).toString(), null);
        StringTable.loaded = name;
    }

    public static String lastLoaded() {
        return StringTable.loaded;
    }

    public static String get(final String key) {
        final String text = (String)StringTable.texts.get(key);
        return (text == null) ? key : text;
    }

    // Reads "key=text" lines; the keys in their order go to 'keys' where it is given.
    private static Hashtable read(final String resource, final Vector keys) {
        final Hashtable table = new Hashtable();
        final InputStream in = StringTable.class.getResourceAsStream(resource);
        if (in == null) {
            return table;
        }
        try {
            final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            final StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                if (c == '\n' || c == -1) {
                    final String text = line.toString();
                    final int split = text.indexOf('=');
                    if (split > 0) {
                        final String key = text.substring(0, split);
                        table.put(key, Draw.processText(text.substring(split + 1)));
                        if (keys != null) {
                            keys.addElement(key);
                        }
                    }
                    line.setLength(0);
                }
                else if (c != '\r') {
                    line.append((char)c);
                }
            } while (c != -1);
            reader.close();
        }
        catch (final Exception ex) {}
        return table;
    }
}
