/*
 * Hosts a card game drawn by the engine's GL view and links it to platform services: Google
 * sign-in and Play Games, Firestore cloud saves and two-player matches, interstitial ads,
 * analytics and local preferences. The scene talks to the activity mostly through request flags
 * and fields. gameLoop polls them every 100 ms on the UI thread and clears each flag before acting
 * on it, while onDrawFrame passes on the two send requests raised on the GL thread. A match lives
 * in one Firestore document: findRoom joins an open room or createRoom makes one. Both sides then
 * exchange numbered text messages through that document until leaveRoom deletes it. Progress is
 * kept in the static gameState, written to preferences on every save and uploaded only after the
 * cloud copy has been read and merged.
 */
package com.obvora.drfreecell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Transaction;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import gamelib.core.framework.Engine;
import gamelib.core.framework.Platform;
import gamelib.core.framework.gl.RenderActivity;

public class GameActivity extends RenderActivity {
    // Change to true to enable logging
    static public boolean debugLog = false;
    /**
     * Sent in the R message at match start. If the two numbers differ, the older side always
     * leaves and opens the store page. The newer side leaves only when isQuickMatch is set, and
     * otherwise ignores the message.
     */
    static public int gameVersion = 14;

    static final public Random random = new Random();
    /**
     * Drawn once per process from the shared random, so it lies between 1 and 9999.
     */
    static public final int randomTag = 1 + random.nextInt(9999);
    /**
     * Replaced as a whole by loadLocalState, and by loadSavedState when the cloud copy wins, so
     * code should read it through this field rather than keep its own reference.
     */
    static public GameState gameState = new GameState();
    static public GameSettings settings = new GameSettings();
    /**
     * False until the cloud save has been read, or found missing or unreadable. uploadSave, the
     * match start check and the reset flow all test it, so a fresh local state cannot overwrite
     * the cloud copy before the merge.
     */
    static public boolean stateLoaded = false;

    /**
     * Set by onPause and onStop. While it is true during a match, gameLoop runs the match clocks
     * down itself.
     */
    static public boolean paused = false;
    /**
     * Copy of isGamesReady taken at the start of each gameLoop pass.
     */
    static public boolean signedIn = false;
    /**
     * Set while a sign-in, player lookup or sign-out is in flight. startUserSignIn, signInSilently
     * and signOut treat a call made while it is set as a request to clear it, and return without
     * starting anything.
     */
    static public boolean connecting = false;
    /**
     * Kept until the Play Games player is fetched. gameLoop will not start a match while the name
     * still equals this default, ignoring case.
     */
    static public String playerName = "Player";
    /**
     * A two-character placeholder. loadCloudSave, uploadSave and startMatch need at least five
     * characters and submitScore needs more than five, so none of them touch the cloud until a
     * real id arrives.
     */
    static public String playerId = "id";

    /**
     * Sound and music switches of the menu.
     */
    static public class GameSettings {
        public boolean musicMuted = false;
        public boolean soundMuted = false;
    }

    /**
     * Request code of the interactive sign-in intent, matched in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Request code of the achievements and leaderboard screens; onActivityResult does nothing for
     * it.
     */
    private static final int RC_UNUSED = 5001;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Reset here because the static outlives a recreated activity in the same process; the
        // cloud read after sign-in sets it again.
        stateLoaded = false;
        // Firestore and analytics are set up before any sign-in can finish, because onSignedIn
        // leads to loadCloudSave, which returns early while firestore is null.
        initFirebase();

        // Only the client is built here; the first sign-in attempt comes from onResume through
        // signInSilently.
        signInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());

        initAds();

        GameAssets.initHighlight();

        // Loaded before the orientation choice below, which reads gameState.orientationMode.
        loadLocalState();

        // TV mode forces landscape. Otherwise orientationMode 1 means portrait, 2 means landscape
        // and any other value follows the sensor, the same mapping gameLoop applies when the scene
        // raises orientationChanged.
        if (tvMode)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else {
            if (gameState.orientationMode == 1)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else if (gameState.orientationMode == 2)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        Platform.attach(this);

        gameLoopTask = new Runnable() {
            public void run() {
                gameLoop();
            }
        };

        // Runs on the UI thread after onDrawFrame sees updatePending. moveCount is narrowed to a
        // byte, matching the Byte.parseByte on the receiving side.
        sendStatusTask = new Runnable() {
            public void run() {
                if (gameScene != null)
                    sendUpdate((byte) gameScene.moveCount);
            }
        };

        sendFinalScoreTask = new Runnable() {
            public void run() {
                sendFinalScore();
            }
        };

        // The handler uses the looper of the thread running onCreate, the main thread, so gameLoop
        // and the dialogs it opens run there. The first pass waits 1 s.
        handler = new Handler(Looper.myLooper());
        handler.postDelayed(gameLoopTask, 1000);
    }

    /**
     * Built in onCreate. onDrawFrame posts the two send tasks from the GL thread, and onDestroy
     * removes gameLoopTask.
     */
    Runnable gameLoopTask;
    Runnable sendStatusTask;
    Runnable sendFinalScoreTask;
    Handler handler;

    private GoogleSignInClient signInClient;
    private final int matchTimeoutMs = 30000;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the interactive sign-in result is handled. getResult throws ApiException for a
        // failed or cancelled sign-in, which clears the games fields and toasts the status code.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onSignedIn(account);

            } catch (ApiException apiException) {
                onSignInFailed();
                try {
                    String message = "Sign in failed. " + apiException.getStatusCode();
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onPause() {
        paused = true;

        // Here the music is paused on Lollipop and later only; onStop pauses it on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (GameAssets.backgroundMusic != null) GameAssets.backgroundMusic.pause();
        }

        if (debugLog) Log.e("GameActivity", "onPause");
        // Only a search is abandoned on pause. A match in play keeps its room, and gameLoop's
        // paused branch runs its clocks down.
        if (gameScene != null && gameScene.searching)
            leaveRoom();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        signInSilently();
        if (debugLog) Log.e("GameActivity", "onResume");
    }

    private AchievementsClient achievementsClient = null;
    private LeaderboardsClient leaderboardsClient = null;

    @Override
    public void onStart() {
        super.onStart();
        if (debugLog) Log.e("GameActivity", "onStart");
        paused = false;
    }

    @Override
    public void onStop() {
        paused = true;
        if (debugLog) Log.e("GameActivity", "onStop");

        if (GameAssets.backgroundMusic != null) GameAssets.backgroundMusic.pause();

        // A room is kept only while a match is in play (phase 2) with a room held; any other room,
        // including a search, is left.
        boolean inMatch = false;
        if (currentRoom != null && gameScene != null && gameScene.gamePhase == 2)
            inMatch = true;
        if (!inMatch)
            leaveRoom();

        // The scene is stored and force-saved only outside phases 2 and 4 and only for deals that
        // are not custom. The force skips the 40 s upload throttle in saveGame.
        if (gameScene != null && gameState != null && gameScene.game != null &&
                (gameScene.gamePhase != 2) && (gameScene.gamePhase != 4) && !gameScene.game.customDeal) {
            gameScene.persistScene();
            saveGame(true);
        }

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The superclass result is ignored. Repeated key events are not handled, and returning
        // true for the listed keys consumes them.
        super.onKeyUp(keyCode, event);

        if (event.getRepeatCount() != 0) return false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_BUTTON_R1:
                if (gameScene != null)
                    gameScene.onRightShoulder();
                break;

            case KeyEvent.KEYCODE_BUTTON_L1:
                if (gameScene != null)
                    gameScene.onLeftShoulder();
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                if (gameScene != null)
                    gameScene.onDpadUp();
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (gameScene != null)
                    gameScene.onDpadDown();
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (gameScene != null)
                    gameScene.onDpadLeft();
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (gameScene != null)
                    gameScene.onDpadRight();
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (gameScene != null)
                    gameScene.onCenterUp();
                break;

            case KeyEvent.KEYCODE_BACK:
                handleBack();
                break;

            default:
                return false;
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);

        // Of the keys listed, only center acts on the way down. The four directions return true
        // here without acting and do their work in onKeyUp.
        if (event.getRepeatCount() != 0) return false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (gameScene != null)
                    gameScene.onCenterDown();
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                break;

            default:
                return false;
        }

        return true;
    }

    /**
     * Clearing these three fields makes isGamesReady false. gameLoop turns that into signedIn
     * false, which abandons any search.
     */
    public void onSignInFailed() {
        if (debugLog) Log.e("GameActivity", "onConnectionFailed");
        connecting = false;

        googleAccount = null;
        achievementsClient = null;
        leaderboardsClient = null;
    }

    GoogleSignInAccount googleAccount = null;

    /**
     * True only when the account and both clients are set. onSignedIn sets all three together and
     * onSignInFailed clears all three together.
     */
    private boolean isGamesReady() {
        if (googleAccount == null) return false;
        if (achievementsClient == null) return false;
        if (leaderboardsClient == null) return false;
        return true;
    }

    /**
     * connecting stays true until the player lookup completes. A successful lookup that returns a
     * player fills the id and name and then reads the cloud save. Any other outcome clears the
     * games fields and signs out.
     */
    private void onSignedIn(GoogleSignInAccount account) {
        if (debugLog) Log.e("GameActivity", "onConnected");
        connecting = true;

        this.googleAccount = account;

        achievementsClient = Games.getAchievementsClient(this, account);
        leaderboardsClient = Games.getLeaderboardsClient(this, account);

        Games.getPlayersClient(this, account).getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(Task<Player> task) {
                connecting = false;

                if (task.isSuccessful()) {
                    Player player = task.getResult();
                    if (player != null) {
                        playerId = player.getPlayerId();
                        playerName = player.getDisplayName();
                        if (gameScene != null && gameScene.game != null)
                            gameScene.game.stats.playerName = playerName;

                        loadCloudSave();
                        return;
                    }
                }

                // Reached on a failed lookup or a null player. connecting was already cleared
                // above, so signOut goes on to actually sign out instead of taking its early
                // return.
                onSignInFailed();
                signOut();
            }
        });
    }

    boolean firstSurface = true;
    /**
     * Created once by createEngine and null before that, which is why most methods check it first.
     */
    GameScreen gameScene = null;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        // Only the first surface loads the logo. Later surfaces reload the textures, which were
        // lost with the previous GL context.
        if (firstSurface) {
            GameAssets.loadLogo(this);
            firstSurface = false;
        } else {
            if (GameActivity.debugLog) Log.e("GameActivity", "Assets reload");
            GameAssets.reloadTextures();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        // compactLayout comes from onConfigurationChanged. With it, a square surface counts as
        // portrait; without it, only a strictly narrower surface does. In TV mode the scene is
        // always set to landscape.
        if (gameScene != null && gameScene.surface != null) {
            if (!tvMode && gameScene.compactLayout)
                gameScene.setPortrait(width <= height);
            else gameScene.setPortrait(!tvMode && width < height);
        }
    }

    @Override
    public Engine createEngine() {
        // The scene is created only on the first call and reused after that, so its state outlives
        // a new GL surface.
        if (gameScene == null) {
            gameScene = new GameScreen(this);
            gameScene.tvMode = tvMode;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                gameScene.setPortrait(true);
            else gameScene.setPortrait(false);

            // The SIM or network country comes first, and the locale country is used when both are
            // missing. A locale of kr, jp, cn, tw or hk overrides either. Example: SIM us with
            // locale JP gives jp; no SIM country with locale DE gives DE, in the locale's own
            // case.
            gameScene.countryCode = getSimCountry();
            String s = Locale.getDefault().getCountry();
            if (gameScene.countryCode == null)
                gameScene.countryCode = s;

            if (s.equalsIgnoreCase("kr"))
                gameScene.countryCode = "kr";
            if (s.equalsIgnoreCase("jp"))
                gameScene.countryCode = "jp";
            if (s.equalsIgnoreCase("cn"))
                gameScene.countryCode = "cn";
            if (s.equalsIgnoreCase("tw"))
                gameScene.countryCode = "tw";
            if (s.equalsIgnoreCase("hk"))
                gameScene.countryCode = "hk";

            gameScene.initialize(graphics);
        }
        return gameScene;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Runs on the GL thread. The scene's requests are cleared here, and the sends are posted
        // to the UI thread, where sendMessage and the Firestore calls run.
        super.onDrawFrame(gl);
        if (gameScene == null) return;
        if (gameScene.updatePending > 0) {
            gameScene.updatePending = 0;
            runOnUiThread(sendStatusTask);
        }

        if (gameScene.finalScoreRequested) {
            gameScene.finalScoreRequested = false;
            runOnUiThread(sendFinalScoreTask);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Portrait picks the compact layout and landscape the wide one; other orientation values
        // leave the flag unchanged. onSurfaceChanged reads it.
        super.onConfigurationChanged(config);
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (gameScene != null)
                gameScene.compactLayout = true;
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (gameScene != null)
                gameScene.compactLayout = false;
        }
    }

    /**
     * One listener instance serves every room. joinRoom and createRoom register it, and leaveRoom
     * removes the registration.
     */
    private final EventListener<DocumentSnapshot> roomUpdateListener = (
            snapshot, error) -> onRoomSnapshot(snapshot, error);

    private ListenerRegistration roomListener = null;
    /**
     * Next key this side writes into the other side's message map; joinRoom and createRoom reset
     * it to 0.
     */
    private int outgoingSeq = 0;
    /**
     * Next key expected in this side's own map. Messages are read strictly in order, so a missing
     * key stalls reading until it appears.
     */
    private int incomingSeq = 0;
    /**
     * 0 for public matches (99 while debugLog is set) and 100 to 999 for a private channel.
     * findRoom only sees rooms with the same value.
     */
    private int channelNumber = 0;
    /**
     * Set only after a successful join or create. leaveRoom deletes the document, whichever side
     * calls it first.
     */
    private DocumentReference currentRoom = null;

    /**
     * Snapshots include metadata changes, so this side's own writes also arrive here with pending
     * writes. Only snapshots without pending writes, or a null one, refresh lastSnapshotTime,
     * which checkMatchTimeout compares with lastMessageTime.
     */
    private void onRoomSnapshot(DocumentSnapshot snapshot, FirebaseFirestoreException error) {
        if (error != null) {
            if (debugLog) Log.e("GameActivity", "Listen failed.", error);
            return;
        }
        if (snapshot == null || !snapshot.getMetadata().hasPendingWrites())
            if (gameScene != null)
                gameScene.lastSnapshotTime = gameScene.sceneTime;

        if (snapshot != null && snapshot.exists()) {
            // The creator reads ToCreator and the joiner reads ToJoiner, each a map keyed by
            // sequence number. Each message is handled, then its key is deleted and the counter
            // advanced. The counter is what stops a message from being handled twice when a later
            // snapshot still shows it.
            while (true) {
                String s = null;
                if (isCreator) s = snapshot.getString("ToCreator." + incomingSeq);
                else s = snapshot.getString("ToJoiner." + incomingSeq);
                if (s == null) break;
                try {
                    handleRoomMessage(s);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    if (debugLog) Log.e("GameActivity", "Malformed room message", e);
                }
                if (currentRoom != null) {
                    if (isCreator) currentRoom.update("ToCreator." + incomingSeq, FieldValue.delete());
                    else currentRoom.update("ToJoiner." + incomingSeq, FieldValue.delete());
                }
                incomingSeq++;
            }
        } else handleRoomGone();
    }

    /**
     * Writes s under the next key of the other side's map through a nested field path; for
     * example, a creator's third message goes to ToJoiner.2. Without Firestore or a room nothing
     * is sent and the counter does not move.
     */
    void sendMessage(String s) {
        if (firestore == null) return;
        if (currentRoom == null) return;
        if (isCreator)
            currentRoom.update("ToJoiner." + outgoingSeq, s);
        else currentRoom.update("ToCreator." + outgoingSeq, s);

        outgoingSeq++;
    }

    void sendBoard() {
        if (gameScene == null) return;
        if (gameScene.game == null) return;
        // The shuffled deal is kept as matchDeal before it is sent, so the creator holds the same
        // string the joiner stores from the B message.
        gameScene.matchDeal = gameScene.game.shuffleDeck();

        sendMessage("B " + gameScene.matchDeal);
    }

    void sendUpdate(byte moveNumber) {
        sendMessage("U " + moveNumber);
    }

    /**
     * Mode 6 is set locally right after sending, the same mode the receiver sets when it gets an O
     * during play.
     */
    void sendOpponentCode(byte moveNumber) {
        sendMessage("O " + moveNumber);
        setGameMode(6);
    }

    /**
     * Reached through sendFinalScoreTask from onDrawFrame, and as the echo in the F branch of
     * handleRoomMessage.
     */
    void sendFinalScore() {
        if (gameScene == null) return;
        if (gameScene.game == null) return;
        if (gameScene.game.stats == null) return;

        sendMessage("F " + gameScene.game.getPoints());
    }

    void setGameMode(int mode) {
        if (gameScene != null)
            gameScene.gameMode = mode;
    }

    /**
     * Clears any pending retry and puts the scene back into play. Both sides call it once the deal
     * is fixed.
     */
    void resetState() {
        retryMatch = false;

        if (gameScene != null)
            gameScene.setPlaying();
    }

    /**
     * A message is a letter followed by space-separated fields. Every message refreshes
     * lastMessageTime, the time that gameLoop and checkMatchTimeout measure silence from. Missing
     * fields raise ArrayIndexOutOfBoundsException and bad numbers raise NumberFormatException;
     * onRoomSnapshot catches both.
     */
    void handleRoomMessage(String line) {
        if (gameScene == null) return;
        gameScene.lastMessageTime = gameScene.sceneTime;
        String[] array = line.split(" ");

        if (array[0].equals("U"))
            gameScene.setOpponentMoves(Byte.parseByte(array[1]));
        else if (array[0].equals("S")) {
            if (debugLog) Log.e("GameActivity", "Received Start");
            sendStart();
        } else if (array[0].equals("G")) {
            // Moves the local clock a tenth of the way toward the opponent's. Example: local 100
            // and received 90 give 100 - (100 - 90) * 0.1 = 99. sendProgress sends these.
            float f = Float.parseFloat(array[1]);
            float time = gameScene.game.stats.time;
            gameScene.game.stats.time = time - (time - f) * 0.1f;
        } else if (array[0].equals("B")) {
            // The joiner takes the creator's deal, enters mode 5 and replies with its own info,
            // mirroring what sendReadyState does on the creator.
            gameScene.matchDeal = array[1];
            setGameMode(5);
            resetState();
            sendGameInfo();
        } else if (array[0].equals("O")) {
            // Acted on only during play; the code byte from the opponent goes to finishMatch.
            if (gameScene.gamePhase == 2) {
                setGameMode(6);
                gameScene.finishMatch(Byte.parseByte(array[1]));
            }
        } else if (array[0].equals("F")) {
            // The final score message is echoed back while still in phase 2, so both sides
            // exchange scores before finishMatch(7).
            int n = Integer.parseInt(array[1]);
            gameScene.game.opponentStats.points = n;
            if (gameScene.gamePhase == 2)
                sendFinalScore();

            gameScene.finishMatch(7);
        } else if (array[0].equals("A")) {
            // Rematch handshake. Example: X asks, sends A and waits in mode 7; Y receives A and
            // goes to mode 8. When Y asks, sendRematchRequest moves Y to mode 4, and X's A branch
            // moves X to mode 4. Both then call sendReadyState, and the creator deals a new board.
            if (gameScene.gameMode == 7) {
                setGameMode(4);
                sendReadyState();
            } else setGameMode(8);
        } else if (array[0].equals("P")) {
            // Player info from sendPlayerInfo: two numbers, then the name. The name is rebuilt
            // from all remaining pieces because it can hold spaces; for example, P 5 15000 Ann Lee
            // gives the name Ann Lee.
            gameScene.game.opponentStats.country = Integer.parseInt(array[1]);
            gameScene.game.opponentStats.wins = Integer.parseInt(array[2]);

            gameScene.game.opponentStats.playerName = array[3];
            for (int i = 4; i < array.length; ++i)
                gameScene.game.opponentStats.playerName = gameScene.game.opponentStats.playerName + " " + array[i];

            // Both sides reach mode 4 here, but sendReadyState deals only on the creator. An
            // interstitial load starts if none is held.
            setGameMode(4);
            gameScene.opponentSlot = 0;
            if (gameScene.game.stats != null)
                gameScene.game.stats.levelSlot = -1;

            sendReadyState();
            loadInterstitial();
        } else if (array[0].equals("I")) {
            // Reads the eight numbers in the order sendGameInfo writes them, then refreshes the
            // opponent's display text.
            gameScene.game.opponentStats.wins = Integer.parseInt(array[1]);
            gameScene.game.opponentStats.totalWins = Integer.parseInt(array[2]);
            gameScene.game.opponentStats.totalLosses = Integer.parseInt(array[3]);
            gameScene.game.opponentStats.totalDraws = Integer.parseInt(array[4]);

            gameScene.game.opponentStats.played = Integer.parseInt(array[5]);
            gameScene.game.opponentStats.lost = Integer.parseInt(array[6]);
            gameScene.game.opponentStats.draws = Integer.parseInt(array[7]);
            gameScene.game.opponentStats.streak = Integer.parseInt(array[8]);

            gameScene.game.opponentStats.updateText(getResources());
        } else if (array[0].equals("R")) {
            int version = Integer.parseInt(array[1]);

            // Either version mismatch ends the handshake here, before player info is sent. Only
            // the older side opens the store listing.
            if (gameVersion != version) {
                if (gameVersion > version) {
                    if (!isQuickMatch) return;
                    leaveRoom();
                    gameScene.searching = false;

                    Toast.makeText(getApplicationContext(), R.string.MatchHasBeenCanceledBecauseOpponentHasOldVersion, Toast.LENGTH_SHORT).show();
                } else {
                    leaveRoom();
                    gameScene.searching = false;
                    try {
                        Toast.makeText(getApplicationContext(), R.string.YouHaveOldVersionPleaseUpdateToTheLatestVersion, Toast.LENGTH_LONG).show();
                        final String appPackageName = getPackageName();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (Exception anfe) {
                    }
                }
                return;
            }

            // Seconds from startMatch until the versions matched, logged per rating bucket of
            // 1000. Example: rating 5400 gives slot 5 and content type channel05, and 12000 gives
            // channel12. Only buckets below 50 and waits of 3 to 99 s are logged, and nothing is
            // logged while debugLog is set.
            long elapsedTime = (System.currentTimeMillis() - matchStartTime) / 1000;
            int slot = gameState.currentRating() / 1000;
            if (debugLog) Log.e("GameActivity", "Elapsed Time : " + elapsedTime);

            if (slot < 50 && elapsedTime > 2 && elapsedTime < 100 && !debugLog) {
                if (analytics != null) {
                    String contentType = slot < 10 ? "channel0" + slot : "channel" + slot;
                    analyticsBundle.clear();
                    analyticsBundle.putString("content_type", contentType);
                    analyticsBundle.putLong("value", elapsedTime);
                    analytics.logEvent("select_content", analyticsBundle);
                }
            }
            gameScene.quickMatch = isQuickMatch;

            if (gameScene.game.stats != null)
                gameScene.game.stats.levelSlot = -1;

            // Sends this player's info and enters mode 3; the opponent's P then moves this side to
            // mode 4.
            sendPlayerInfo();
            setGameMode(3);
        }
    }

    void sendReadyState() {
        if (gameScene == null) return;
        if (gameScene.game == null) return;
        if (gameScene.game.stats == null) return;

        // Only the creator deals, and only in mode 4. A joiner in mode 4 waits for the B message.
        if (isCreator && gameScene.gameMode == 4) {
            sendBoard();
            setGameMode(5);
            sendGameInfo();
            resetState();
        }
    }

    /**
     * Sends country, current rating and name. The name goes last because the receiver joins all
     * remaining pieces into it.
     */
    void sendPlayerInfo() {
        if (gameScene == null) return;
        sendMessage("P " + gameScene.game.stats.country + " " + gameState.currentRating()
                + " " + playerName);
    }

    /**
     * Set by checkMatchTimeout and handleRoomGone so that the next leaveRoom searches again;
     * cleared by leaveRoom and resetState.
     */
    boolean retryMatch = false;

    void leaveRoom() {
        // Undoes the keepScreenOn call made by startMatch.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A match in play is forfeited first: code 5 goes to the opponent while currentRoom is
        // still set, because sendMessage needs it.
        if (gameScene != null && gameScene.gamePhase == 2) {
            sendOpponentCode((byte) 5);
            gameScene.finishMatch(4);
        }

        // The listener is removed before the delete, so this side gets no snapshot of its own
        // deletion and does not run handleRoomGone for it.
        if (roomListener != null) {
            roomListener.remove();
            roomListener = null;
        }

        boolean wasInRoom = false;
        if (currentRoom != null) {
            if (debugLog) Log.e("GameActivity", "leavingRoom");
            wasInRoom = true;
            // The other side sees this delete as a missing document and runs handleRoomGone.
            currentRoom.delete();
            currentRoom = null;
        }

        // searching is kept when a retry is pending, because the retry below only runs while it is
        // still true.
        if (gameScene != null && !retryMatch)
            gameScene.searching = false;
        // Mode 9, as set by checkMatchTimeout and the pause forfeit, is kept; any other mode goes
        // back to 0.
        if (gameScene != null && gameScene.gameMode != 9)
            setGameMode(0);

        if (retryMatch) {
            retryMatch = false;

            // A retry needs an actual room and a search still flagged; it calls findRoom again
            // with the current channelNumber.
            if (wasInRoom) {
                if (gameScene != null && gameScene.searching) {
                    if (debugLog) Log.e("GameActivity", "Retry Automatching");
                    findRoom();
                }
            }
        }
    }

    /**
     * Opens the achievements screen when signed in, except in mode 4; otherwise it starts sign-in.
     * Errors from the task or the launch are ignored.
     */
    public void showAchievements() {
        if (isGamesReady()) {
            if (gameScene != null && gameScene.gameMode == 4) return;
            try {
                achievementsClient.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        try {
                            startActivityForResult(intent, RC_UNUSED);
                        } catch (Exception e) {
                        }
                    }
                });
            } catch (Exception e) {
            }
        } else
            startUserSignIn();
    }

    /**
     * Same flow as showAchievements, for the leaderboard id in R.string.leaderboard.
     */
    public void showLeaderboard() {
        if (isGamesReady()) {
            if (gameScene != null && gameScene.gameMode == 4) return;
            try {
                leaderboardsClient.getLeaderboardIntent(getResources().getString(R.string.leaderboard)).addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        try {
                            startActivityForResult(intent, RC_UNUSED);
                        } catch (Exception e) {
                        }
                    }
                });
            } catch (Exception e) {
            }
        } else startUserSignIn();
    }

    private FirebaseFirestore firestore;
    private FirebaseAnalytics analytics;

    /**
     * Local persistence is switched off, so Firestore keeps no offline cache here. The settings go
     * in before any other use of the instance, as Firestore requires.
     */
    private void initFirebase() {
        firestore = FirebaseFirestore.getInstance();

        FirebaseFirestoreSettings s = new FirebaseFirestoreSettings.Builder().setPersistenceEnabled(false).build();
        firestore.setFirestoreSettings(s);

        analytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Reads Users/<playerId>. When the document exists, its savedgame string goes to
     * loadSavedState.
     */
    void loadCloudSave() {
        if (playerId == null) return;
        if (playerId.length() < 5) return;
        if (firestore == null) return;

        DocumentReference docRef = firestore.collection("Users").document(playerId);
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document != null) {
                        if (document.exists())
                            loadSavedState(document.getString("savedgame"));
                    } else {
                        if (GameActivity.debugLog) Log.e("GameActivity", "No such document");
                    }
                } else {
                    if (GameActivity.debugLog)
                        Log.e("GameActivity", "get failed with ", task.getException());
                }

                // stateLoaded is set whatever the outcome, so a failed or missing read still
                // unblocks uploads. A match that was requested before sign-in finished is started
                // only now that the cloud state has been read.
                stateLoaded = true;
                if (pendingServerState) {
                    pendingServerState = false;
                    if (gameScene != null) gameScene.matchRequested = true;
                }
            }
        });

    }

    /**
     * Reused for every analytics event and cleared before it is filled.
     */
    private Bundle analyticsBundle = new Bundle();

    /**
     * Unlocks already sent by this activity instance, so checkAchievements calls unlock at most
     * once per achievement per instance. After a restart, achievements that still qualify are sent
     * once more.
     */
    boolean firstOnlineAchieved = false;
    boolean firstWinAchieved = false;
    boolean win10Achieved = false;
    boolean win100Achieved = false;
    boolean win1000Achieved = false;
    boolean streak3Achieved = false;
    boolean streak5Achieved = false;
    boolean streak10Achieved = false;
    boolean classEAchieved = false;
    boolean classDAchieved = false;
    boolean classCAchieved = false;
    boolean classBAchieved = false;
    boolean classAAchieved = false;
    boolean expertAchieved = false;
    boolean nationalMasterAchieved = false;
    boolean seniorMasterAchieved = false;

    /**
     * Each achievement is a threshold test: wins above 0, 9, 99 and 999; streaks above 2, 4 and 9;
     * rating above 9999 and then every 2000 up to 23999. Example: rating 14500 unlocks class E, D
     * and C in the same call.
     */
    private void checkAchievements() {
        if (!isGamesReady()) return;

        int totalWins = gameState.wins;
        int winStreak = gameState.winStreak;
        int score = gameState.currentRating();

        if (!firstOnlineAchieved && gameState.onlineMatches() > 0) {
            firstOnlineAchieved = true;
            achievementsClient.unlock(getString(R.string.achievement_first_online_match));
        }

        if (!firstWinAchieved && totalWins > 0) {
            firstWinAchieved = true;
            achievementsClient.unlock(getString(R.string.achievement_first_win));
        }

        if (!win10Achieved && totalWins > 9) {
            win10Achieved = true;
            achievementsClient.unlock(getString(R.string.achievement_10_win));
        }

        if (!win100Achieved && totalWins > 99) {
            win100Achieved = true;
            achievementsClient.unlock(getString(R.string.achievement_100_win));
        }

        if (!win1000Achieved && totalWins > 999) {
            win1000Achieved = true;
            achievementsClient.unlock(getString(R.string.achievement_1000_win));
        }

        if (!streak3Achieved && winStreak > 2) {
            streak3Achieved = true;
            achievementsClient.unlock(getString(R.string.achievement_3_winning_streak));
        }

        if (!streak5Achieved && winStreak > 4) {
            streak5Achieved = true;
            achievementsClient.unlock(getString(R.string.achievement_5_winning_streak));
        }

        if (!streak10Achieved && winStreak > 9) {
            streak10Achieved = true;
            achievementsClient.unlock(getString(R.string.achievement_10_winning_streak));
        }

        if (!classEAchieved && score > 9999) {
            classEAchieved = true;
            achievementsClient.unlock(getString(R.string.achievement_class_e));
        }

        if (!classDAchieved && score > 11999) {
            classDAchieved = true;
            achievementsClient.unlock(getString(R.string.achievement_class_d));
        }

        if (!classCAchieved && score > 13999) {
            classCAchieved = true;
            achievementsClient.unlock(getString(R.string.achievement_class_c));
        }

        if (!classBAchieved && score > 15999) {
            classBAchieved = true;
            achievementsClient.unlock(getString(R.string.achievement_class_b));
        }

        if (!classAAchieved && score > 17999) {
            classAAchieved = true;
            achievementsClient.unlock(getString(R.string.achievement_class_a));
        }

        if (!expertAchieved && score > 19999) {
            expertAchieved = true;
            achievementsClient.unlock(getString(R.string.achievement_expert));
        }

        if (!nationalMasterAchieved && score > 21999) {
            nationalMasterAchieved = true;
            achievementsClient.unlock(getString(R.string.achievement_national_master));
        }

        if (!seniorMasterAchieved && score > 23999) {
            seniorMasterAchieved = true;
            achievementsClient.unlock(getString(R.string.achievement_senior_master));
        }
    }

    /**
     * Merges the cloud copy into gameState. A null or unparsable copy only marks the state as
     * loaded. Before the comparison, the remote copy takes the local adFree and rating.
     */
    private void loadSavedState(String ss) {
        if (ss == null) {
            stateLoaded = true;
            return;
        }
        if (debugLog) Log.e("GameActivity", "OnStateLoaded OK");

        GameState remoteState;
        try {
            remoteState = new GameState(ss);
        } catch (Exception e) {
            if (debugLog) Log.e("GameActivity", "OnStateLoaded Error");
            stateLoaded = true;
            return;
        }

        remoteState.adFree = gameState.adFree;
        remoteState.rating = gameState.rating;

        // The cloud copy wins unless the local state already belongs to this player. In that case
        // it wins only with more resets, or with equal resets and more online matches. Example:
        // both at resetCount 1, remote 40 online matches against local 38, so the cloud copy wins;
        // a tie keeps the local state.
        boolean bServerWon = true;
        if (gameState.ownerId != null && gameState.ownerId.equals(playerId)) {
            bServerWon = false;
            if (remoteState.resetCount > gameState.resetCount)
                bServerWon = true;
            else if (remoteState.resetCount == gameState.resetCount) {
                if (remoteState.onlineMatches() > gameState.onlineMatches())
                    bServerWon = true;
            }
        }

        if (debugLog) {
            Log.e("GameActivity", "Server win : " + bServerWon);
        }

        // An adopted cloud copy is tagged with this player, pushed to the scene and written to
        // preferences, so the next merge treats it as owned.
        if (bServerWon) {
            gameState = remoteState;
            gameState.ownerId = playerId;

            if (gameScene != null)
                gameScene.syncFromGame();

            persistState();
        }

        stateLoaded = true;
    }

    /**
     * Reads from this activity's private preferences under the gamestate key, the key persistState
     * writes.
     */
    public void loadLocalState() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        gameState = new GameState(pref, "gamestate");
    }

    /**
     * Set when a match is requested before sign-in. loadCloudSave turns it back into
     * matchRequested once the cloud read completes.
     */
    boolean pendingServerState = false;
    /**
     * Decides which message map each side reads and writes, and that only the creator deals.
     */
    boolean isCreator = false;
    /**
     * Set only by startMatch for a private channel; it changes the version check and the retry
     * rules.
     */
    boolean isQuickMatch = false;
    /**
     * Start of the current search, used for the wait logged to analytics.
     */
    private long matchStartTime = 0;
    /**
     * Time of the last upload through saveGame, used for its 40 s throttle.
     */
    private long lastSaveTime = 0;

    /**
     * Returns false only when the package name has 23 characters with six fixed characters at
     * fixed positions. Any other name, a null name or an exception gives true, and gameLoop then
     * finishes the activity once the menu shows.
     */
    boolean isUnofficialBuild() {
        try {
            String packageName = getPackageName();
            if (packageName == null) return true;
            if (packageName.length() != 23) return true;
            if (packageName.charAt(6) != 's') return true;
            if (packageName.charAt(8) != 'n') return true;
            if (packageName.charAt(10) != 'h') return true;
            if (packageName.charAt(13) != 'd') return true;
            if (packageName.charAt(15) != 'f') return true;
            if (packageName.charAt(18) != 'e') return true;
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Returns the lowercase two-letter ISO code of the SIM, or else of the network, or null; any
     * exception also gives null.
     */
    public String getSimCountry() {
        String country = null;
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return null;
            String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2)
                return simCountry.toLowerCase(Locale.US);
            // The network country is not reliable on CDMA phones
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2)
                    country = networkCountry.toLowerCase(Locale.US);
            }
        } catch (Exception e) {
        }
        return country;
    }

    /**
     * R carries gameVersion; see the R branch of handleRoomMessage.
     */
    void sendStart() {
        sendMessage("R " + gameVersion);
    }

    /**
     * Asks the creator to send its own R; see the S branch of handleRoomMessage.
     */
    void sendSync() {
        sendMessage("S");
    }

    void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * User-started sign-in: tries the silent path first and falls back to the interactive intent,
     * whose result arrives in onActivityResult. A call made while connecting only clears the flag,
     * so the following call starts afresh.
     */
    void startUserSignIn() {
        if (connecting) {
            if (debugLog) Log.e("GameActivity", "startUserInitiatedSignIn. bConnecting == true");
            connecting = false;
            return;
        }

        connecting = true;
        try {
            signInClient.silentSignIn().addOnCompleteListener(this,
                    new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(Task<GoogleSignInAccount> task) {
                            // Cleared before onSignedIn, which sets it again for the player
                            // lookup.
                            connecting = false;
                            if (task.isSuccessful()) {
                                if (debugLog) Log.e("GameActivity", "signInSilently(): success");
                                onSignedIn(task.getResult());
                            } else {
                                try {
                                    startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            connecting = false;
        }
    }

    /**
     * Called from onResume. Unlike startUserSignIn it never shows UI: a failure goes to
     * onSignInFailed. It returns at once when the games fields are already set.
     */
    public void signInSilently() {
        if (isGamesReady()) return;
        if (connecting) {
            connecting = false;
            return;
        }

        if (debugLog) Log.e("GameActivity", "signInSilently()");

        connecting = true;
        try {
            signInClient.silentSignIn().addOnCompleteListener(this,
                    new OnCompleteListener<GoogleSignInAccount>() {
                        @Override
                        public void onComplete(Task<GoogleSignInAccount> task) {
                            if (task.isSuccessful()) {
                                if (debugLog) Log.e("GameActivity", "signInSilently(): success");
                                onSignedIn(task.getResult());
                            } else {
                                if (debugLog)
                                    Log.e("GameActivity", "signInSilently(): failure", task.getException());
                                onSignInFailed();
                            }
                        }
                    });
        } catch (Exception e) {
            if (debugLog) Log.e("GameActivity", "signInSilently(): Exception");
            connecting = false;
        }
    }

    /**
     * Signs out of the Google client, then clears the games fields. While connecting is set it
     * only clears the flag and does not sign out.
     */
    private void signOut() {
        if (debugLog) Log.e("GameActivity", "signOut");

        if (connecting) {
            connecting = false;
            return;
        }

        connecting = true;
        try {
            signInClient.signOut().addOnCompleteListener(this,
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            connecting = false;
                            if (task.isSuccessful() && debugLog) {
                                Log.e("GameActivity", "signOut() : success");
                            }
                            onSignInFailed();
                        }
                    });
        } catch (Exception e) {
            connecting = false;
        }
    }

    /**
     * Searches open rooms (status 0) on the current channel and joins the first one close enough
     * in rating. With no candidate it creates a room, and a failed query leaves.
     */
    void findRoom() {
        if (firestore == null) return;
        firestore.collection("Games")
                .whereEqualTo("channel", channelNumber)
                .whereEqualTo("status", 0)
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    QuerySnapshot query = task.getResult();
                    if (query != null) {
                        for (QueryDocumentSnapshot doc : query) {
                            if (doc != null) {
                                Long remoteRating = doc.getLong("rating");
                                if (remoteRating != null) {
                                    int diff = (int) (remoteRating - gameState.currentRating());
                                    if (diff < 0) diff = -diff;
                                    // Public rooms must be within 30000 rating; private channels
                                    // accept any rating. Example: own 15000 and room 40000 give a
                                    // difference of 25000, so the room is joined; a room at 46000
                                    // gives 31000 and is skipped.
                                    if (diff < 30000 || (channelNumber > 99 && channelNumber < 1000)) {
                                        joinRoom(doc.getId());
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    createRoom();
                    return;
                }

                leaveRoom();
                if (debugLog) Log.e("GameActivity", "Error getting documents: ", task.getException());
            }
        });
    }

    /**
     * Claims the room in a transaction: the status is read and set to 1 atomically, and any status
     * other than 0 aborts, so two joiners cannot both take it. The winner becomes the joiner,
     * starts listening and sends S and R. A failed claim calls leaveRoom.
     */
    void joinRoom(String roomId) {
        final DocumentReference room = firestore.collection("Games").document(roomId);
        firestore.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                DocumentSnapshot snapshot = transaction.get(room);
                long status = snapshot.getLong("status");
                if (status != 0) {
                    throw new FirebaseFirestoreException("Room is full",
                            FirebaseFirestoreException.Code.ABORTED);
                }

                transaction.update(room, "status", 1);
                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (debugLog) Log.e("GameActivity", "join success");
                isCreator = false;
                outgoingSeq = 0;
                incomingSeq = 0;
                currentRoom = room;
                roomListener = currentRoom.addSnapshotListener(MetadataChanges.INCLUDE, roomUpdateListener);
                sendSync();
                sendStart();
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (debugLog) Log.e("GameActivity", "join failure");
                        leaveRoom();
                    }
                });
    }

    /**
     * Publishes an open room with channel, status 0, rating and server time, the fields findRoom
     * filters on and compares. The creator then only listens; play starts when the joiner's S
     * arrives.
     */
    void createRoom() {
        try{
            Map<String, Object> data = new HashMap<>();
            data.put("channel", channelNumber);
            data.put("status", 0);
            data.put("rating", gameState.currentRating());
            data.put("timestamp", FieldValue.serverTimestamp());

            firestore.collection("Games")
                    .add(data)
                    .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                        @Override
                        public void onSuccess(DocumentReference documentReference) {
                            if (debugLog) Log.e("GameActivity", "Room Created");
                            isCreator = true;
                            outgoingSeq = 0;
                            incomingSeq = 0;
                            currentRoom = documentReference;
                            roomListener = currentRoom.addSnapshotListener(MetadataChanges.INCLUDE, roomUpdateListener);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception ignored) {
                            leaveRoom();
                        }
                    });
        }catch (Exception e1){
            leaveRoom();
        }
    }

    /**
     * Needs the games account as well as the scene; the receiver reads the eight numbers by
     * position.
     */
    void sendGameInfo() {
        if (gameScene == null) return;
        if (!isGamesReady()) return;

        sendMessage("I " + gameState.currentRating() + " " +
                gameState.wins + " " + gameState.losses + " " +
                gameState.draws + " " +
                gameScene.game.stats.played + " " +
                gameScene.game.stats.lost + " " +
                gameScene.game.stats.draws + " " +
                gameState.winStreak);
    }

    /**
     * Sends A. If the opponent already asked (mode 8), this side moves straight to mode 4 and
     * readies; otherwise it waits in mode 7.
     */
    void sendRematchRequest() {
        if (gameScene == null) return;
        sendMessage("A");
        if (gameScene.gameMode == 8) {
            setGameMode(4);
            sendReadyState();
        } else setGameMode(7);
    }

    /**
     * Writes a merged document under the player id with the current totals and an incremented
     * count. It then submits scoreVal to the Play Games leaderboard with the scene's tag, which is
     * cleared after use.
     */
    public void submitScore(long scoreVal) {
        if (playerId != null && firestore != null && gameScene != null && playerId.length() > 5 && gameScene.game != null) {
            Map<String, Object> dataToSend = new HashMap<>();
            dataToSend.put("name", playerName);
            dataToSend.put("win", gameState.wins);
            dataToSend.put("lose", gameState.losses);
            dataToSend.put("draw", gameState.draws);
            dataToSend.put("country", gameScene.game.stats.country);
            dataToSend.put("score", gameState.currentRating());
            dataToSend.put("timestamp", FieldValue.serverTimestamp());
            dataToSend.put("count", FieldValue.increment(1L));

            firestore.collection("Leaderboards")
                    .document(playerId)
                    .set(dataToSend, SetOptions.merge());
        }

        if (isGamesReady()) {
            leaderboardsClient.submitScore(getString(R.string.leaderboard), scoreVal, gameScene.scoreTag);
            gameScene.scoreTag = "";
        }
    }

    void sendProgress() {
        if (gameScene == null) return;
        if (gameScene.gamePhase != 2) return;
        if (!isGamesReady()) return;

        // The counter runs 1, 2, 3, 4, 0 and repeats, so the G message with the local clock goes
        // out on every fifth gameLoop pass, about every 500 ms.
        tickCounter++;
        if (tickCounter > 4) tickCounter = 0;

        if (tickCounter == 2)
            sendMessage("G " + gameScene.game.stats.time);
    }

    private int tickCounter = 0;

    @Override
    public void onDestroy() {
        if (debugLog) Log.e("GameActivity", "onDestroy");
        // The loop stops before the room is left; then the state is written locally and the music
        // released.
        handler.removeCallbacks(gameLoopTask);
        leaveRoom();

        persistState();
        if (GameAssets.backgroundMusic != null) GameAssets.backgroundMusic.dispose();
        super.onDestroy();
    }

    private InterstitialAd interstitialAd = null;
    private long lastAdTime;

    public AlertDialog.Builder newAlertDialogBuilder() {
        // Every dialog here is built from this, with the platform dialog theme.
        return new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Dialog));
    }

    private void initAds() {
        // Starting 120 s in the past means that, against the 150 s gap in showInterstitial, a
        // first unforced ad can show about 30 s after start. TV mode skips SDK initialization and
        // loads at once.
        lastAdTime = System.currentTimeMillis() - 120000;
        if (tvMode) {
            reloadAd();
        } else {
            AudienceNetworkAds.initialize(this);
            int adapterCount = 0;
            try {
                Map<String, AdapterStatus> statusMap = MobileAds.getInitializationStatus().getAdapterStatusMap();
                for (final String adapterClass : statusMap.keySet()) adapterCount++;
                // A non-empty adapter map means MobileAds is already initialized in this process,
                // so the ad loads at once. Otherwise, or when the status call throws, it loads
                // after initialization completes.
                if (adapterCount > 0) {
                    reloadAd();
                } else {
                    MobileAds.initialize(this, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                            reloadAd();
                        }
                    });
                }
            } catch (Exception e) {
                if (debugLog) Log.e("GameActivity", "Error on getInitializationStatus. Meaning app restarted.");
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        reloadAd();
                    }
                });
            }
        }
    }

    public void reloadAd() {
        // Drops any held ad so that loadInterstitial, which loads only when none is held, fetches
        // a new one.
        interstitialAd = null;
        loadInterstitial();
    }

    private void showResetDialog() {
        // Shows how many of the 3 resets remain; for example, resetCount 1 shows 2.
        int left = 3 - gameState.resetCount;
        AlertDialog.Builder builder = newAlertDialogBuilder();
        builder.setMessage(getString(R.string.AreYouSureToReset) + "\n" + left + getString(R.string.TimesLeft));

        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Rechecked at tap time, with its own rating limit of 16000, before the reset, the
                // forced save and the scene refresh.
                if (signedIn && gameState.currentRating() < 16000 && gameState.resetCount < 3 && stateLoaded) {
                    gameState.resetGame();
                    saveGame(true);
                    if (gameScene != null) gameScene.syncFromGame();
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.ResetStats));
        alert.show();
    }

    public void loadInterstitial() {
        // The load is asynchronous and the ad is stored only once it arrives. Until then
        // showInterstitial finds null and calls this again.
        if (interstitialAd == null) {
            InterstitialAd.load(this, getResources().getString(R.string.ad_inte_id), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    super.onAdLoaded(ad);
                    interstitialAd = ad;
                }
            });
        }
    }

    private void showChannelInputDialog() {
        // Any room is left before the dialog opens.
        leaveRoom();

        final EditText input = new EditText(this);
        AlertDialog.Builder builder = newAlertDialogBuilder();
        builder.setTitle(getString(R.string.PleaseInputTheChannelNumber));
        builder.setMessage(getString(R.string.PleaseInputNumberBetween));
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = input.getText().toString();
                // Only a three-digit entry from 100 to 999 starts a private match. Example: 042
                // parses to 42 and is refused with the hint toast, as is any entry of another
                // length.
                if (text.length() == 3) {
                    int i = Integer.parseInt(text);
                    if (i > 99 && i < 1000) {
                        gameScene.searchTime = 0;
                        gameScene.syncFromGame();
                        startMatch(i);
                        return;
                    }
                }

                Toast.makeText(getApplicationContext(), getString(R.string.PleaseInputNumberBetween), Toast.LENGTH_LONG).show();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Asks for the soft keyboard once the dialog is on screen, so the number can be
                // typed at once.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        dialog.show();
    }

    /**
     * Writes gameState to private preferences under the key loadLocalState reads.
     */
    private void persistState() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        gameState.save(pref, "gamestate");
    }

    /**
     * Throttled save: it uploads only if more than 40 s have passed since the last upload.
     */
    public void saveNow() {
        saveGame(false);
    }

    /**
     * Always writes locally, then uploads only when signed in and either forced or more than 40 s
     * after the previous upload. Example: after an upload at 0 s, an unforced call at 30 s stores
     * locally only, and one at 41 s uploads.
     */
    public void saveGame(boolean force) {
        persistState();
        if (!isGamesReady()) return;
        long now = System.currentTimeMillis();
        if (!force && now - lastSaveTime <= 40000) return;
        lastSaveTime = now;
        uploadSave();
    }

    private void showInterstitial(boolean force) {
        // Never shown during a search. Unforced calls need 150 s since the last ad, while forced
        // ones skip that gap. With no ad loaded nothing shows and a load starts.
        if (gameScene != null && gameScene.searching) return;

        long now = System.currentTimeMillis();
        if (force || now - lastAdTime > 150000) {
            if (interstitialAd != null) {
                lastAdTime = now;
                if (GameAssets.backgroundMusic != null)
                    GameAssets.backgroundMusic.pause();

                interstitialAd.setImmersiveMode(true);
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        interstitialAd = null;
                        loadInterstitial();
                        // After the ad is dismissed a new one is loaded, and the music resumes
                        // only when adFree is not set.
                        if (GameAssets.backgroundMusic != null && !gameState.adFree)
                            GameAssets.backgroundMusic.play();
                    }
                });
                interstitialAd.show(this);
            } else loadInterstitial();
        }
    }

    /**
     * Writes savedData as the only field of Users/<playerId>, replacing the document. It is
     * skipped until stateLoaded is set, so a fresh local state cannot overwrite the cloud copy
     * before it has been read.
     */
    void uploadSave() {
        if (gameState == null) return;
        if (gameState.savedData == null) return;
        if (!stateLoaded) return;
        if (playerId == null) return;
        if (playerId.length() < 5) return;

        if (debugLog) Log.e("GameActivity", "saveToCloud");
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("savedgame", gameState.savedData);
            DocumentReference docRef = firestore.collection("Users").document(playerId);
            docRef.set(data);
        } catch (Exception e) {
        }
    }

    void checkMatchTimeout() {
        boolean inMatch = gameScene != null && gameScene.gamePhase == 2;

        // Quick matches, and anything not in play, are abandoned. A search that is not quick,
        // outside phases 2 and 4, is flagged to run again after leaving.
        if (isQuickMatch || !inMatch) {
            if (gameScene != null && gameScene.gamePhase != 2 && gameScene.gamePhase != 4 && gameScene.searching && !isQuickMatch) {
                retryMatch = true;
            }
            leaveRoom();
            setGameMode(0);
            return;
        }

        // In a match that is not quick, snapshots arriving more than 7 after the last message
        // count as the room being gone, within a retry allowance: fewer than 5 retries, or retries
        // times 5 below wins. Example: retries 5 with wins 30 gives 25 < 30 and a retry; with wins
        // 25 the match ends in mode 9.
        if (gameScene.lastSnapshotTime > gameScene.lastMessageTime + 7) {
            if (gameState.retries < 5 || gameState.retries * 5 < gameState.wins) {
                gameState.retries++;
                handleRoomGone();
                return;
            }
        }

        leaveRoom();
        setGameMode(9);
    }

    /**
     * A drop inside a match ends it with finishMatch(5). Outside phase 2 or 4 a non-quick search is
     * retried.
     */
    void handleRoomGone() {
        boolean retry = false;
        if (gameScene != null) {
            if (gameScene.gamePhase == 2)
                gameScene.finishMatch(5);
            else if (gameScene.gamePhase != 4 && gameScene.searching && !isQuickMatch)
                retry = true;
        }
        if (retry)
            retryMatch = true;
        leaveRoom();
    }

    /**
     * Back from the menu (phase 1) leaves any room and goes to phase 10, and phase 5 returns to
     * the menu. Phase 0 or 10 closes the activity, and other phases ignore back.
     */
    private void handleBack() {
        if (isFinishing()) return;
        if (gameScene == null) return;

        if (gameScene.gamePhase == 1) {
            leaveRoom();
            gameScene.setPhase(10);
        } else if (gameScene.gamePhase == 5)
            gameScene.setPhase(1);
        else if (gameScene.gamePhase == 0 || gameScene.gamePhase == 10)
            finish();
    }

    /**
     * This runs on the UI thread, first 1 s after onCreate and then every 100 ms until the
     * activity is finishing or destroyed. Each scene flag is cleared before it is acted on, so each request is
     * handled once.
     */
    public void gameLoop() {
        // Refreshed first, so every check below sees the current sign-in state.
        signedIn = isGamesReady();

        if (gameScene != null) {
            tick();

            // A search that is still waiting is abandoned when the games account is lost, or when
            // searchTime goes above 300.
            if (!signedIn) {
                if (gameScene.searching) leaveRoom();
            } else if (gameScene.searching && gameScene.searchTime > 300)
                leaveRoom();

            if (gameScene.interstitialRequested) {
                gameScene.interstitialRequested = false;
                showInterstitial(false);
            }

            if (gameScene.moreGamesRequested) {
                gameScene.moreGamesRequested = false;
                if (!gameScene.tvMode) try {
                    startActivity(Platform.prepareIntent(new Intent(Intent.ACTION_VIEW)));
                } catch (Exception e) {
                }
            }

            if (gameScene.tickFlag) gameScene.tickFlag = false;

            if (gameScene.achievementsRequested) {
                gameScene.achievementsRequested = false;
                showAchievements();
            }

            if (gameScene.leaderboardRequested) {
                gameScene.leaderboardRequested = false;
                showLeaderboard();
            }

            // Without sign-in, the request is parked in pendingServerState and sign-in starts;
            // loadCloudSave raises it again later. When signed in, it starts only once the state
            // is owned or loaded and the player name has been fetched; otherwise the request is
            // dropped.
            if (gameScene.matchRequested) {
                gameScene.matchRequested = false;
                if (!signedIn) {
                    pendingServerState = true;
                    startUserSignIn();
                } else {
                    if (playerId.equals(gameState.ownerId) || stateLoaded) {
                        if (!playerName.equalsIgnoreCase("Player")) {
                            gameScene.searchTime = 0;
                            gameScene.syncFromGame();
                            startQuickMatch();
                        }
                    }
                }
            }

            if (gameScene.sendCodeRequested) {
                // The code is read and cleared before it is sent as a byte.
                int moveNumber = gameScene.outgoingCode;
                gameScene.outgoingCode = 0;
                gameScene.sendCodeRequested = false;
                sendOpponentCode((byte) moveNumber);
            }

            if (gameScene.rematchRequested) {
                gameScene.rematchRequested = false;
                sendRematchRequest();
            }

            if (gameScene.gameInfoRequested) {
                gameScene.gameInfoRequested = false;
                sendGameInfo();
            }

            // A positive pendingScore is submitted once and zeroed; values of 0 or less mean
            // nothing is pending.
            long scoreToSubmit = gameScene.pendingScore;
            if (scoreToSubmit > 0) {
                gameScene.pendingScore = 0;
                submitScore(scoreToSubmit);
            }

            if (gameScene.cancelRequested) {
                gameScene.cancelRequested = false;
                leaveRoom();
            }

            if (gameScene.signOutRequested) {
                gameScene.signOutRequested = false;
                leaveRoom();
                signOut();
            }

            if (gameScene.signInRequested) {
                gameScene.signInRequested = false;
                startUserSignIn();
            }

            // Leaving also forces an interstitial past the 150 s gap before returning to the menu.
            if (gameScene.leaveRequested) {
                gameScene.leaveRequested = false;
                leaveRoom();
                showInterstitial(true);
                gameScene.setPhase(1);
            }

            // This check runs once, when the menu has shown for 0.3 s.
            if (gameScene.isVisible && gameScene.gamePhase == 1 && gameScene.phaseTime > 0.3f) {
                gameScene.isVisible = false;
                if (isUnofficialBuild())
                    finish();
                else if (!signedIn)
                    startUserSignIn();
            }

            if (gameScene.openStore) {
                gameScene.openStore = false;

                try {
                    final String appPackageName = getPackageName();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (Exception anfe) {
                }
            }

            // The private channel dialog opens only when signed in; otherwise sign-in starts.
            if (gameScene.channelRequested) {
                gameScene.channelRequested = false;
                if (signedIn)
                    showChannelInputDialog();
                else startUserSignIn();
            }

            if (gameScene.forceSaveRequested) {
                gameScene.forceSaveRequested = false;
                saveGame(true);
            }

            if (gameScene.saveRequested) {
                gameScene.saveRequested = false;
                saveNow();
            }

            if (gameScene.achievementCheckRequested) {
                gameScene.achievementCheckRequested = false;
                checkAchievements();
            }

            if (gameScene.exitRequested) {
                gameScene.exitRequested = false;
                finish();
            }

            if (gameScene.resetRequested) {
                gameScene.resetRequested = false;
                // The dialog is offered only below rating 10000; its OK button checks again with
                // its own limit.
                if (signedIn && gameState.currentRating() < 10000 && gameState.resetCount < 3 && stateLoaded)
                    showResetDialog();
            }

            if (gameScene.rateRequested) {
                gameScene.rateRequested = false;
                showRateDialog();
            }

            if (gameScene.orientationChanged) {
                gameScene.orientationChanged = false;
                // Same mapping as onCreate, but without the TV override.
                switch (gameState.orientationMode) {
                    case 1:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case 2:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    default:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        break;
                }
            }

            if (gameScene.gamePhase == 2 && gameScene.game != null) {
                // Silence check: more than 13 since the last message and more than 13 into the
                // phase, so a stale lastMessageTime from before the match cannot trigger it at the
                // start.
                if (gameScene.sceneTime - gameScene.lastMessageTime > 13 && gameScene.phaseTime > 13)
                    checkMatchTimeout();
            }

            // While the activity is paused in play, each pass takes 0.1 off the clocks. When
            // elapsedTime falls below 0 the match is forfeited: O 5 goes to the opponent, then
            // finishMatch(4) and mode 9. Otherwise the local time drops by 0.1, and crossing from
            // above 0 to 0 or below requests the final score once.
            if (paused && gameScene.gamePhase == 2 && gameScene.game != null) {
                final CardGame game = gameScene.game;
                game.elapsedTime -= 0.1f;
                if (game.elapsedTime < 0) {
                    sendOpponentCode((byte) 5);
                    gameScene.finishMatch(4);
                    setGameMode(9);
                } else if (game.stats != null && game.opponentStats != null) {
                    final float oldTime = game.stats.time;
                    game.stats.time -= 0.1f;
                    if (oldTime > 0 && game.stats.time <= 0)
                        gameScene.finalScoreRequested = true;
                }
            }

            if (gameScene.gamePhase == 2)
                sendProgress();
        }

        // The loop ends once the activity is finishing; onDestroy also removes any queued pass.
        if (isFinishing()) return;

        handler.postDelayed(gameLoopTask, 100);
    }

    void showRateDialog() {
        AlertDialog.Builder builder = newAlertDialogBuilder();
        builder.setTitle(getString(R.string.RateUs));
        builder.setMessage(getString(R.string.PleaseHelpUsToImprove));

        // Yes opens the store listing for this package; No only closes the dialog.
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    final String appPackageName = getPackageName();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (Exception anfe) {
                }
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.create().show();
    }

    /**
     * Ignored without a real player id, the games account or the scene, and while a room is held.
     * Otherwise it marks the scene as searching, keeps the screen on and notes the start time for
     * the analytics wait.
     */
    void startMatch(int channel) {
        if (playerId == null) return;
        if (playerId.length() < 5) return;
        if (!isGamesReady()) return;
        if (gameScene == null) return;

        if (currentRoom != null) return;
        if (debugLog) Log.e("GameActivity", "startQuickFirebaseGame");
        gameScene.searching = true;
        isQuickMatch = false;

        channelNumber = 0;
        if (debugLog) {
            channelNumber = 99;
        }

        setGameMode(1);
        matchStartTime = System.currentTimeMillis();
        keepScreenOn();

        // A channel from 100 to 999 makes a private search with isQuickMatch set; any other value
        // keeps the public channel set above.
        if (channel > 99 && channel < 1000) {
            isQuickMatch = true;
            gameScene.quickMatch = true;
            channelNumber = channel;
        }

        findRoom();
    }

    void startQuickMatch() {
        // Channel 0 gives a public search with isQuickMatch left false.
        startMatch(0);
    }
}
