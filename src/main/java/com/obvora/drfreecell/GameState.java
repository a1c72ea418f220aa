package com.obvora.drfreecell;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's state kept on the device and in the cloud: the online record and rating, the
 * orientation setting and the saved solo deals. savedData is its string form.
 */
public class GameState {
    static final int START_RATING = 10000;

    public String savedData;
    public String ownerId;
    public int rating = START_RATING;
    public int wins, losses, draws, winStreak;
    public int resetCount;
    public int retries;
    public boolean adFree;
    public int orientationMode;
    public final List<String> savedDeals = new ArrayList<>();

    public GameState() {
    }

    /**
     * Parses the string form that save writes; one that is not a JSON object throws.
     */
    public GameState(String saved) throws JSONException {
        load(saved);
    }

    /**
     * Reads the state saved under key; the defaults when there is none or it is malformed.
     */
    public GameState(SharedPreferences pref, String key) {
        try {
            String saved = pref.getString(key, null);
            if (saved != null) load(saved);
        } catch (JSONException e) {
            // The defaults stay: nothing is set before the whole string has parsed
        }
    }

    private void load(String saved) throws JSONException {
        JSONObject o = new JSONObject(saved);
        ownerId = o.optString("owner", null);
        rating = o.optInt("rating", START_RATING);
        wins = o.optInt("wins");
        losses = o.optInt("losses");
        draws = o.optInt("draws");
        winStreak = o.optInt("streak");
        resetCount = o.optInt("resets");
        retries = o.optInt("retries");
        orientationMode = o.optInt("orientation");
        JSONArray deals = o.optJSONArray("deals");
        for (int i = 0; deals != null && i < deals.length(); i++) savedDeals.add(deals.getString(i));
        savedData = saved;
    }

    public void save(SharedPreferences pref, String key) {
        try {
            savedData = new JSONObject().put("owner", ownerId).put("rating", rating).put("wins", wins)
                    .put("losses", losses).put("draws", draws).put("streak", winStreak)
                    .put("resets", resetCount).put("retries", retries)
                    .put("orientation", orientationMode).put("deals", new JSONArray(savedDeals)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        pref.edit().putString(key, savedData).apply();
    }

    public int currentRating() {
        return rating;
    }

    public int onlineMatches() {
        return wins + losses + draws;
    }

    /**
     * Puts the rating and the online record back to the start, and counts the reset.
     */
    public void resetGame() {
        rating = START_RATING;
        wins = losses = draws = winStreak = 0;
        resetCount++;
    }
}
