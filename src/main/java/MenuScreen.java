/*
 * Holds a fixed-size ranked list of names and scores, loaded at construction from a record store
 * through Draw.loadBytes. The record is an int count followed by, for each entry, a UTF name and
 * an int score; save writes the same layout back. rankOf finds where a score would go, setName
 * shifts lower entries down to insert it, and the last entry falls off when the table is full.
 * Ranks are 1-based.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// The high-score table: the best scores with their names, best first, kept in a record store.
public final class MenuScreen {
    private final String store;
    private final String[] names;
    private final int[] scores;
    /**
     * Filled entries, from 0 up to the table size.
     */
    private int count;

    public MenuScreen(final String store, final int size) {
        this.store = store;
        this.names = new String[size];
        this.scores = new int[size];
        final byte[] data = Draw.loadBytes(store);
        if (data == null) {
            return;
        }
        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            final int stored = in.readInt();
            // Entries past the table size are ignored. count grows per entry, so a record that
            // breaks off keeps the entries read before the failure.
            for (int i = 0; i < stored && i < size; ++i) {
                this.names[i] = in.readUTF();
                this.scores[i] = in.readInt();
                this.count = i + 1;
            }
            in.close();
        }
        catch (final Exception ex) {}
    }

    public final int count() {
        return this.count;
    }

    public final String nameAt(final int rank) {
        // Valid ranks are 1 to count.
        return this.names[rank - 1];
    }

    public final int scoreAt(final int rank) {
        return this.scores[rank - 1];
    }

    // The place the score would take, 1 for the best; 0 when it does not enter the table.
    public final int rankOf(final int score) {
        int rank = 1;
        // Ties go after equal scores. With 90, 70, 70 in a table of 5, a score of 70 gets rank 4.
        // In a table of 3 it gets 0.
        while (rank <= this.count && this.scores[rank - 1] >= score) {
            ++rank;
        }
        return (rank > this.names.length) ? 0 : rank;
    }

    public final void setName(final String name, final int score) {
        final int rank = this.rankOf(score);
        if (rank == 0) {
            return;
        }
        // Once full, count stays the same, and the shift overwrites the last entry.
        if (this.count < this.names.length) {
            ++this.count;
        }
        // Copies from the bottom up, so no entry is overwritten before it moves. With count 4 and
        // rank 2, slots 3 and 2 take the entries from 2 and 1.
        for (int i = this.count - 1; i >= rank; --i) {
            this.names[i] = this.names[i - 1];
            this.scores[i] = this.scores[i - 1];
        }
        this.names[rank - 1] = name;
        this.scores[rank - 1] = score;
    }

    public final void addEntry(final String name, final int score) {
        this.setName(name, score);
    }

    public final void save() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Writes the same layout that the constructor reads.
            out.writeInt(this.count);
            for (int i = 0; i < this.count; ++i) {
                out.writeUTF(this.names[i]);
                out.writeInt(this.scores[i]);
            }
            Draw.saveBytes(this.store, bytes.toByteArray());
            out.close();
        }
        catch (final Exception ex) {}
    }
}
