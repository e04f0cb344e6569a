import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Keeps the sounds of /l and plays them at the sound level of setting 1; a player that fails
 * stays silent.
 */
public final class SoundPlayer {
    private static String[] types;
    private static byte[][] sounds;
    private static Player player;
    private static int current = -1;

    /** A byte count, then per sound its MIME type, an int length and the bytes. */
    public static void load(final Stream s) {
        // The count is one byte, so at most 255 sounds.
        final int n = s.read();
        types = new String[n];
        sounds = new byte[n][];
        for (int i = 0; i < n; i++) {
            types[i] = s.readString();
            sounds[i] = new byte[s.readInt()];
            s.readBytes(sounds[i], 0, sounds[i].length);
        }
    }

    /** Plays sound i; sound 0, the menu tune, loops. */
    public static void play(final int i) {
        // Any playing sound stops first, also when the new one stays silent.
        stop();
        // Sound level 0 means off; an unloaded table or an index out of range also gives silence.
        if (sounds == null || i >= sounds.length || GameScreen.getSetting(1) == 0) {
            return;
        }
        // Set before the player is made, so refresh tries again a sound whose player failed.
        current = i;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(sounds[i]), types[i]);
            player.realize();
            if (i == 0) {
                // -1 loops without end.
                player.setLoopCount(-1);
            }
            setVolume(GameScreen.getSetting(1));
            player.start();
        } catch (Throwable e) {
            // Cleared so stop and setVolume skip the failed player.
            player = null;
        }
    }

    public static void stop() {
        // Cleared so refresh after stop plays nothing.
        current = -1;
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    /** Level 0..3. */
    public static void setVolume(final int level) {
        if (player != null) {
            try {
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(level * 33);
            } catch (Throwable e) {
            }
        }
    }

    /** Starts the current sound again. */
    public static void refresh() {
        if (current >= 0) {
            play(current);
        }
    }
}
