// Stand-in for the game engine's SoundEffect (a short sound, played through SoundPool where it can).
package engine.framework.core;

import android.media.SoundPool;

/** A short sound. Plays through SoundPool when it could be loaded; every play is counted. */
public class SoundEffect {

    private final SoundPool pool;
    private final int soundId;
    private int playCount;

    SoundEffect(SoundPool pool, int soundId) {
        this.pool = pool;
        this.soundId = soundId;
    }

    public void play(float volume) {
        playCount++;
        if (pool != null && soundId > 0) {
            try {
                pool.play(soundId, volume, volume, 0, 0, 1f);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** How many times play was called. */
    public int getPlayCount() {
        return playCount;
    }
}
