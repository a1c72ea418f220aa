package com.obvora.drfreecell;

import android.content.res.Resources;
import com.obvora.drfreecell.game.AnimParams;

////////////////////////////////////////////////////////////////////////////

// Scoreboard data class: stores player statistics, their texts and the animation parameters

////////////////////////////////////////////////////////////////////////////

public class ScoreBoard
{
	public String playerName = "Player";

	int streak; // positive: winning streak, negative: losing streak
	int played, lost;
	int wins, losses, draws; // current cycle stats
	int totalWins, totalLosses, totalDraws; // all-time stats

	// Texts
	int textSize = 24;
	String winsText, streakText, totalText;

	int bestScore;
	int bestMoves;
	int moves;
	String pointsText; // moves / 10
	int points;
	
	float time; // game clock

	int country; // two-letter country code packed by GameScreen.packCountry
	int levelSlot;

	AnimParams animParams = new AnimParams();

	public void updateText(Resources res)
	{
		// Update texts and text size
		int total = totalWins + totalLosses + totalDraws;
		// A losing streak is stored as a negative number and shown as a positive count.
		streakText = (streak < 0 ? -streak + " " + res.getString(R.string.LosingStreak) :
			streak + " " + res.getString(R.string.WinningStreak));

		// Round to the closest integer
		int winRate = wins + losses > 0 ? ((wins * 1000 / (wins + losses)) + 5) / 10: 0; 
		winsText = wins + losses + draws + res.getString(R.string.G) + " " + wins + res.getString(R.string.W) + " " + losses
				+ res.getString(R.string.L) + " " + draws + res.getString(R.string.D) + " (" + winRate + "%)";
		winRate = totalWins + totalLosses > 0 ? ((totalWins * 1000 / (totalWins + totalLosses)) + 5) / 10: 0; 
		totalText = totalWins + totalLosses + totalDraws + res.getString(R.string.G) + " " + totalWins + res.getString(R.string.W) + " " + totalLosses
				+ res.getString(R.string.L) + " " + totalDraws + res.getString(R.string.D) + " (" + winRate + "%)";
		// The text shrinks by one step at 100, 1,000 and 10,000 total games, down to 21.
		textSize = 24;
		if (total >= 100) textSize--;
		if (total >= 1000) textSize--;
		if (total >= 10000) textSize--;
	}

	public void reset()
	{
		moves = bestScore = points = 0;
		time = 0;
	}

	public void setMoves(int value)
	{
		// Besides moves, this also overwrites bestScore.
		moves = bestScore = value;
		// Example: a value of 57 shows as "5".
		pointsText = Integer.toString(value / 10);
	}
}
