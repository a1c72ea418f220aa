/*
 * Starts the activity the normal way and follows it from logo phase 0 through asset loading to
 * menu phase 1 with the music playing. It then checks that a banner pixel differs from a table
 * pixel and waits for the activity to end itself.
 */
package com.obvora.drfreecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends GameTestBase {
    @Test
    public void logoAssetsMusicMenuThenTheOfficialBuildCheckEndsTheApp() {
        GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        idle(300);
        assertEquals(0, a.gameScene.gamePhase);
        assertFalse(a.gameScene.assetsLoaded);
        idleUntil(() -> a.gameScene.gamePhase == 1, 3000);
        assertTrue(a.gameScene.assetsLoaded);
        assertTrue(GameAssets.backgroundMusic.isPlaying());
        idle(100);
        Bitmap screen = a.graphics.getBitmap();
        assertNotEquals("the banner shows over the table", screen.getPixel(400, 460), screen.getPixel(400, 48));
        assertFalse(a.isFinishing());
        // The activity is still running 100 ms after reaching the menu and finishes within the
        // next 500 ms.
        idle(500);
        assertTrue("an unofficial build ends itself", a.isFinishing());
    }
}
