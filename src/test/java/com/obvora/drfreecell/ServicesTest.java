/*
 * Checks the Play Games, cloud save, dialog, store and ad flows of one activity against the
 * in-process service classes. Sign-in goes through signInScreen and a result sent back to the
 * activity. cloud() names the Users document keyed by the player id, and cloudWins reads that
 * document's savedgame field through the GameState string parser. Other tests tap buttons or set
 * request flags on the scene, then idle so the activity's loop acts on them by starting an intent
 * or showing an ad.
 */
package com.obvora.drfreecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Play Games, the cloud save, the dialogs, the store and the ads
public class ServicesTest extends GameTestBase {
    static final String STORE = "market://details?id=com.obvora.drfreecell";

    static DocumentReference cloud() {
        return FirebaseFirestore.getInstance().collection("Users").document(GameActivity.playerId);
    }

    static int cloudWins() throws Exception {
        return new GameState(cloud().get().getResult().getString("savedgame")).wins;
    }

    @Test
    public void signInCancelledThenSignedInAndOut() {
        GameActivity a = start();
        // Cancelling the sign-in screen fails sign-in with a toast that carries the code 12501 and
        // leaves the player signed out.
        shadowOf(a).receiveResult(signInScreen(a), Activity.RESULT_CANCELED, null);
        idle(300);
        assertEquals("Sign in failed. 12501", ShadowToast.getTextOfLatestToast());
        assertFalse(GameActivity.signedIn);
        signIn(a);
        assertTrue(GameActivity.playerId.length() > 5);
        assertNotEquals("Player", GameActivity.playerName);
        assertEquals(GameActivity.playerName, a.gameScene.game.stats.playerName);
        signOut(a);
    }

    @Test
    public void achievementsAndLeaderboardScreens() {
        GameActivity a = start();
        tap(a, GameScreen.AWARDS);
        idle(200);
        // While signed out, AWARDS first starts the sign-in screen; answering it with OK signs in,
        // and after that AWARDS and RANKS open their own screens directly.
        Intent screen = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("signed out: sign in first", "com.google.android.gms.auth.SIGN_IN", screen.getAction());
        shadowOf(a).receiveResult(screen, Activity.RESULT_OK, screen);
        idleUntil(() -> GameActivity.signedIn, 3000);
        tap(a, GameScreen.AWARDS);
        idle(200);
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        tap(a, GameScreen.RANKS);
        idle(200);
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    // The cloud state wins for another owner, on more resets, or on more online matches; the
    // local rating and adFree stay
    @Test
    public void cloudStateReadAtSignIn() {
        GameActivity a = start();
        GameActivity.gameState.rating = 12345;
        Intent screen = signInScreen(a);
        // The player id is set before the result arrives, so the remote state can be placed in
        // that player's document first.
        GameActivity.playerId = screen.getStringExtra("com.google.android.gms.auth.ACCOUNT_ID");
        GameState remote = new GameState();
        remote.wins = 5;
        remote.rating = 9000;
        // Saving into a scratch preferences file fills remote.savedData, the string that is then
        // written as savedgame.
        remote.save(RuntimeEnvironment.getApplication().getSharedPreferences("cloud", 0), "s");
        cloud().set(Collections.singletonMap("savedgame", remote.savedData));
        shadowOf(a).receiveResult(screen, Activity.RESULT_OK, screen);
        idleUntil(() -> GameActivity.signedIn && GameActivity.stateLoaded, 3000);
        assertEquals(5, GameActivity.gameState.wins);
        // The wins come from the cloud, but the local rating 12345 outlives the cloud's 9000, and
        // the state now belongs to this player.
        assertEquals(12345, GameActivity.gameState.currentRating());
        assertEquals(GameActivity.playerId, GameActivity.gameState.ownerId);

        // Local wins move to 6 while the cloud copy stays at 5 with no extra resets, so the next
        // sign-in keeps 6.
        GameActivity.gameState.wins = 6;
        signOut(a);
        signIn(a);
        assertEquals("the same owner with more matches keeps its state", 6, GameActivity.gameState.wins);

        // With one more reset in the cloud copy, the cloud copy wins and the wins return to 5.
        remote.resetCount = 1;
        remote.save(RuntimeEnvironment.getApplication().getSharedPreferences("cloud", 0), "s");
        cloud().set(Collections.singletonMap("savedgame", remote.savedData));
        signOut(a);
        signIn(a);
        assertEquals("more resets win", 5, GameActivity.gameState.wins);
    }

    @Test
    public void uploadsAreThrottledUnlessForced() throws Exception {
        GameActivity a = start();
        signIn(a);
        a.gameScene.saveRequested = true;
        idle(200);
        // The first request leaves 0 wins in the cloud; a second request within 40 s is skipped,
        // so the cloud still reads 0 after the wins become 7, until a forced save uploads 7.
        assertEquals(0, cloudWins());
        GameActivity.gameState.wins = 7;
        a.gameScene.saveRequested = true;
        idle(200);
        assertEquals("within 40 s", 0, cloudWins());
        a.gameScene.forceSaveRequested = true;
        idle(200);
        assertEquals(7, cloudWins());
    }

    @Test
    public void resetStatsIsOfferedSignedInBelowTheStartRating() {
        GameActivity a = start();
        // Reset opens no dialog while signed out, nor while signed in at the starting rating
        // 10000; the dialog appears only below that rating.
        tap(a, GameScreen.RESET);
        assertNull("signed out", ShadowAlertDialog.getLatestAlertDialog());
        signIn(a);
        tap(a, GameScreen.RESET);
        assertNull("rating 10000", ShadowAlertDialog.getLatestAlertDialog());
        GameActivity.gameState.rating = 9000;
        GameActivity.gameState.losses = 3;
        GameActivity.gameState.resetCount = 1;
        tap(a, GameScreen.RESET);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With one reset used, the message ends in 2 times left; confirming restores 10000, clears
        // the losses and counts a second reset.
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("2 times left"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(10000, GameActivity.gameState.currentRating());
        assertEquals(0, GameActivity.gameState.losses);
        assertEquals(2, GameActivity.gameState.resetCount);
    }

    @Test
    public void rateStoreAndMoreGames() {
        GameActivity a = start();
        tap(a, GameScreen.RATE);
        // The positive button of the rate dialog opens the store link; STORE and MORE open the
        // same link directly, MORE as a view intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(STORE, shadowOf(a).getNextStartedActivity().getDataString());
        tap(a, GameScreen.STORE);
        assertEquals(STORE, shadowOf(a).getNextStartedActivity().getDataString());
        tap(a, GameScreen.MORE);
        Intent more = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals(STORE, more.getDataString());
    }

    // A TV opens no more-games page, and the loop still takes the next request
    @Test
    @Config(qualifiers = "+television")
    public void onATvTheMoreGamesRequestIsDropped() {
        GameActivity a = start();
        // A TV drops the request without starting anything, and signInScreen still finds its
        // sign-in screen afterwards, so the dropped flag did not stop the loop.
        a.gameScene.moreGamesRequested = true;
        idle(200);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNotNull(signInScreen(a));
    }

    @Test
    public void anInterstitialBetweenGamesWhenOneIsDue() {
        GameActivity a = start();
        tap(a, GameScreen.SOLO);
        tap(a, GameScreen.NEW);
        // A new game in the first 30 s shows no ad and one after 30 s shows one; a new game right
        // after that shows none, because the next ad is due 150 s later.
        assertEquals("not in the first 30 s", 0, InterstitialAd.shown);
        idle(30000);
        tap(a, GameScreen.NEW);
        assertEquals(1, InterstitialAd.shown);
        tap(a, GameScreen.NEW);
        assertEquals("the next one 150 s later", 1, InterstitialAd.shown);
    }
}
