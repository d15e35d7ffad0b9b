import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the game's MIDI tunes, one at a time. GameScreen creates it only when the media API is
 * present, and nothing plays while soundOn is false.
 */
class Settings implements PlayerListener {

    // Kept in record 2 of the settings store
    public static boolean soundOn = true;
    // The tune playing now, null when silent
    private Player player;
    // Set when the last tune has ended or was never started
    private boolean done = true;

    // The title tune repeats until stopped
    public void playTitle() {
        play("/title.mid", -1);
    }

    public void playLevelStart() {
        play("/start.mid", 1);
    }

    public void playFanfare() {
        play("/fanfare.mid", 1);
    }

    public void playGameOver() {
        play("/over.mid", 1);
    }

    public void playHit() {
        play("/hit.mid", 1);
    }

    private synchronized void play(String name, int loops) {
        stop();
        if (!soundOn) {
            return;
        }
        try {
            InputStream in = getClass().getResourceAsStream(name);
            player = Manager.createPlayer(in, "audio/midi");
            player.addPlayerListener(this);
            player.setLoopCount(loops);
            done = false;
            player.start();
        } catch (Throwable e) {
            // Without a working MIDI device the game goes on silent.
            stop();
        }
    }

    public synchronized void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
        done = true;
    }

    public boolean isDone() {
        return done;
    }

    public synchronized void playerUpdate(Player source, String event, Object data) {
        if (source == player && PlayerListener.END_OF_MEDIA.equals(event)) {
            player = null;
            done = true;
        }
    }
}
