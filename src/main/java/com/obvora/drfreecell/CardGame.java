package com.obvora.drfreecell;

import com.obvora.drfreecell.game.Card;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

////////////////////////////////////////////////////////////////////////////

// Card game management class

////////////////////////////////////////////////////////////////////////////

public class CardGame
{
    /**
     * Shared by every CardGame instance. Keys are deal strings in the comma-separated card-id form
     * that loadDeal parses.
     */
    public static Map<String, Object> savedGames = new HashMap<String, Object>();
	
    public final Card[] freeCells = new Card[4];
    /**
     * Four foundations of 13 ranks each. A foundation fills from index 0 upward, with no gaps.
     */
    public final Card[][] foundations = new Card[4][13];
    /**
     * Eight columns of up to 20 rows. Cards are packed from row 0 with no gaps, because the top of
     * a column is found as its first null row.
     */
    public final Card[][] tableau = new Card[8][20];
    
    // selected cards
    public boolean hasSelection;	// true if a stack of cards is selected
    public int selectedCol;
    public int selectedRow;
    public boolean hasFreeCellSelection;	// true if a freecell card is selected
    public int selectedFreeCell;

    public String dealCode;
    
	public boolean silent; // true suppresses score, sounds and move recording
	public boolean recording;
	public boolean customDeal; // true if last hand was custom
	public float elapsedTime;
    
	// Cached top indices of the foundations and tableau columns
	public final int foundationTops[] = new int[4];
	/**
	 * Each entry is the card count of its column, which is the index of the first empty row, or 20
	 * when full. getTableauTop reads this cache, so updateTableauTops must run after every tableau
	 * change.
	 */
	public final int tableauTops[] = new int[8];

	public int score;
	public int moveCount;
	public String moveCountText;
	public String scoreText;
	
	// Player statistics
	public ScoreBoard stats;
	public ScoreBoard opponentStats;

	public MoveLog moveLog;

    /////////////////////////////////////////////////

    // Game part variables

    /////////////////////////////////////////////////

    public ArrayList<Card> allCards;
    public ArrayList<Card> deck;
    public Random random;
    
    /**
     * Allocates nothing: stats, moveLog, allCards, deck and random stay null here. With silent
     * true, the move methods skip the recording and sound calls.
     */
    public CardGame(boolean silent)
    {
    	this.silent = silent;
    	recording = false;
    }

    public CardGame()
    {
    	stats = new ScoreBoard();
    	opponentStats = new ScoreBoard();
    	moveLog = new MoveLog();
    	allCards = new ArrayList<Card>(52);
    	deck = new ArrayList<Card>(52);
    	random = new Random();
    	recording = true;
    	
        // A card's id is suit * 13 + rank, and it equals its index in allCards. For example, suit
        // 2 rank 4 has id 30. loadDeal relies on this to look cards up by id.
        for (int i = 0; i < 13; i++)
            allCards.add(new Card((byte) 0, (short) i, (short) i));
        for (int i = 0; i < 13; i++)
            allCards.add(new Card((byte) 1, (short) i, (short) (i+13)));
        for (int i = 0; i < 13; i++)
            allCards.add(new Card((byte) 2, (short) i, (short) (i+26)));
        for (int i = 0; i < 13; i++)
            allCards.add(new Card((byte) 3, (short) i, (short) (i+39)));
    }
    
    // Returns the number of empty free cells or tableau columns
    
    private int countEmptyFreeCells()
    {
    	int count = 0;
        for (int cell = 0; cell < 4; cell++)
        	if (freeCells[cell] == null) count++;
        return count;
    }
    
    private int countEmptyColumns()
    {
    	int count = 0;
        for (int col = 0; col < 8; col++)
        	if (tableau[col][0] == null) count++;
        return count;
    }
    
    private void clearBoard()
    {
    	int size = allCards.size();
    	for (int i = 0; i < size; i++)
    		allCards.get(i).faceUp = false;
    	
        for (int col = 0; col < 8; col++)
        {
        	for (int row = 0; row < 20; row++)
        		tableau[col][row] = null;
        }
        
        for (int suit = 0; suit < 4; suit++)
        {
        	freeCells[suit] = null;
        	for (int row = 0; row < 13; row++)
        		foundations[suit][row] = null;
        }
    }

    // Returns the position (foundation * 100 + row) of the placed card, -1 if not moved
    public int moveSelectedToFoundation(int suit)
    {
    	return moveSelectedToFoundation(suit, true);
    }

    /**
     * A suit of -1 accepts any foundation. Only a face-up top card of its column may go up, except
     * that an ace's row is not checked.
     */
    public int moveSelectedToFoundation(int suit, boolean record)
    {
        if (!hasSelection) return -1;
        
        Card card = tableau[selectedCol][selectedRow];
        if (card == null) return -1;

        // If the selected card is an ace
        if (card.rank == 0)
        {
        	// Find any free foundation, given the autoplace suit is available
            for (int fi = 0; fi < 4; fi++)
            {
            	// -1 means any foundation will do, so the first empty one takes the ace.
            	if (suit != -1 && suit != fi) continue;

                if (foundations[fi][0] == null) // found a free foundation
                {
                	// add the card in the foundation
                    foundations[fi][0] = card;
                    // remove the selection
                    tableau[selectedCol][selectedRow] = null;
                    // update tops
                    updateFoundationTops();
                    updateTableauTops();

                    // score and sound
                    if (!silent)
                    {
                        addScore(10);
                        
                        if (record)
                        {
                        	// record
                        	GameAssets.playSound(10);
                        	// Log codes are 0..3 for foundations, column + 8 (8..15) for tableau
                        	// columns and cell + 20 (20..23) for free cells, so sources and
                        	// destinations never collide.
                        	moveLog.record(selectedCol + 8, fi, selectedRow, 0);
                        	incrementMoves();
                        }
                    }
                    
                    return fi * 100;
                }
            }
            
            return -1;
        }
        
        // If the selected card is not an ace
        int nextRow = selectedRow + 1;
        
        // The selected card is in the last row
        if (nextRow >= 20) return -1;
        
        // The selected card is not the top card of its column
        if (tableau[selectedCol][nextRow] != null) return -1;

        for (int fi = 0; fi < 4; fi++)
        {
        	if (suit != -1 && suit != fi) continue;

            // Get the top card of this foundation
            int foundationTop = getFoundationTop(fi);
            // rank is the index of the foundation's current top card. Below 0 means empty, which
            // only an ace can fill, and 12 means the foundation is complete.
            int rank = foundationTop - 1;
            if (rank < 0 || rank >= 12) continue;
            
            Card topCard = foundations[fi][rank];
            
            // There are no cards in this foundation. Skip.
            if (topCard == null) continue;

            // If selected card can be put on this foundation
            if (card.suit == topCard.suit && card.rank == topCard.rank + 1)
            {
                // Put it on the foundation
                rank++;
                if (rank < 13)
                	foundations[fi][rank] = card;
                else
                	continue;
                
                // Remove the selection
                tableau[selectedCol][selectedRow] = null;
                // Update tops
                updateFoundationTops();
                updateTableauTops();

                // Score and sound
                if (!silent)
                {
                    // This increment is replaced whenever incrementMoves runs, because
                    // setMoveCount recomputes the score from scratch.
                    addScore(10);

                    if (record)
                    {
                    	// Record
                    	GameAssets.playSound(10);
                    	moveLog.record(selectedCol + 8, fi, selectedRow, rank);
                    	incrementMoves();
                    }
                }
                
                return (fi * 100) + rank;
            }

        }
        
        return -1;
    }

    // Returns the position (column * 100 + top) of the new column, -1 if not moved
    public int moveStackToColumn(int column)
    {
    	return moveStackToColumn(column, true);
    }
    
    public int moveStackToColumn(int column, boolean record)
    {
        // The whole run from selectedRow to the column top moves together. isValidSequence already
        // checked that it is ordered.
        if (!hasSelection) return -1;

        // Check that the selected stack fits the FreeCell move limit
        int moveLimit = computeMoveLimit(countEmptyFreeCells(), countEmptyColumns());
        // Example: with 2 empty free cells and 1 empty column, the limit is (2 + 1) * 2 = 6 cards.
        int selectedStackHeight = getTableauTop(selectedCol) - selectedRow;
        if (selectedStackHeight > moveLimit) return -1;

        // Exit if card is null
        Card card = tableau[selectedCol][selectedRow];
        if (card == null) return -1;

        // Get the current top of the destination column        
        int topRow = getTableauTop(column) - 1;
        // An empty destination gives -1, which is clamped to row 0, so topCard is null there.
        if (topRow < 0) topRow = 0;
        if (topRow >= 20) topRow = 19;

        Card topCard = tableau[column][topRow];
        if (topCard == null)
        {
            // An empty destination column does not count as a free column for the move limit
            int emptyColumnMoveLimit = computeMoveLimit(countEmptyFreeCells(), countEmptyColumns()-1);
            if (selectedStackHeight > emptyColumnMoveLimit) return -1;
        }

        // If the selected card can not be placed on the top card of the destination column, exit
        boolean moved = false;
        // canStackOn is called on the receiving card, with the moving card as its argument.
        if (topCard != null && !topCard.canStackOn(card)) return -1;

        int p = 0;
        int position = -1;

        // If there is no top card on the destination tableau, start with index 0,
        // else start with the next position
        int destPosition = topCard == null ? 0 : topRow + 1;

        // Continue to move the cards as long as the source tableau row has cards,
        // and there are places on destination tableau
        for (int i = destPosition; i < 20; i++)
        {
            // Cards are copied in order from selectedRow upward. The copy stops at the first null
            // source row, so the moved run stays contiguous.
            if (tableau[column][i] != null) continue;
            int row = p+selectedRow;
            
            if (row >= 20) break;
            if (tableau[selectedCol][row] == null) break;

            // move next card to destination tableau
            tableau[column][i] = tableau[selectedCol][row];
            tableau[selectedCol][row] = null;
            moved = true;
            
            // position of the first card moved
            if (position == -1) position = i;
            
            p++;
        }

        if (moved)
        {
            updateTableauTops();
            if (!silent && record)
            {
            	GameAssets.playSound(10); 
            	// The destination row is the first row filled: 0 for an empty column, otherwise
            	// the row above the old top.
            	moveLog.record(selectedCol + 8, column + 8, selectedRow, topCard == null ? 0 : topRow + 1);
            	incrementMoves();
            }
            return column * 100 + position;
            
        }

        return -1;
    }

    // Moves the selected tableau card into the first empty free cell
    public int moveToFreeCell()
    {
    	return moveToFreeCell(-1, true);
    }
    
    public int moveToFreeCell(int freeCellIndex)
    {
    	return moveToFreeCell(freeCellIndex, true);
    }
    
    public int moveToFreeCell(int freeCellIndex, boolean record)
    {
        if (!hasSelection) return -1;

        // Exit if the selected card is not on the top of the stack
        if (selectedRow != getTableauTop(selectedCol) - 1) return -1;

        Card card = tableau[selectedCol][selectedRow];
        
        // Use the requested free cell, or the first empty one when freeCellIndex is -1
        for (int cell = 0; cell < 4; cell++)
        {
            if (freeCellIndex != -1 && freeCellIndex != cell) continue;

            if (freeCells[cell] == null)
            {
                freeCells[cell] = card;
                tableau[selectedCol][selectedRow] = null;
                updateTableauTops();
                
                if (!silent && record)
                {
                	incrementMoves();
                	moveLog.record(selectedCol + 8, cell + 20, selectedRow, 0);
                	GameAssets.playSound(10); 
                }
                
                // Example: free cell 2 returns 2200.
                return (cell + 20) * 100;
            }
        }
        
        return -1;
    }

    int moveFreeCellToFoundation()
    {
    	return moveFreeCellToFoundation(-1, true);
    }

    int moveFreeCellToFoundation(int suit)
    {
    	return moveFreeCellToFoundation(suit, true);
    }

    int moveFreeCellToFoundation(int suit, boolean record)
    {
        // Exit if there is no selection
        if (!hasFreeCellSelection) return -1;
        
        Card card = freeCells[selectedFreeCell];
        if (card == null) return -1;

        if (card.rank == 0)
        {
            // Try to move on the first available foundation, given the suit was accepted
            for (int fi = 0; fi < 4; fi++)
            {
            	if (suit != -1 && suit != fi) continue;
            	
                if (foundations[fi][0] == null)
                {
                	// First rank
                    foundations[fi][0] = card;
                    freeCells[selectedFreeCell] = null;
                    updateFoundationTops();

                    if (!silent)
                    {
                        addScore(10);

                        if (record)
                        {
                        	incrementMoves();
                        	// Free cells have no rows, so the source row is logged as 0.
                        	moveLog.record(selectedFreeCell+20, fi, 0, 0);
                        	GameAssets.playSound(10);
                        }
                    }
                    return fi * 100;
                }
            }
            return -1;
        }
        
        // Try to send the free cell card to a suitable foundation, given  suit was accepted.
        for (int fi = 0; fi < 4; fi++)
        {
        	if (suit != -1 && suit != fi) continue;
        	
            // Get the top card of this foundation
            int foundationTop = getFoundationTop(fi);
            int rank = foundationTop - 1;
            if (rank < 0 || rank >= 12) continue;
            
            Card topCard = foundations[fi][rank];
            if (topCard == null) continue; // No cards in this foundation

            // If selected card can be put on this foundation
            if (card.suit == topCard.suit && card.rank == topCard.rank + 1)
            {
                // Put on foundation
                rank++;
                if (rank < 13) foundations[fi][rank] = card; else continue;
                // Remove the selection
                freeCells[selectedFreeCell] = null;
                // Update tops
                updateFoundationTops();

                // Score and sound
                if (!silent)
                {
                    addScore(10);
                    
                    if (record)
                    {
                    	incrementMoves();
                    	moveLog.record(selectedFreeCell + 20, fi, 0, rank);
                    	GameAssets.playSound(10);
                    }
                }
                return (fi * 100) + rank;
            }
        }
        
        return -1;
    }

    // Returns the position (column * 100 + row) of the placed card, -1 if not moved
    public int moveFreeCellToTableau(int freeCell)
    {
    	return moveFreeCellToTableau(freeCell, -1, true);
    }
    
    public int moveFreeCellToTableau(int freeCell, int tableauIndex)
    {
    	return moveFreeCellToTableau(freeCell, tableauIndex, true);
    }

    /**
     * Columns with cards are tried before any empty column. With tableauIndex -1, the first column
     * that accepts the card wins.
     */
    public int moveFreeCellToTableau(int freeCell, int tableauIndex, boolean record)
    {
        // Exit if there is no selection
        if (!hasFreeCellSelection) return -1;

        // Try to put the card on the tableau
        for (int col = 0; col < 8; col++)
        {
		    if (tableauIndex != -1 && tableauIndex != col) continue;
		    
            int topRow = getTableauTop(col) - 1;
            // An empty column gives -1 and is handled by the second loop.
            if (topRow < 0 || topRow >= 20) continue;
            
            // Skip columns whose top card is an ace
            if (tableau[col][topRow].rank != 0)
            {
                // If the free cell card can be placed on the column
                if (tableau[col][topRow].canStackOn(freeCells[freeCell]))
                {
                	topRow++;
                	if (topRow >= 20) continue;
                	
                	// Put the free cell card on the column, above its top card
                	tableau[col][topRow] = freeCells[freeCell];
                    // Empty the free cell
                    freeCells[freeCell] = null;
                    // Update tops
                    updateTableauTops();

                    if (!silent && record)
                    {
                    	incrementMoves();
                    	moveLog.record(freeCell + 20, col + 8, 0, topRow);
                    	GameAssets.playSound(10);
                    }
                    
                    return (col * 100) + topRow;
                }
            }
        }
        
        // Try to put on an empty column
        for (int col = 0; col < 8; col++)
        {
        	if (tableauIndex != -1 && tableauIndex != col) continue;
        	
            if (tableau[col][0] == null)
            {
            	tableau[col][0] = freeCells[freeCell];
                freeCells[freeCell] = null;
                updateTableauTops();

                if (!silent && record)
                {
                	incrementMoves();
                	moveLog.record(freeCell + 20, col + 8, 0, 0);
                	GameAssets.playSound(10);
                }
                
                return col*100;
            }
        }
        
        return -1;
    }

    /**
     * Each entry is the card count of its foundation, or 13 when full. getFoundationTop reads this
     * cache.
     */
    public void updateFoundationTops()
    {
		for (int suit = 0; suit < 4; suit++)
		{
			if (foundations[suit][12] != null)
			{
				foundationTops[suit] = 13;
				continue;
			}
			
			for (int i = 0; i < 13; i++)
				if (foundations[suit][i] == null)
				{
					foundationTops[suit] = i;
					break;
				}
		}
    }

    public void updateTableauTops()
    {
		for (int col = 0; col < 8; col++)
		{
			if (tableau[col][19] != null)
			{
				tableauTops[col] = 20;
				continue;
			}
			
			for (int row = 0; row < 20; row++)
			{
				if (tableau[col][row] == null)
				{
					tableauTops[col] = row;
					break;
				}
			}
		}
    }

    // Score depends on cards placed on foundations and the number of moves
    void updateScore()
    {
        int placedCards = 0;
        
        for (int fi = 0; fi < 4; fi++)
            for (int rank = 0; rank < 13; rank++)
            	if (foundations[fi][rank] != null) placedCards++;
        
        // Example: 12 foundation cards after 30 moves give 120 + 500 - 30 = 590. setScore clamps
        // negatives to 0.
        setScore(placedCards * 10 + 500 - moveCount);
    }

    public void incrementMoves()
    {
    	setMoveCount(moveCount + 1);
    }

    void addScore(int value)
    {
        setScore(score + value);
    }

    public void deselectTableau()
    {
        // Exit if there is no selection
        if (!hasSelection) return;

        hasSelection = false;
        selectedCol = -1;
        selectedRow = -1;
    }

    public void deselectFreeCell()
    {
        // Exit if there is no selection
        if (!hasFreeCellSelection) return;

        hasFreeCellSelection = false;
        selectedFreeCell = -1;
    }

    // Decrement time in mode 2, increment it in mode 1
    public void updateTimer(float dt, int gameMode)
    {
    	// Mode 2 counts both clocks down and stops them at 0. Mode 1 counts only stats.time up,
    	// capped at 3599. Any other mode leaves the clocks alone.
    	if (gameMode == 2)
    	{
    		float prevCustomTime = stats.time;
    		stats.time -= dt;
    		opponentStats.time -= dt;

    		if (stats.time < 0) stats.time = 0;
    		if (opponentStats.time < 0) opponentStats.time = 0;

    		// Tick sounds for the last seconds
    		if (!GameActivity.settings.soundMuted)
    		{
    			// One tick plays as the clock crosses each of 6 down to 1, the last three louder.
    			// The comparisons are strict, so a clock landing exactly on a whole number skips
    			// that tick.
    			if (prevCustomTime > 6 && stats.time < 6)
    				GameAssets.playSoundAtVolume(2, 0.5f);
    			
    			if (prevCustomTime > 5 && stats.time < 5)
    				GameAssets.playSoundAtVolume(2, 0.5f);
    			
    			if (prevCustomTime > 4 && stats.time < 4)
    				GameAssets.playSoundAtVolume(2, 0.5f);
    			
    			if (prevCustomTime > 3 && stats.time < 3)
    				GameAssets.playSoundAtVolume(2, 1.0f);
    			
    			if (prevCustomTime > 2 && stats.time < 2)
    				GameAssets.playSoundAtVolume(2, 1.0f);
    			
    			if (prevCustomTime > 1 && stats.time < 1)
    				GameAssets.playSoundAtVolume(2, 1.0f);
    		}
    	}
    	else
        if (gameMode == 1)
    	{
    		stats.time += dt;

    		if (stats.time > 3599)
    			stats.time = 3599;
        }
    }

    public int getFoundationTop(int suit)
    {
        return foundationTops[suit];
    }

    public int getTableauTop(int column)
    {
        return tableauTops[column];
    }

    public int getPoints()
    {
        return stats.points;
    }

    public int computeMoveLimit(int emptyFreeCells, int emptyColumns)
    {
        if (emptyFreeCells < 0)
        	emptyFreeCells = 0;

        if (emptyColumns < 0)
        	emptyColumns = 0;

        // Example: 3 empty cells and 2 empty columns allow (3 + 1) * 4 = 16 cards.
        return (emptyFreeCells + 1) * ((int)Math.pow(2, emptyColumns));
    }

    public String shuffleDeck()
    {
        deck.clear();
        int size = allCards.size();

        for (int i = 0; i < size; i++)
            deck.add(allCards.get(i));

       	Collections.shuffle(deck, random);

        StringBuilder s = new StringBuilder();

        for (int i = 0; i < size; i++)
        {
        	s.append(deck.get(i).id);
            if (i < size - 1) s.append(","); 
        }
        
        return s.toString();
    }

    /**
     * With a custom deal this returns "" and leaves dealCode as it was. A deck that does not hold
     * 52 cards yields "".
     */
    String getDealCode()
    {
    	// Do not overwrite custom deal
    	if (customDeal) return "";
    	
    	int size = deck.size();
    	dealCode = "";
    	if (size != 52) return dealCode;

        for (int i = 0; i < size-1; i++)
        {
            Card card = deck.get(i);
            dealCode += card.id + ",";				
        }

        Card card = deck.get(size-1);
        dealCode += card.id;

        return dealCode;
    }

    /**
     * An out-of-range index is replaced by a random key. An empty map makes nextInt(0) throw, so
     * callers must check the size first.
     */
    public String getSavedGameKey(int i)
    {
    	// Get key set
    	Object[] keys = savedGames.keySet().toArray();

        if (i >= keys.length)
            i = GameActivity.random.nextInt(keys.length);
        
        return keys[i].toString();
    }

    public void newGame(boolean custom, boolean shouldDeal, boolean loadSaved, String deal)
    {
    	customDeal = custom;
    	
    	stats.reset();
    	opponentStats.reset();

    	elapsedTime = 60;

    	// The score is set to 500 only after setMoveCount, because setMoveCount recomputes it from
    	// whatever cards the foundations still hold.
    	setMoveCount(0);
    	setScore(500);
    	
    	deselectTableau();
        deselectFreeCell();
        
        moveLog.clear();

        // The board must be emptied before any deal, because dealCards only writes the dealt rows.
        clearBoard();

        // Custom games count down from 300, other games count up from 0
        if (custom)
        {
        	stats.time = 300;
        	opponentStats.time = 300;
        }
        else
        	stats.time = 0;

        if (custom)
        {
        	loadDeal(deal);
        	return;
        }

        if (!shouldDeal) return;

        if (loadSaved)
        {
            if (savedGames.size() <= 0)
            {
                dealCards(true);
                return;
            }
            loadDeal(getSavedGameKey(GameActivity.random.nextInt(savedGames.size())));
        }
        else
            dealCards(true);
    }

    /**
     * The deal needs at least 52 comma-separated integer ids in 0..51. Anything else throws. A
     * repeated id puts the same Card object in two places.
     */
    public void loadDeal(String deal)
    {
        String[] cards = deal.split(",");
        deck.clear();

        for (int i = 0; i < 52; i++)
            deck.add(allCards.get(Integer.parseInt((cards[i]))));

        dealCards(false);
    }


    /**
     * Columns 0-3 get 7 cards (deck 0..27) and columns 4-7 get 6 (deck 28..51). Example: column 5,
     * row 2 comes from deck 1 * 6 + 28 + 2 = 36. Earlier cards are not cleared here.
     */
    public void dealCards(boolean shuffle)
    {
        if (shuffle)
        {
            deck.clear();
            
            int size = allCards.size();
            for (int i = 0; i < size; i++)
                deck.add(allCards.get(i));
            
            Collections.shuffle(deck, random);
        }

        for (int col = 0; col < 4; col++)
            for (int row = 0; row < 7; row++)
            {
                tableau[col][row] = deck.get(col * 7 + row);
                tableau[col][row].faceUp = true;
            }

        for (int col = 0; col < 4; col++)
            for (int row = 0; row < 6; row++)
            {
                tableau[col+4][row] = deck.get(col * 6 + 28 + row);
                tableau[col+4][row].faceUp = true;
            }

        updateFoundationTops();
        updateTableauTops();
    }

    boolean checkWin()
    {
        for (int fi = 0; fi < 4; fi++)
        {
            if (foundations[fi] == null) return false;
            // A foundation is complete only when its 13th slot is filled.
            if (foundations[fi][12] == null) return false;
        }

        // Refresh the deal code of the finished game
        getDealCode();
        
        return true;
    }

    // Checks if a sequence starting at startCol and startRow can be moved to another tableau
	public boolean isValidSequence(int startCol, int startRow)
	{
        Card topCard = tableau[startCol][startRow];

        // Exit if there is no card
        if (topCard == null) return false;

        // Exit if the card is face down - it can not be selected
        if (!topCard.faceUp) return false;
        
        // Every adjacent pair down to the column top must stack. A lone top card always qualifies.
        for (int row = startRow+1; row < 20; row++)
        {
        	Card thisCard = tableau[startCol][row];
        	
        	if (thisCard == null) break;
        	
            // If trying to select a stack with invalid subsequent cards, return without selecting
        	if (!topCard.canStackOn(thisCard)) return false;

        	topCard = thisCard;
        }
        	
        return true;
	}
	
    // Restart the current deal
    public void restartGame()
    {
    	// The large negative value drives the score down to 0 through the clamp in setScore.
    	addScore(-1000000);
    	clearBoard();
    	dealCards(false);
    }

	void setMoveCount(int value)
	{
		moveCount = value;
		moveCountText = Integer.toString(value);
		updateScore(); // update score based on number of moves
	}

	void setScore(int value)
	{
		score = value;
		if (score < 0)
			score = 0;
		scoreText = Integer.toString(score);
	}

	public boolean selectTableau(int col, int row)
	{
		if (hasSelection) return false;
		// A new selection is refused while one exists, so callers must deselect first.
		if (!isValidSequence(col, row)) return false;
        
		hasSelection = true;
		selectedCol = col;
        selectedRow = row;

        return true;
	}
	
	public void selectFreeCell(int freeCell)
	{
		if (hasFreeCellSelection) return;
    	
		hasFreeCellSelection = true;
		selectedFreeCell = freeCell;
	}

	public int autoMoveSelected()
	{
		return moveSelectedToFoundation(-1, true);
	}
}
