// Stand-in for the game engine's Sound (music, played through MediaPlayer where it can).
package engine.framework.core;

import android.media.MediaPlayer;

/**
 * Music. Plays through a MediaPlayer when one could be prepared; otherwise only keeps its state.
 * {@link #isPlaying()} reports the kept state either way.
 */
public class Sound {

    private MediaPlayer player;
    private boolean playing;
    private boolean looping;
    private boolean disposed;

    Sound(MediaPlayer player) {
        this.player = player;
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (!looping) playing = false;
                }
            });
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (player != null) {
            try {
                player.setLooping(looping);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    public void setVolume(float volume) {
        if (player != null) {
            try {
                player.setVolume(volume, volume);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    public void play() {
        if (disposed) return;
        if (player != null) {
            try {
                if (!player.isPlaying()) player.start();
            } catch (IllegalStateException ignored) {
            }
        }
        playing = true;
    }

    public void pause() {
        if (player != null) {
            try {
                if (player.isPlaying()) player.pause();
            } catch (IllegalStateException ignored) {
            }
        }
        playing = false;
    }

    /** Stops and releases the player; the music cannot play again. */
    public void dispose() {
        pause();
        if (player != null) {
            try {
                player.release();
            } catch (IllegalStateException ignored) {
            }
            player = null;
        }
        disposed = true;
    }

    /** Whether the music was last started (and not paused, disposed or finished). */
    public boolean isPlaying() {
        return playing;
    }
}
