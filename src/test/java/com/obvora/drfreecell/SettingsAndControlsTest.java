/*
 * Drives the sound, music and orientation buttons and the D-pad, gamepad and back keys of one
 * activity. The results are read from the static settings, the shared assets and the scene. Each
 * orientation tap moves one step through portrait, landscape and sensor, and the keys move a focus
 * that CENTER activates.
 */
package com.obvora.drfreecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;

import org.junit.Test;

public class SettingsAndControlsTest extends GameTestBase {
    @Test
    public void soundMusicAndOrientation() {
        GameActivity a = start();
        tap(a, GameScreen.SOUND);
        assertTrue(GameActivity.settings.soundMuted);
        // The play count of the first sound effect must not change on a tap made while sound is
        // muted.
        int clicks = GameAssets.soundEffects[0].getPlayCount();
        tap(a, GameScreen.SOLO);
        assertEquals("muted", clicks, GameAssets.soundEffects[0].getPlayCount());
        tap(a, GameScreen.MENU);

        tap(a, GameScreen.MUSIC);
        assertFalse(GameAssets.backgroundMusic.isPlaying());
        tap(a, GameScreen.MUSIC);
        assertTrue(GameAssets.backgroundMusic.isPlaying());
        // Controller 0 is this activity; pausing it stops the music and resuming it restarts the
        // music.
        controllers.get(0).pause();
        assertFalse(GameAssets.backgroundMusic.isPlaying());
        controllers.get(0).resume();
        assertTrue("a new surface resumes the music", GameAssets.backgroundMusic.isPlaying());

        int[] orientations = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR};
        for (int orientation : orientations) {
            tap(a, GameScreen.ORIENT);
            assertEquals(orientation, a.getRequestedOrientation());
        }
    }

    @Test
    public void dpadGamepadAndBack() {
        GameActivity a = start();
        CardGame.savedGames.put(SoloGameTest.DEAL, Boolean.TRUE);
        // Putting DEAL in savedGames gives SAVED a deal to play; the first CENTER only focuses
        // SOLO, and RIGHT then CENTER start the saved deal in phase 5.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(GameScreen.SOLO, a.gameScene.focusId);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(5, a.gameScene.gamePhase);
        assertEquals(SoloGameTest.DEAL, a.gameScene.game.getDealCode());

        // From the first free cell down column 0 to its top card, the ace of clubs
        for (int i = 0; i < 8; i++) key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(a.gameScene.game.hasSelection);
        // R1 sends the selected ace up, so foundation 0 shows 1; later, L1 drops a selection
        // without moving anything.
        key(a, KeyEvent.KEYCODE_BUTTON_R1);
        assertEquals(1, a.gameScene.game.getFoundationTop(0));
        for (int i = 0; i < 7; i++) key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(a.gameScene.game.hasSelection);
        key(a, KeyEvent.KEYCODE_BUTTON_L1);
        assertFalse(a.gameScene.game.hasSelection);

        // BACK leaves the game for phase 1 and a second BACK goes to phase 10; back in phase 1,
        // two more BACKs finish the activity.
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals(1, a.gameScene.gamePhase);
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals(10, a.gameScene.gamePhase);
        tap(a, GameScreen.MENU);
        assertEquals(1, a.gameScene.gamePhase);
        key(a, KeyEvent.KEYCODE_BACK);
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }
}
