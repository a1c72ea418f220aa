// Stand-in for the game engine's SoundEffect (a short sound, played through SoundPool where it can).
package engine.framework.core;

import android.media.SoundPool;

/** A short sound. Plays through SoundPool when it could be loaded; every play is counted. */
public class SoundEffect {

    public final String asset;
    private final SoundPool pool;
    private final int soundId;
    private int playCount;
    private float lastVolume;

    SoundEffect(String asset, SoundPool pool, int soundId) {
        this.asset = asset;
        this.pool = pool;
        this.soundId = soundId;
    }

    public void play(float volume) {
        playCount++;
        lastVolume = volume;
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

    /** The volume of the last play (0 before any). */
    public float getLastVolume() {
        return lastVolume;
    }
}
