/*
 * Checks that the game state and unfinished deals survive a simulated process restart, and that
 * broken saved data falls back to the defaults. restart ends the newest activity, then wipes the
 * static state and the deal cache before starting a new one. Anything seen after a restart
 * therefore had to come from storage.
 */
package com.obvora.drfreecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import org.junit.Test;

public class SavedStateTest extends GameTestBase {
    // A new process starts with a fresh state and no deals in memory
    GameActivity restart() {
        controllers.get(controllers.size() - 1).pause().stop().destroy();
        GameActivity.gameState = new GameState();
        CardGame.savedGames.clear();
        return start();
    }

    @Test
    public void anUnfinishedDealIsKeptOnStopAndReplayedAfterARestart() {
        GameActivity a = start();
        tap(a, GameScreen.SOLO);
        String deal = a.gameScene.game.getDealCode();
        GameActivity b = restart();
        // The stopped activity stored the deal in savedDeals, and SAVED deals the same cards
        // again.
        assertTrue(GameActivity.gameState.savedDeals.contains(deal));
        tap(b, GameScreen.SAVED);
        assertEquals(deal, b.gameScene.game.getDealCode());
    }

    @Test
    public void theStateIsKeptFromOneStartToTheNext() {
        GameActivity a = start();
        GameActivity.gameState.wins = 4;
        GameActivity.gameState.rating = 10320;
        tap(a, GameScreen.ORIENT);
        GameActivity b = restart();
        assertEquals(4, GameActivity.gameState.wins);
        // The rating and the orientation set before the restart come back from storage.
        assertEquals(10320, GameActivity.gameState.currentRating());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, b.getRequestedOrientation());
    }

    @Test
    public void aMalformedSavedStateGivesTheDefaults() throws Exception {
        GameState saved = new GameState();
        saved.wins = 2;
        saved.savedDeals.add(SoloGameTest.DEAL);
        android.content.SharedPreferences pref = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("test", 0);
        saved.save(pref, "s");
        GameState read = new GameState(saved.savedData);
        assertEquals(2, read.wins);
        assertEquals(SoloGameTest.DEAL, read.savedDeals.get(0));
        // With truncated JSON under the key, the preferences constructor falls back to the
        // starting rating 10000 and zero wins, while the string constructor throws.
        pref.edit().putString("s", "{wins:").apply();
        assertEquals(10000, new GameState(pref, "s").rating);
        assertEquals(0, new GameState(pref, "s").wins);
        try {
            new GameState("not a state");
            throw new AssertionError("a malformed state parses");
        } catch (org.json.JSONException expected) {
        }
    }
}
