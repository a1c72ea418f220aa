/*
 * Runs the scene as a phase machine over gamePhase: 0 shows the logo while assets load, 1 the
 * menu, 10 the exit dialog over it, 5 solo play, 2 a live match and 4 its result. Each update
 * advances the clocks, then layout rebuilds the list of hit targets for the current phase, so
 * touches and D-pad moves are tested against the latest layout of buttons and cards. Ids below
 * 1000 go to the board through touchBoard and finishMove; most buttons only raise request flags
 * for GameActivity. present maps a fixed 800x480 or 480x800 space onto the surface and stores the
 * scale and offsets that onTouch inverts. Match results and saved deals go into
 * GameActivity.gameState and CardGame.savedGames, which syncFromGame copies back into the
 * scoreboard.
 */
package com.obvora.drfreecell;

import android.content.res.Resources;
import android.view.MotionEvent;

import com.obvora.drfreecell.game.Card;

import java.util.ArrayList;
import java.util.List;

import engine.framework.core.gl.Graphics;
import engine.framework.core.gl.TextureRegion;
import gamelib.core.framework.Engine;

////////////////////////////////////////////////////////////////////////////

// The game's scene: the start, the menu, solo FreeCell and the online match. GameActivity reads
// and sets its flags from its 100 ms loop; the scene only raises them.

////////////////////////////////////////////////////////////////////////////

public class GameScreen extends Engine
{
	// Buttons; board targets use ids below 1000
	static final int SOLO = 1000, SAVED = 1001, MATCH = 1002, CHANNEL = 1003, AWARDS = 1004, RANKS = 1005,
		SIGN = 1006, RESET = 1007, RATE = 1008, STORE = 1009, MORE = 1010, SOUND = 1011, MUSIC = 1012,
		ORIENT = 1013, CANCEL = 1014, EXIT = 1015, MENU = 1016, RESTART = 1017, NEW = 1018, RESIGN = 1019,
		REMATCH = 1020, LEAVE = 1021;
	/**
	 * Board ids pack a place into one number: a free cell is 100 + i, a foundation 200 + i, and a
	 * tableau card 300 + col * 32 + row. For example, column 2, row 5 gives 369, and touchBoard
	 * gets back 69 / 32 = 2 and 69 % 32 = 5. Row 31 stands for an empty column's placeholder, so a
	 * real row has to stay below 31, and the largest id, 555, stays under the button range.
	 */
	static final int FREE_CELL = 100, FOUNDATION = 200, COLUMN = 300, EMPTY_ROW = 31;
	/**
	 * ARGB text colours: opaque white for main lines and a muted green for secondary ones.
	 */
	static final int TEXT = 0xFFFFFFFF, SUBTLE = 0xFFB0C4B0;

	final GameActivity activity;
	public final CardGame game = new CardGame();
	public Graphics surface;

	public boolean tvMode, compactLayout;
	boolean portrait;
	/**
	 * The virtual size all layout and drawing use; present recomputes scale and the offsets each
	 * frame, and onTouch uses their last values.
	 */
	float vw = 800, vh = 480, scale = 1, offX, offY;

	public String countryCode;
	/**
	 * Phases used here are 0, 1, 2, 4, 5 and 10; setPhase is the way to change it, so phaseTime
	 * and the focus reset along with it.
	 */
	public int gamePhase;
	public float phaseTime;
	public boolean isVisible;
	/**
	 * won ends solo input after a cleared board; resolved guards finishMatch against counting one
	 * match twice; centerDown pairs a centre release with its press.
	 */
	boolean menuShown, assetsLoaded, won, resolved, centerDown;
	/**
	 * outcome is -1, 0 or 1 from this player's side; ratingChange is the signed rating step
	 * drawResult shows.
	 */
	int outcome, ratingChange;

	// Clocks in seconds: the scene's, the last room message, the last confirmed room snapshot and
	// the search
	public float sceneTime, lastMessageTime, lastSnapshotTime, searchTime;

	// Online match
	public boolean searching, quickMatch;
	/**
	 * gameMode is only read here: 4 and above shows the opponent card on the menu, and 7, 8, 0 and
	 * 9 pick the line under the match result.
	 */
	public int gameMode, opponentSlot;
	public String matchDeal;
	/**
	 * finishMove copies moveCount and sets updatePending to 1 after each accepted match move;
	 * RESIGN puts 5 in outgoingCode before raising sendCodeRequested.
	 */
	public int moveCount, updatePending, outgoingCode;
	public long pendingScore;
	public String scoreTag = "";

	// Requests the activity handles and clears
	public boolean finalScoreRequested, sendCodeRequested, rematchRequested, gameInfoRequested, matchRequested,
		channelRequested, cancelRequested, leaveRequested, interstitialRequested, forceSaveRequested, saveRequested,
		achievementCheckRequested, achievementsRequested, leaderboardRequested, signInRequested, signOutRequested,
		resetRequested, rateRequested, openStore, moreGamesRequested, exitRequested, orientationChanged, tickFlag;

	/**
	 * A hit rectangle in virtual coordinates, tagged with a board id or a button id.
	 */
	static class Target
	{
		final int id;
		final float x, y, w, h;

		Target(int id, float x, float y, float w, float h)
		{
			this.id = id;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}

		boolean contains(float px, float py)
		{
			// The right and bottom edges are excluded, so a point on the edge shared by two
			// neighbouring targets hits only one of them.
			return px >= x && px < x + w && py >= y && py < y + h;
		}
	}

	/**
	 * Rebuilt from scratch by each layout. The order of insertion is the stacking order: onTouch
	 * scans from the end, so a card added later, lower in its column, wins over the one under it.
	 * focusId -1 means nothing has focus.
	 */
	List<Target> targets = new ArrayList<Target>();
	int focusId = -1;

	public GameScreen(GameActivity activity)
	{
		this.activity = activity;
	}

	// The activity calls this once it has set tvMode and countryCode
	public void initialize(Graphics graphics)
	{
		surface = graphics;
		// Fills the scoreboard right away, so the menu can show the record on its first frame.
		syncFromGame();
	}

	public void setPortrait(boolean portrait)
	{
		this.portrait = portrait;
		// Only the virtual size changes here; layout picks the portrait geometry on its next run
		// from the same flag.
		vw = portrait ? 480 : 800;
		vh = portrait ? 800 : 480;
	}

	public void setPhase(int phase)
	{
		gamePhase = phase;
		// The logo timing in update and the logo animation both count from this reset.
		phaseTime = 0;
		// The old phase's targets are gone, so a kept focus id could point at nothing or at an
		// unrelated button.
		focusId = -1;
	}

	/////////////////////////////////////////////////

	// State shared with GameActivity

	/////////////////////////////////////////////////

	/**
	 * Refreshes the player's record and the saved deals from GameActivity.gameState.
	 */
	public void syncFromGame()
	{
		GameState gs = GameActivity.gameState;
		ScoreBoard stats = game.stats;
		stats.playerName = GameActivity.playerName;
		stats.country = packCountry(countryCode);
		stats.totalWins = gs.wins;
		stats.totalLosses = gs.losses;
		stats.totalDraws = gs.draws;
		stats.streak = gs.winStreak;
		// updateText runs after the counts are copied, so the record text matches them.
		stats.updateText(activity.getResources());
		// savedGames is replaced by the list in gameState, so a deal added only to savedGames is
		// lost unless keepDeals has run first.
		CardGame.savedGames.clear();
		for (String deal : gs.savedDeals)
			CardGame.savedGames.put(deal, Boolean.TRUE);
	}

	/**
	 * Keeps an unfinished solo deal among the saved deals of gameState.
	 */
	public void persistScene()
	{
		// Only a random solo deal that is still unfinished is kept; an empty deal code is skipped.
		if (!game.customDeal && !game.checkWin())
		{
			String deal = game.getDealCode();
			if (!deal.isEmpty()) CardGame.savedGames.put(deal, Boolean.TRUE);
		}
		// Runs even when nothing was added, so gameState always ends up matching savedGames.
		keepDeals();
	}

	void keepDeals()
	{
		GameActivity.gameState.savedDeals.clear();
		GameActivity.gameState.savedDeals.addAll(CardGame.savedGames.keySet());
	}

	// A two-letter code as one number, "us" as 'u' * 256 + 's'; 0 when unknown
	static int packCountry(String code)
	{
		if (code == null || code.length() != 2) return 0;
		code = code.toLowerCase(java.util.Locale.US);
		return code.charAt(0) * 256 + code.charAt(1);
	}

	static String countryText(int country)
	{
		// The inverse of packCountry: 30067 / 256 = 117 gives 'u' and 30067 % 256 = 115 gives 's',
		// which becomes "US". A value of 0 gives an empty string.
		return country <= 0 ? "" : ("" + (char) (country / 256) + (char) (country % 256)).toUpperCase(java.util.Locale.US);
	}

	/////////////////////////////////////////////////

	// Online match

	/////////////////////////////////////////////////

	/**
	 * Starts the match on the deal in matchDeal; both players get the same one.
	 */
	public void setPlaying()
	{
		// Resets the per-match flags and counters, then moves to phase 2, where update runs the
		// match clock.
		game.newGame(true, true, false, matchDeal);
		searching = false;
		resolved = false;
		won = false;
		moveCount = 0;
		setPhase(2);
		// The silence since the last room message is measured from the start of the match, not
		// from any earlier message.
		lastMessageTime = sceneTime;
	}

	public void setOpponentMoves(byte code)
	{
		// The mask reads the byte as unsigned: (byte) -56 becomes 200, so counts up to 255 come
		// through.
		game.opponentStats.moves = code & 0xFF;
	}

	// The board is cleared or the clock ran out: the points go to the opponent and the scene waits
	void endMatch()
	{
		// Phase 4 with resolved still false shows the waiting panel and only a LEAVE button;
		// finishMatch still accepts phase 4 and settles it later.
		finalScoreRequested = true;
		setPhase(4);
	}

	/**
	 * Ends the match: 4 this player forfeits, 7 compares the final points, any other code (5: the
	 * room is gone or the opponent left) wins.
	 */
	public void finishMatch(int code)
	{
		// Only one result is counted per match, and only while the match is running or waiting for
		// its result.
		if (resolved || (gamePhase != 2 && gamePhase != 4)) return;
		resolved = true;
		// With code 7, 1200 points against 900 is a win (signum 1), and equal points are a draw.
		outcome = code == 7 ? Integer.signum(game.stats.points - game.opponentStats.points) : code == 4 ? -1 : 1;

		// Elo on the x10 scale: 4000 points of difference give 10:1 odds, K is 320
		GameState gs = GameActivity.gameState;
		// The opponent's rating is carried in opponentStats.wins. At equal ratings expected is
		// 0.5, so a win gives 320 * 0.5 = +160 and a draw gives 0. Against 14000 from 10000 the
		// exponent is 1, expected is 1 / 11 (about 0.091), and a win gives +291.
		double expected = 1 / (1 + Math.pow(10, (game.opponentStats.wins - gs.rating) / 4000.0));
		ratingChange = (int) Math.round(320 * ((outcome + 1) / 2.0 - expected));
		gs.rating += ratingChange;
		if (outcome > 0)
		{
			gs.wins++;
			gs.winStreak++;
		}
		else
		{
			if (outcome < 0) gs.losses++;
			else gs.draws++;
			gs.winStreak = 0;
		}
		// played counts every result; a win adds only to the gameState counts, which syncFromGame
		// then copies in.
		game.stats.played++;
		if (outcome < 0) game.stats.lost++;
		if (outcome == 0) game.stats.draws++;
		syncFromGame();

		// The new rating and the country become the pending leaderboard entry for the activity to
		// send.
		pendingScore = gs.rating;
		scoreTag = countryCode == null ? "" : countryCode;
		achievementCheckRequested = true;
		forceSaveRequested = true;
		gameInfoRequested = true;
		// Sound 5 is played for a win, and 4 for a loss or a draw.
		GameAssets.playSound(outcome > 0 ? 5 : 4);
		setPhase(4);
	}

	/////////////////////////////////////////////////

	// Frames

	/////////////////////////////////////////////////

	@Override
	public void update(float dt)
	{
		sceneTime += dt;
		phaseTime += dt;
		// searchTime is never reset here; whoever starts a search has to zero it.
		if (searching) searchTime += dt;

		if (gamePhase == 0)
		{
			// The logo shows first, then the assets load, then the menu
			if (!assetsLoaded && phaseTime > 0.5f)
			{
				GameAssets.loadAssets(activity);
				assetsLoaded = true;
			}
			if (assetsLoaded && phaseTime > 1.5f)
			{
				setPhase(1);
				// isVisible is raised only the first time the menu appears; later visits to phase
				// 1 through setPhase leave it alone.
				if (!menuShown) isVisible = true;
				menuShown = true;
			}
		}
		else if (gamePhase == 2)
		{
			game.updateTimer(dt, 2);
			// endMatch leaves phase 2, so this branch fires once per match.
			if (game.stats.time <= 0) endMatch();
		}
		else if (gamePhase == 5 && !won)
			game.updateTimer(dt, 1);

		// Runs every frame, so the targets follow moves, orientation and phase changes before the
		// next input.
		layout();
	}

	// Card geometry
	float cw, ch, step, x0, topY, tabY;
	// Side panel (landscape) or top panel (portrait)
	float px, py, pw, ph;

	void layout()
	{
		// In landscape, 8 columns span 12 + 7 * 78 + 70 = 628, and the side panel fills 648 to
		// 792. In portrait they span 6 + 7 * 59 + 54 = 473 of the 480, with the panel above the
		// board.
		cw = portrait ? 54 : 70;
		ch = portrait ? 76 : 99;
		step = portrait ? 59 : 78;
		x0 = portrait ? 6 : 12;
		topY = portrait ? 112 : 8;
		tabY = topY + ch + 10;
		px = portrait ? 6 : 648;
		py = portrait ? 4 : 8;
		pw = portrait ? 468 : 144;
		ph = portrait ? 104 : 464;

		targets.clear();
		switch (gamePhase)
		{
		case 1:
		case 10:
			layoutMenu();
			break;
		case 2:
			layoutBoard();
			flow(px, portrait ? py + 62 : py + ph - 50, pw, 40, RESIGN);
			break;
		case 4:
			// Rematch is offered only once the outcome is settled; while waiting, only leaving is
			// possible.
			if (resolved) flow(vw / 2 - 180, vh / 2 + 70, 360, 48, REMATCH, LEAVE);
			else flow(vw / 2 - 180, vh / 2 + 70, 360, 48, LEAVE);
			break;
		case 5:
			layoutBoard();
			flow(px, portrait ? py + 62 : py + ph - 150, pw, 40, MENU, RESTART, NEW);
			break;
		}
	}

	void layoutMenu()
	{
		if (gamePhase == 10)
		{
			// The exit dialog replaces the whole menu layout, so none of the menu buttons stay
			// active behind it.
			flow(vw / 2 - 200, vh / 2, 400, 50, EXIT, MENU);
			return;
		}
		// The cancel button sits inside the status box that drawMenu draws at the same statusX and
		// statusY.
		if (searching) flow(statusX() + 92, statusY() + 52, 200, 40, CANCEL);
		float y = flow(0, portrait ? 290 : 216, vw, 100, SOLO, SAVED, MATCH, CHANNEL);
		// The small buttons start at the y that the large row returned. TV mode leaves out MORE
		// and ORIENT.
		if (tvMode) flow(0, y, vw, 60, AWARDS, RANKS, SIGN, RESET, RATE, STORE, SOUND, MUSIC);
		else flow(0, y, vw, 60, AWARDS, RANKS, SIGN, RESET, RATE, STORE, MORE, SOUND, MUSIC, ORIENT);
	}

	float statusX()
	{
		return portrait ? 8 : vw - 392;
	}

	float statusY()
	{
		return portrait ? 200 : 96;
	}

	void layoutBoard()
	{
		for (int i = 0; i < 4; i++)
		{
			targets.add(new Target(FREE_CELL + i, x0 + i * step, topY, cw, ch));
			targets.add(new Target(FOUNDATION + i, x0 + (i + 4) * step, topY, cw, ch));
		}
		for (int col = 0; col < 8; col++)
		{
			int top = game.getTableauTop(col);
			// An empty column still needs a target so a card can be moved into it; EMPTY_ROW marks
			// it.
			if (top == 0) targets.add(new Target(COLUMN + col * 32 + EMPTY_ROW, x0 + col * step, tabY, cw, ch));
			for (int row = 0; row < top; row++)
				targets.add(new Target(COLUMN + col * 32 + row, x0 + col * step, rowY(col, row), cw, ch));
		}
	}

	float rowY(int col, int row)
	{
		int count = game.getTableauTop(col);
		// The spacing is the smaller of 28% of a card height and the room left, so the last card
		// ends above vh - 8. In landscape the room is 480 - 8 - 117 - 99 = 256: 13 cards get 256 /
		// 12 = 21.3 each, while 5 cards get the full 27.7.
		float overlap = count > 1 ? Math.min(ch * 0.28f, (vh - 8 - tabY - ch) / (count - 1)) : 0;
		return tabY + row * overlap;
	}

	// Lays the buttons out in centred rows within the width, and returns the y below them
	float flow(float x, float y, float width, float size, int... actions)
	{
		int start = 0;
		float rowWidth = 0;
		// The loop runs one past the end to flush the last row.
		for (int i = 0; i <= actions.length; i++)
		{
			float w = i < actions.length ? buttonWidth(actions[i], size) : 0;
			// The i > start test keeps a button wider than the space on a row of its own instead
			// of an empty row.
			if (i == actions.length || (i > start && rowWidth + w > width))
			{
				// rowWidth includes a trailing 8 px gap, and the + 8 cancels it. For example, two
				// 100 px buttons in 360 give rowWidth 216 and bx = x + 76, so the buttons cover 76
				// to 284 and leave 76 on each side.
				float bx = x + (width - rowWidth + 8) / 2;
				for (int j = start; j < i; j++)
				{
					float bw = buttonWidth(actions[j], size);
					targets.add(new Target(actions[j], bx, y, bw, size));
					bx += bw + 8;
				}
				if (i == actions.length) break;
				y += size + 8;
				start = i;
				rowWidth = 0;
			}
			rowWidth += w + 8;
		}
		return y + size + 8;
	}

	float buttonWidth(int action, float size)
	{
		TextureRegion r = buttonRegion(action);
		// The width follows the image's aspect ratio at the given height but never exceeds 2.4
		// heights: a 300x100 image at size 60 would be 180 wide and is capped at 144.
		return Math.min(r.width / r.height * size, size * 2.4f);
	}

	TextureRegion buttonRegion(int action)
	{
		switch (action)
		{
		case SOLO: return GameAssets.menuRegions[11];
		case SAVED: return GameAssets.menuRegions[12];
		case MATCH: return GameAssets.menuRegions[13];
		case CHANNEL: return GameAssets.menuRegions[4];
		case AWARDS: return GameAssets.menuRegions[0];
		case RANKS: return GameAssets.menuRegions[2];
		// SIGN, SOUND, MUSIC and ORIENT pick their image from the current state, so their width
		// can change between layouts.
		case SIGN: return GameAssets.menuRegions[GameActivity.signedIn ? 6 : 5];
		case RESET: return GameAssets.menuRegions[7];
		case RATE: return GameAssets.menuRegions[10];
		case STORE: return GameAssets.menuRegions[14];
		case MORE: return GameAssets.uiRegions[9];
		case SOUND: return GameAssets.toggleRegions[GameActivity.settings.soundMuted ? 1 : 0];
		case MUSIC: return GameAssets.toggleRegions[GameActivity.settings.musicMuted ? 1 : 0];
		case ORIENT: return GameAssets.uiRegions[25 + GameActivity.gameState.orientationMode];
		case CANCEL: return GameAssets.uiRegions[37];
		case EXIT: return GameAssets.uiRegions[45];
		case MENU: return GameAssets.uiRegions[1];
		case RESTART: return GameAssets.uiRegions[15];
		case NEW: return GameAssets.uiRegions[31];
		case RESIGN: return GameAssets.uiRegions[22];
		case REMATCH: return GameAssets.uiRegions[21];
		default: return GameAssets.uiRegions[3];
		}
	}

	/////////////////////////////////////////////////

	// Input: a touch, or the D-pad's focus, hits a target

	/////////////////////////////////////////////////

	@Override
	public void onTouch(int action, float x, float y)
	{
		if (action != MotionEvent.ACTION_UP) return;
		// Undoes present's transform; with scale 2 and offY 120, a touch at (400, 520) maps to
		// (200, 200).
		float tx = (x - offX) / scale, ty = (y - offY) / scale;
		// The last target added is drawn on top
		for (int i = targets.size() - 1; i >= 0; i--)
			if (targets.get(i).contains(tx, ty))
			{
				activate(targets.get(i).id);
				return;
			}
	}

	void activate(int id)
	{
		// Board taps skip the button click sound; touchBoard plays its own sounds.
		if (id < 1000)
		{
			touchBoard(id);
			return;
		}
		GameAssets.playSound(0);
		switch (id)
		{
		case SOLO: startSolo(false); break;
		case SAVED: startSolo(true); break;
		case MATCH: matchRequested = true; break;
		case CHANNEL: channelRequested = true; break;
		case AWARDS: achievementsRequested = true; break;
		case RANKS: leaderboardRequested = true; break;
		case SIGN:
			if (GameActivity.signedIn) signOutRequested = true;
			else signInRequested = true;
			break;
		case RESET: resetRequested = true; break;
		case RATE: rateRequested = true; break;
		case STORE: openStore = true; break;
		case MORE: moreGamesRequested = true; break;
		case SOUND: GameActivity.settings.soundMuted = !GameActivity.settings.soundMuted; break;
		case MUSIC:
			GameActivity.settings.musicMuted = !GameActivity.settings.musicMuted;
			// The music may not have loaded, for example before the assets are in; then only the
			// setting flips.
			if (GameAssets.backgroundMusic != null)
			{
				if (GameActivity.settings.musicMuted) GameAssets.backgroundMusic.pause();
				else GameAssets.backgroundMusic.play();
			}
			break;
		case ORIENT:
			// Cycles 0, 1, 2 and back to 0, which keeps the index in buttonRegion between 25 and
			// 27.
			GameActivity.gameState.orientationMode = (GameActivity.gameState.orientationMode + 1) % 3;
			orientationChanged = true;
			break;
		case CANCEL: cancelRequested = true; break;
		case EXIT: exitRequested = true; break;
		case MENU: setPhase(1); break;
		case RESTART:
			// The selections are cleared before the restart, so none of them points at a card the
			// restart moved.
			game.deselectTableau();
			game.deselectFreeCell();
			game.restartGame();
			break;
		case NEW:
			interstitialRequested = true;
			startSolo(false);
			break;
		case RESIGN:
			// The resign code is queued before finishMatch records this player's forfeit.
			outgoingCode = 5;
			sendCodeRequested = true;
			finishMatch(4);
			break;
		case REMATCH: rematchRequested = true; break;
		case LEAVE: leaveRequested = true; break;
		}
	}

	void startSolo(boolean loadSaved)
	{
		game.newGame(false, true, loadSaved, null);
		won = false;
		setPhase(5);
	}

	void touchBoard(int id)
	{
		// After a solo win the board ignores taps until a new deal resets won.
		if (won) return;
		if (id < FOUNDATION)
		{
			int cell = id - FREE_CELL;
			// Free cell taps: with a column selection this moves it into the cell, a second tap on
			// the selected cell sends that card to a foundation, and otherwise the tapped cell
			// becomes the selection if it holds a card.
			if (game.hasSelection) finishMove(game.moveToFreeCell(cell));
			else if (game.hasFreeCellSelection && game.selectedFreeCell == cell)
				finishMove(game.moveFreeCellToFoundation());
			else
			{
				game.deselectFreeCell();
				if (game.freeCells[cell] != null) game.selectFreeCell(cell);
			}
		}
		else if (id < COLUMN)
		{
			if (game.hasSelection) finishMove(game.moveSelectedToFoundation(id - FOUNDATION));
			else if (game.hasFreeCellSelection) finishMove(game.moveFreeCellToFoundation(id - FOUNDATION));
		}
		else
		{
			int col = (id - COLUMN) / 32, row = (id - COLUMN) % 32;
			// A free cell selection takes precedence over a column selection. Tapping the selected
			// card again auto-moves it, tapping another column moves the selected stack there, and
			// any other tap reselects.
			if (game.hasFreeCellSelection) finishMove(game.moveFreeCellToTableau(game.selectedFreeCell, col));
			else if (game.hasSelection && game.selectedCol == col && game.selectedRow == row)
				finishMove(game.autoMoveSelected());
			else if (game.hasSelection && game.selectedCol != col) finishMove(game.moveStackToColumn(col));
			else
			{
				game.deselectTableau();
				// The empty column placeholder clears the selection without selecting anything; a
				// refused selection plays the refusal sound.
				if (row != EMPTY_ROW && !game.selectTableau(col, row)) GameAssets.playSound(9);
			}
		}
	}

	// A refused move plays dontMove; either way the selection ends
	void finishMove(int result)
	{
		game.deselectTableau();
		game.deselectFreeCell();
		if (result < 0)
		{
			GameAssets.playSound(9);
			return;
		}
		if (gamePhase == 2)
		{
			moveCount = game.moveCount;
			updatePending = 1;
			// In a match each accepted move updates the count, the score shown to the opponent and
			// the pending flag, and a cleared board ends the match.
			game.stats.points = game.score;
			if (game.checkWin()) endMatch();
		}
		else if (game.checkWin())
		{
			won = true;
			// A won deal leaves the saved list, and gameState is updated in the same step.
			CardGame.savedGames.remove(game.dealCode);
			keepDeals();
			GameAssets.playSound(3);
			interstitialRequested = true;
			saveRequested = true;
		}
	}

	Target focused()
	{
		// Returns null when the focused id is not among the current targets, for example after a
		// phase or layout change.
		for (Target t : targets)
			if (t.id == focusId) return t;
		return null;
	}

	// Moves the focus to the nearest target in the direction, rows weighing less than columns
	void moveFocus(int dx, int dy)
	{
		Target from = focused(), best = null;
		float bestScore = Float.MAX_VALUE;
		for (Target t : targets)
		{
			// With no focus, the first target in layout order is chosen.
			if (from == null) { best = t; break; }
			float ox = t.x + t.w / 2 - from.x - from.w / 2, oy = t.y + t.h / 2 - from.y - from.h / 2;
			// along is the distance in the pressed direction and across the sideways distance.
			// Pressing right, a target 100 ahead and 30 off scores 160, which beats one 50 ahead
			// and 60 off at 170.
			float along = ox * dx + oy * dy, across = Math.abs(dx != 0 ? oy : ox);
			// Targets less than 1 unit ahead are skipped, so a zero direction picks nothing once
			// there is a focus.
			if (t == from || along < 1) continue;
			if (along + across * 2 < bestScore)
			{
				bestScore = along + across * 2;
				best = t;
			}
		}
		if (best != null) focusId = best.id;
	}

	public void onDpadUp() { moveFocus(0, -1); }

	public void onDpadDown() { moveFocus(0, 1); }

	public void onDpadLeft() { moveFocus(-1, 0); }

	public void onDpadRight() { moveFocus(1, 0); }

	public void onCenterDown()
	{
		centerDown = true;
	}

	public void onCenterUp()
	{
		// A release without a press seen by this scene is ignored.
		if (!centerDown) return;
		centerDown = false;
		if (focused() != null) activate(focusId);
		else moveFocus(0, 0);
	}

	// R1 sends the selected card to a foundation
	public void onRightShoulder()
	{
		if (game.hasSelection) finishMove(game.autoMoveSelected());
		else if (game.hasFreeCellSelection) finishMove(game.moveFreeCellToFoundation());
	}

	public void onLeftShoulder()
	{
		game.deselectTableau();
		game.deselectFreeCell();
	}

	/////////////////////////////////////////////////

	// Drawing

	/////////////////////////////////////////////////

	@Override
	public void present(float dt)
	{
		// Nothing can be drawn before initialize or while the surface has no size.
		if (surface == null || surface.getWidth() == 0) return;
		// The whole virtual space fits inside the surface: a 1600x1200 surface in landscape gives
		// scale 2, offX 0 and offY 120, with black bars above and below.
		scale = Math.min(surface.getWidth() / vw, surface.getHeight() / vh);
		offX = (surface.getWidth() - vw * scale) / 2;
		offY = (surface.getHeight() - vh * scale) / 2;
		surface.clear(0xFF000000);
		surface.setTransform(scale, offX, offY);

		if (gamePhase == 0)
		{
			// logoRegion stays null until loading fills it, so early frames of phase 0 are plain
			// black.
			if (GameAssets.logoRegion != null)
			{
				surface.drawRegion(GameAssets.logoRegion, vw / 2 - 143, vh / 2 - 120, 286, 170);
				// The cast applies before the modulo, so the frame index runs from 1 to 24 at 12
				// frames a second.
				surface.drawRegion(GameAssets.logoFrames[1 + (int) (phaseTime * 12) % 24], vw / 2 - 36, vh / 2 + 60, 72, 72);
			}
			return;
		}
		surface.drawRegion(GameAssets.backgroundRegions[0], 0, 0, vw, vh);
		Resources res = activity.getResources();

		if (gamePhase == 1 || gamePhase == 10)
			drawMenu(res);
		else
		{
			drawBoard();
			drawPanel(res);
			if (gamePhase == 4) drawResult(res);
		}
		if (gamePhase == 10)
		{
			surface.drawRegion(GameAssets.uiRegions[16], vw / 2 - 210, vh / 2 - 100, 420, 220);
			surface.drawText(res.getString(R.string.ExitTheGame), vw / 2, vh / 2 - 40, 26, TEXT, 0);
		}

		for (Target t : targets)
			if (t.id >= 1000) drawButton(t);
		Target f = focused();
		if (f != null) surface.drawRect(f.x - 3, f.y - 3, f.w + 6, f.h + 6, 0x6600E5FF);
	}

	void drawButton(Target t)
	{
		surface.drawRegion(buttonRegion(t.id), t.x, t.y, t.w, t.h);
		if (t.id == SOUND || t.id == MUSIC)
			surface.drawRegion(GameAssets.menuRegions[t.id == SOUND ? 8 : 9], t.x + t.w * 0.15f, t.y + t.h * 0.08f, t.w * 0.7f, t.h * 0.6f);
	}

	void drawMenu(Resources res)
	{
		surface.drawRegion(GameAssets.bannerRegion, vw / 2 - 171, 8, 343, 82);

		// The player's record
		ScoreBoard stats = game.stats;
		float x = 8, y = 96;
		surface.drawRegion(GameAssets.uiRegions[2], x, y, 384, 100);
		surface.drawRegion(GameAssets.avatarRegions[0], x + 8, y + 10, 80, 80);
		surface.drawText(stats.playerName + " " + countryText(stats.country), x + 98, y + 24, 20, TEXT, -1);
		surface.drawText(res.getString(R.string.Rating, GameActivity.gameState.currentRating()), x + 98, y + 48, 18, TEXT, -1);
		surface.drawText(stats.totalText, x + 98, y + 70, 16, SUBTLE, -1);
		surface.drawText(stats.streakText, x + 98, y + 90, 16, SUBTLE, -1);

		// The search, then the opponent once known
		if (!searching && gameMode < 4) return;
		x = statusX();
		y = statusY();
		surface.drawRegion(GameAssets.uiRegions[2], x, y, 384, 100);
		if (gameMode >= 4)
		{
			ScoreBoard other = game.opponentStats;
			surface.drawRegion(GameAssets.avatarRegions[1], x + 8, y + 10, 80, 80);
			surface.drawText(other.playerName + " " + countryText(other.country), x + 98, y + 24, 20, TEXT, -1);
			// As in finishMatch, the opponent's rating is read from its wins field.
			surface.drawText(res.getString(R.string.Rating, other.wins), x + 98, y + 48, 18, TEXT, -1);
			if (other.totalText != null) surface.drawText(other.totalText, x + 98, y + 70, 16, SUBTLE, -1);
		}
		else
			surface.drawText(res.getString(R.string.Searching, (int) searchTime), x + 192, y + 36, 18, TEXT, 0);
	}

	void drawBoard()
	{
		for (int i = 0; i < 4; i++)
		{
			float x = x0 + i * step;
			Card cell = game.freeCells[i];
			// An empty free cell is drawn as a faint white box; an empty foundation shows its slot
			// image.
			if (cell == null) surface.drawRect(x, topY, cw, ch, 0x40FFFFFF);
			else drawCard(cell, x, topY, game.hasFreeCellSelection && game.selectedFreeCell == i);

			x = x0 + (i + 4) * step;
			int top = game.getFoundationTop(i);
			if (top == 0) surface.drawRegion(GameAssets.slotRegions[i], x, topY, cw, ch);
			else drawCard(game.foundations[i][top - 1], x, topY, false);
		}
		for (int col = 0; col < 8; col++)
		{
			float x = x0 + col * step;
			int top = game.getTableauTop(col);
			if (top == 0) surface.drawRect(x, tabY, cw, ch, 0x30000000);
			for (int row = 0; row < top; row++)
				drawCard(game.tableau[col][row], x, rowY(col, row),
					game.hasSelection && game.selectedCol == col && row >= game.selectedRow);
		}
	}

	void drawCard(Card card, float x, float y, boolean selected)
	{
		surface.drawRegion(GameAssets.cardFrameRegion, x, y, cw, ch);
		float glyph = cw * 0.32f;
		// The number image is picked by colour and rank, and ranks 10 to 12 take face images 0 to
		// 2.
		surface.drawRegion(GameAssets.numberRegions[card.isRed() ? 1 : 0][card.rank], x + 2, y + 2, glyph, glyph);
		surface.drawRegion(GameAssets.suitRegions[card.suit], x + cw - glyph * 0.8f - 2, y + 3, glyph * 0.8f, glyph * 0.8f);
		if (card.rank >= 10)
			surface.drawRegion(GameAssets.faceCardRegions[card.rank - 10], x + cw * 0.12f, y + ch * 0.3f, cw * 0.76f, ch * 0.62f);
		else
			surface.drawRegion(GameAssets.cardRegions[card.suit], x + cw * 0.15f, y + ch * 0.35f, cw * 0.7f, ch * 0.55f);
		if (selected) surface.drawRegion(GameAssets.highlightRegion, x, y, cw, ch);
	}

	// Time, moves and score; in a match the opponent's progress too
	void drawPanel(Resources res)
	{
		ScoreBoard stats = game.stats;
		// Rounding up keeps the last partial second on screen: 125.3 s shows as 2:06, and 0.2 s as
		// 0:01.
		int seconds = (int) Math.ceil(stats.time);
		String[] lines = new String[gamePhase == 5 ? 3 : 6];
		lines[0] = res.getString(R.string.Time, seconds / 60, seconds % 60);
		lines[1] = res.getString(R.string.Moves, game.moveCountText);
		lines[2] = res.getString(R.string.Score, game.scoreText);
		if (gamePhase != 5)
		{
			ScoreBoard other = game.opponentStats;
			lines[3] = other.playerName;
			lines[4] = res.getString(R.string.Moves, Integer.toString(other.moves));
			// The opponent's score shows "-" until it is above zero.
			lines[5] = res.getString(R.string.Score, other.points > 0 ? Integer.toString(other.points) : "-");
		}
		for (int i = 0; i < lines.length; i++)
		{
			// Portrait uses two columns of three lines, 234 px apart. Landscape uses one column
			// with 12 px more space before the opponent's lines.
			float x = portrait ? px + 8 + (i / 3) * 234 : px + 4;
			float y = portrait ? py + 18 + (i % 3) * 18 : py + 20 + i * 24 + (i / 3) * 12;
			surface.drawText(lines[i], x, y, portrait ? 15 : 17, i < 3 ? TEXT : SUBTLE, -1);
		}
		if (won) surface.drawText(res.getString(R.string.YouWon), x0 + 4 * step, vh / 2, 40, 0xFFFFE066, 0);
	}

	void drawResult(Resources res)
	{
		float x = vw / 2 - 180, y = vh / 2 - 160;
		surface.drawRegion(GameAssets.uiRegions[40], x, y, 360, 320);
		if (!resolved)
		{
			surface.drawText(res.getString(R.string.WaitingForOpponent), vw / 2, y + 80, 20, TEXT, 0);
			return;
		}
		int title = outcome > 0 ? R.string.YouWin : outcome < 0 ? R.string.YouLose : R.string.Draw;
		surface.drawText(res.getString(title), vw / 2, y + 50, 34, 0xFFFFE066, 0);
		surface.drawText(res.getString(R.string.Points, game.stats.points, game.opponentStats.points), vw / 2, y + 96, 20, TEXT, 0);
		surface.drawText(res.getString(R.string.Rating, GameActivity.gameState.currentRating())
			+ (ratingChange >= 0 ? " (+" : " (") + ratingChange + ")", vw / 2, y + 128, 20, TEXT, 0);
		if (gameMode == 7) surface.drawText(res.getString(R.string.WaitingForOpponent), vw / 2, y + 170, 18, SUBTLE, 0);
		if (gameMode == 8) surface.drawText(res.getString(R.string.OpponentWantsRematch), vw / 2, y + 170, 18, SUBTLE, 0);
		if (gameMode == 0 || gameMode == 9) surface.drawText(res.getString(R.string.OpponentLeft), vw / 2, y + 170, 18, SUBTLE, 0);
	}
}
