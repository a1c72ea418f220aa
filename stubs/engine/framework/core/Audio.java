// Stand-in for the game engine's Audio (loads sound effects and music from assets).
package engine.framework.core;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.IOException;
import java.io.InputStream;

/**
 * Makes sound effects (SoundPool) and music (MediaPlayer) from asset files. A missing asset
 * throws a RuntimeException naming it. Where the platform cannot play the file (e.g. under
 * Robolectric) the object still works and only keeps its state.
 */
public class Audio {

    private final Context context;
    private SoundPool soundPool;

    public Audio(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public SoundEffect newSoundEffect(String asset) {
        checkAsset(asset);
        SoundPool pool = null;
        int soundId = 0;
        try (AssetFileDescriptor afd = context.getAssets().openFd(asset)) {
            pool = soundPool();
            soundId = pool.load(afd, 1);
        } catch (Throwable t) {
            // Not playable here: the effect only counts its plays.
            pool = null;
            soundId = 0;
        }
        return new SoundEffect(pool, soundId);
    }

    public Sound newSound(String asset) {
        checkAsset(asset);
        MediaPlayer player = null;
        try (AssetFileDescriptor afd = context.getAssets().openFd(asset)) {
            player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.prepare();
        } catch (Throwable t) {
            // Not playable here: the music only keeps whether it plays.
            if (player != null) {
                try {
                    player.release();
                } catch (Throwable ignored) {
                }
            }
            player = null;
        }
        return new Sound(player);
    }

    private void checkAsset(String asset) {
        try (InputStream in = context.getAssets().open(asset)) {
            // It exists.
        } catch (IOException e) {
            throw new RuntimeException("Couldn't load sound '" + asset + "'", e);
        }
    }

    private SoundPool soundPool() {
        if (soundPool == null) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(8)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
        }
        return soundPool;
    }
}
