/*
 * Stores a game's moves as packed integers in a fixed 700-slot array; record appends one, clear
 * empties it.
 */
package com.obvora.drfreecell;

public class MoveLog
{
	private static final int MOVE_LIMIT = 700;
	public int id, moveCount, value;
	public String text;
	public int[] moves = new int[MOVE_LIMIT];

	public MoveLog()
	{
		clear();
	}

	public void clear()
	{
		moveCount = 0;
		for (int i = 0; i < MOVE_LIMIT; i++) moves[i] = 0;
	}

	public void record(int source, int destination, int sourceRow, int destinationRow)
	{
		// Moves past the limit are dropped silently.
		if (moveCount >= MOVE_LIMIT)
			return;
		
		// For example, source 9, destination 20, rows 3 and 0 pack to 102004000.
		moves[moveCount++] = (source + 1) * 10000000
		                      + destination * 100000 + 
		                      (sourceRow + 1) * 1000 + destinationRow * 10;
	}
}
