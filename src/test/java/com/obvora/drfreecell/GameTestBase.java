package com.obvora.drfreecell;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.firestore.FirebaseFirestore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// Starts the game as a player would and plays behind the official-build check. The game's own
// classes are instrumented so that System.currentTimeMillis follows the looper's clock.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = "com.obvora.drfreecell")
public abstract class GameTestBase {
    final List<ActivityController<GameActivity>> controllers = new ArrayList<>();

    @Before
    public void resetProcess() {
        SystemClock.setCurrentTimeMillis(1_790_000_000_000L);
        GameActivity.playerId = "id";
        GameActivity.playerName = "Player";
        GameActivity.signedIn = GameActivity.connecting = GameActivity.paused = false;
        GameActivity.settings = new GameActivity.GameSettings();
        CardGame.savedGames.clear();
        InterstitialAd.shown = 0;
        AchievementsClient.unlocked.clear();
        LeaderboardsClient.submitted.clear();
    }

    // Leaving deletes the rooms, so no later test finds them; nor does it find this one's cloud save
    @After
    public void endActivities() {
        for (ActivityController<GameActivity> c : controllers)
            if (!c.get().isDestroyed()) c.destroy();
        FirebaseFirestore.getInstance().collection("Users").document(GameActivity.playerId).delete();
        GoogleSignIn.getClient(null, null).signOut();
        idle(100);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void idleUntil(BooleanSupplier done, long maxMs) {
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 20) idle(20);
        if (!done.getAsBoolean()) fail("timed out");
    }

    GameActivity start() {
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
        controllers.add(c);
        GameActivity a = c.get();
        idleUntil(() -> a.gameScene != null && a.gameScene.gamePhase == 1, 5000);
        a.gameScene.isVisible = false;
        idle(100);
        return a;
    }

    // A touch on the top of the scene's target, the part a card above it leaves visible
    static void tap(GameActivity a, int id) {
        GameScreen s = a.gameScene;
        for (GameScreen.Target t : s.targets)
            if (t.id == id) {
                float x = (t.x + t.w / 2) * s.scale + s.offX, y = (t.y + Math.min(t.h / 2, 6)) * s.scale + s.offY;
                View v = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
                long now = SystemClock.uptimeMillis();
                v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
                idle(150);
                return;
            }
        fail("no target " + id + " in phase " + s.gamePhase);
    }

    static void key(GameActivity a, int code) {
        a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(150);
    }

    // The sign-in screen the game opens; returns the intent it was started with
    static Intent signInScreen(GameActivity a) {
        tap(a, GameScreen.SIGN);
        idle(200);
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    static void signOut(GameActivity a) {
        tap(a, GameScreen.SIGN);
        idleUntil(() -> !GameActivity.signedIn, 2000);
    }

    static void signIn(GameActivity a) {
        Intent screen = signInScreen(a);
        shadowOf(a).receiveResult(screen, Activity.RESULT_OK, screen);
        idleUntil(() -> GameActivity.signedIn && GameActivity.stateLoaded, 3000);
    }

    // A deal code whose deck holds the given card ids at the given deck positions, pairs of
    // (position, id); columns 0-3 take positions col * 7 + row, columns 4-7 28 + (col - 4) * 6 + row
    static String deal(int... placements) {
        int[] deck = new int[52];
        for (int i = 0; i < 52; i++) deck[i] = i;
        for (int p = 0; p < placements.length; p += 2)
            for (int j = 0; j < 52; j++)
                if (deck[j] == placements[p + 1]) {
                    deck[j] = deck[placements[p]];
                    deck[placements[p]] = placements[p + 1];
                    break;
                }
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 52; i++) s.append(i == 0 ? "" : ",").append(deck[i]);
        return s.toString();
    }
}
