package com.obvora.drfreecell.game;

/**
 * A playing card. Suits 1 (diamonds) and 2 (hearts) are red, 0 (clubs) and 3 (spades) black;
 * rank 0 is the ace and 12 the king.
 */
public class Card
{
	public final byte suit;
	public final short rank;
	public final short id;
	public boolean faceUp;

	public Card(byte suit, short rank, short id)
	{
		this.suit = suit;
		this.rank = rank;
		this.id = id;
	}

	public boolean isRed()
	{
		return suit == 1 || suit == 2;
	}

	// Called on the receiving card: the moving card must be one rank lower and of the other colour
	public boolean canStackOn(Card moving)
	{
		return moving != null && moving.rank == rank - 1 && moving.isRed() != isRed();
	}
}
