package com.obvora.drfreecell;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the game for up to 8 s, prints its phases and saves the last frame to target/screen.png.
 * Not a *Test, so `mvn test` skips it; run it with
 * mvn -q test -Dtest=GameStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameStart {
    @Test
    public void start() throws Exception {
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
        Integer phase = null;
        long finishedAt = -1;
        for (long t = 100; t <= 8000 && (finishedAt < 0 || t <= finishedAt + 1000); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            var scene = c.get().gameScene;
            if (scene != null && (phase == null || phase != scene.gamePhase)) {
                phase = scene.gamePhase;
                System.out.println("phase " + phase);
            }
            if (finishedAt < 0 && c.get().isFinishing()) {
                System.out.println("activity finishing");
                finishedAt = t;
            }
        }
        Bitmap screen = c.get().graphics.getBitmap();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
