/*
 * Keeps a fixed number of realized MIDI players and hands them out as handles in the order they
 * were loaded. At most one of them sounds at a time. load puts a resource into the next free slot,
 * and play stops the current player before starting the chosen one, so each play replaces the
 * music before it. Volume and mute are shared state: setVolume applies the level again to the
 * current player, and muting stops it and makes play do nothing until sound is unmuted.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// The music: MIDI players by handle. Muted, nothing sounds; a player the device cannot make or start stays silent.
public final class SoundManager {
    /**
     * Filled from index 0 upward; only the first loadedCount slots hold players.
     */
    final Player[] players;
    private int loadedCount;
    private Player current;
    private int volume;
    private boolean muted;

    public SoundManager(final int slots) {
        this.players = new Player[slots];
        this.volume = 100;
    }

    // Returns the handle of the music in that resource, or -1 when it cannot be had.
    public final int load(final String name) {
        final InputStream in = SoundManager.class.getResourceAsStream(name);
        // A missing resource and a full table both give -1.
        if (in == null || this.loadedCount >= this.players.length) {
            return -1;
        }
        try {
            final Player player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            this.players[this.loadedCount] = player;
            // Post-increment: the first load returns 0, the second 1, and so on.
            return this.loadedCount++;
        }
        catch (final Exception ex) {
            try {
                in.close();
            }
            catch (final Exception ex2) {}
            return -1;
        }
    }

    // Plays the music of that handle 'loops' times over, 0 for ever.
    public final void play(final int handle, final int loops) {
        // A handle of -1 from a failed load lands here and is ignored.
        if (this.muted || handle < 0 || handle >= this.loadedCount) {
            return;
        }
        this.stop();
        this.current = this.players[handle];
        try {
            // MMAPI takes -1 as endless looping, so a loops of 0 becomes -1, while 3 stays 3.
            this.current.setLoopCount((loops == 0) ? -1 : loops);
            // The level is applied before start, so the track begins at the stored volume.
            this.applyVolume();
            this.current.start();
        }
        catch (final Exception ex) {}
    }

    public final void playTrack(final int track) {
        this.play(track, 0);
    }

    public final void stop() {
        if (this.current != null) {
            try {
                this.current.stop();
            }
            catch (final Exception ex) {}
        }
    }

    public final void setMuted(final boolean muted) {
        this.muted = muted;
        // Only muting acts at once; unmuting does not restart the music.
        if (muted) {
            this.stop();
        }
    }

    public final void setVolume(final int volume) {
        this.volume = volume;
        this.applyVolume();
    }

    private void applyVolume() {
        if (this.current != null) {
            final VolumeControl control = (VolumeControl)this.current.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(this.volume);
            }
        }
    }
}
