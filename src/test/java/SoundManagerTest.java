/*
 * Checks that SoundManager touches no player while muted, after a failed load, or for an
 * out-of-range index, using a proxy Player that records each method called on it.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundManagerTest {

    @Test
    public void mutedOrMissingMusicStaysSilent() throws Exception {
        // Method names are appended in call order and separated by spaces, so each assert compares
        // an exact call sequence.
        final StringBuffer calls = new StringBuffer();
        final Player player = (Player)Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
            (proxy, method, args) -> {
                calls.append(method.getName()).append(' ');
                // Returning null covers the void methods and getControl alike, and the expected
                // sequence shows play still reaches start after a null control.
                return null;
            });
        final SoundManager sound = new SoundManager(5);
        // Loading a resource that does not exist gives -1.
        assertEquals(-1, sound.load("/missing.mid"));
        // The proxy goes straight into slot 0, and loadedCount is set by reflection so that slot
        // counts as loaded without a real resource.
        sound.players[0] = player;
        GameHost.set(sound, "loadedCount", 1);

        sound.setMuted(true);
        sound.play(0, 0);
        assertEquals("", calls.toString());
        sound.setMuted(false);
        sound.play(0, 0);
        assertEquals("setLoopCount getControl start ", calls.toString());
        // With one slot loaded, indices -1 and 1 are both out of range and leave the call log
        // unchanged.
        sound.play(-1, 0);
        sound.play(1, 0);
        assertEquals("setLoopCount getControl start ", calls.toString());
        // Muting while a track is playing stops it at once.
        sound.setMuted(true);
        assertEquals("setLoopCount getControl start stop ", calls.toString());
    }
}
