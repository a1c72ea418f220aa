/*
 * Runs two game activities side by side in one process, matched through the in-memory Firestore,
 * and checks online play from the search to the result. twoPlayers starts both activities with
 * only the first one signed in. quickMatch has both tap MATCH and then waits until both scenes
 * reach phase 2. The tests then edit the room document that room() finds, run a clock down, pause
 * an activity or stop a game loop to force each ending. Both activities share the static
 * GameActivity.gameState, so win, loss and draw counters add up over both sides of a match.
 */
package com.obvora.drfreecell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Two players in one process, joined through the in-memory Firestore
public class OnlineMatchTest extends GameTestBase {
    GameActivity a, b;

    void twoPlayers() {
        a = start();
        signIn(a);
        b = start();
        idle(500);
    }

    void playing() {
        // Polls for up to 5 s, because both sides must be in phase 2 before a test makes a move or
        // changes a clock.
        idleUntil(() -> a.gameScene.gamePhase == 2 && b.gameScene.gamePhase == 2, 5000);
    }

    void quickMatch() {
        twoPlayers();
        tap(a, GameScreen.MATCH);
        tap(b, GameScreen.MATCH);
        playing();
    }

    // The room of a quick match
    static DocumentReference room() {
        // Takes the first Games document whose channel is 0, the channel a quick match uses here;
        // the AssertionError fails any test that expects a room before one exists.
        for (QueryDocumentSnapshot doc : FirebaseFirestore.getInstance().collection("Games").whereEqualTo("channel", 0).get().getResult())
            return FirebaseFirestore.getInstance().collection("Games").document(doc.getId());
        throw new AssertionError("no room");
    }

    @Test
    public void quickMatchFromTheSearchToTheResultRematchAndLeave() {
        twoPlayers();
        tap(a, GameScreen.MATCH);
        // Waiting 1.5 s lets the search clock reach at least 1 before the second player joins.
        idle(1500);
        assertTrue("searching", a.gameScene.searching);
        assertTrue(a.gameScene.searchTime >= 1);
        tap(b, GameScreen.MATCH);
        playing();
        assertFalse(a.gameScene.searching);
        assertEquals("the same deal", a.gameScene.matchDeal, b.gameScene.matchDeal);
        // The same card id at column 3, row 6 on both tables shows that the shared deal reached
        // both games.
        assertEquals(a.gameScene.game.tableau[3][6].id, b.gameScene.game.tableau[3][6].id);
        assertEquals(GameActivity.playerName, b.gameScene.game.opponentStats.playerName);

        idle(1000);
        assertTrue("the clock counts down", a.gameScene.game.stats.time < 300);
        // Moves the row 6 card of column 0 to a free cell; half a second later, b's view of a
        // shows that one move.
        tap(a, SoloGameTest.card(0, 6));
        tap(a, GameScreen.FREE_CELL);
        idle(500);
        assertEquals("the opponent's progress", 1, b.gameScene.game.opponentStats.moves);

        // Dropping a's clock to 0.01 ends the match on the next tick; a has made a move and b has
        // not, so a wins.
        a.gameScene.game.stats.time = 0.01f;
        idleUntil(() -> a.gameScene.resolved && b.gameScene.resolved, 3000);
        assertEquals("499 points against none: the points count from the first move", 1, a.gameScene.outcome);
        assertEquals(-1, b.gameScene.outcome);
        assertTrue(a.gameScene.ratingChange > 0 && b.gameScene.ratingChange < 0);
        // Both sides write to the one static state, so a's win and b's loss each count once.
        assertEquals(1, GameActivity.gameState.wins);
        assertEquals(1, GameActivity.gameState.losses);
        idle(300);
        // Each side submits a score after the result, so two are submitted in all.
        assertEquals(2, LeaderboardsClient.submitted.size());
        assertTrue(AchievementsClient.unlocked.contains(a.getString(R.string.achievement_first_online_match)));

        tap(a, GameScreen.REMATCH);
        tap(b, GameScreen.REMATCH);
        playing();
        assertEquals(a.gameScene.matchDeal, b.gameScene.matchDeal);
        tap(a, GameScreen.RESIGN);
        idleUntil(() -> b.gameScene.resolved, 2000);
        assertEquals(-1, a.gameScene.outcome);
        assertEquals("the opponent resigned", 1, b.gameScene.outcome);
        assertEquals("a loss ended the streak", 1, GameActivity.gameState.winStreak);
        tap(a, GameScreen.LEAVE);
        assertEquals(1, a.gameScene.gamePhase);
        assertEquals("a forced interstitial", 1, InterstitialAd.shown);
    }

    @Test
    public void equalFinalPointsDraw() {
        quickMatch();
        // Running out b's clock before either side moves leaves the points equal, so both sides
        // draw and the shared state counts two draws.
        b.gameScene.game.stats.time = 0.01f;
        idleUntil(() -> a.gameScene.resolved && b.gameScene.resolved, 3000);
        assertEquals(0, a.gameScene.outcome);
        assertEquals(0, b.gameScene.outcome);
        assertEquals(2, GameActivity.gameState.draws);
    }

    @Test
    public void aDroppedRoomWins() {
        quickMatch();
        // Deleting the room document makes the remaining player the winner within 300 ms.
        room().delete();
        idle(300);
        assertEquals(1, a.gameScene.outcome);
        assertTrue(a.gameScene.resolved);
    }

    @Test
    public void stayingPausedPastTheLimitForfeits() {
        quickMatch();
        // Controller 0 belongs to a; the match is still open after 50 s and resolved after 61 s,
        // so the pause limit lies between the two.
        controllers.get(0).pause();
        idle(50000);
        assertFalse(a.gameScene.resolved);
        idle(11000);
        assertEquals(-1, a.gameScene.outcome);
        assertEquals(9, a.gameScene.gameMode);
    }

    @Test
    public void aSilentRoomCountsAsDropped() {
        quickMatch();
        // Removing b's loop task stops b from writing to the room; a still waits at 12 s, counts
        // the room as dropped by 15 s and raises the shared retries counter to 1.
        b.handler.removeCallbacks(b.gameLoopTask);
        idle(12000);
        assertFalse(a.gameScene.resolved);
        idle(3000);
        assertEquals(1, a.gameScene.outcome);
        assertEquals(1, GameActivity.gameState.retries);
    }

    @Test
    public void anOlderOpponentIsIgnoredOffTheChannelsAndANewerOneSendsToTheStore() {
        twoPlayers();
        tap(a, GameScreen.MATCH);
        // A reply from one version behind lands in the room; a keeps searching in mode 1 as if the
        // reply never came.
        room().update("ToCreator.0", "R " + (GameActivity.gameVersion - 1));
        idle(300);
        assertTrue(a.gameScene.searching);
        assertEquals(1, a.gameScene.gameMode);
        // A reply from one version ahead ends the search instead and opens the store page.
        room().update("ToCreator.1", "R " + (GameActivity.gameVersion + 1));
        idle(300);
        assertFalse(a.gameScene.searching);
        assertEquals("market://details?id=com.obvora.drfreecell",
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    /**
     * Picks a channel through the CHANNEL dialog: it types the number into the text field,
     * confirms, and gives the handlers 300 ms.
     */
    void channel(GameActivity p, String number) {
        tap(p, GameScreen.CHANNEL);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
    }

    @Test
    public void aChannelNumberFromTheDialogMatchesTwoPlayers() {
        twoPlayers();
        // The number 12 is refused with the range toast and starts no search, while 123 is
        // accepted.
        channel(a, "12");
        assertEquals(a.getString(R.string.PleaseInputNumberBetween), ShadowToast.getTextOfLatestToast());
        assertFalse(a.gameScene.searching);
        tap(a, GameScreen.MATCH);
        // a searches on channel 0 while b joins channel 123, so b stays in phase 1 until a moves
        // to 123 too.
        channel(b, "123");
        idle(500);
        assertEquals("no match across channels", 1, b.gameScene.gamePhase);
        channel(a, "123");
        playing();
        assertTrue(a.gameScene.quickMatch);
    }
}
