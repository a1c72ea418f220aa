/*
 * Plays a fixed deal through taps and checks moves, refusals, scoring, winning and the FreeCell
 * run limit. startDeal puts DEAL in the saved pool and taps SAVED, so every tap test starts from
 * the same layout. runsMoveWithinTheLimit works on a CardGame with no activity behind it.
 */
package com.obvora.drfreecell;

import static com.obvora.drfreecell.GameScreen.COLUMN;
import static com.obvora.drfreecell.GameScreen.FOUNDATION;
import static com.obvora.drfreecell.GameScreen.FREE_CELL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvora.drfreecell.game.Card;

import org.junit.Test;

public class SoloGameTest extends GameTestBase {
    // Tops: AC, 2C, 9H, 8C, 10S, 10C, 3C
    static final String DEAL = deal(6, 0, 13, 1, 20, 34, 27, 7, 33, 48, 39, 9, 45, 2);

    /**
     * Each column owns a block of 32 tap ids after COLUMN; for example, card(4, 5) is COLUMN + 4 *
     * 32 + 5 = COLUMN + 133.
     */
    static int card(int col, int row) {
        return COLUMN + col * 32 + row;
    }

    GameActivity startDeal() {
        GameActivity a = start();
        CardGame.savedGames.put(DEAL, Boolean.TRUE);
        tap(a, GameScreen.SAVED);
        assertEquals(5, a.gameScene.gamePhase);
        return a;
    }

    @Test
    public void movesCardsAndRunsThenRestarts() {
        GameActivity a = startDeal();
        CardGame g = a.gameScene.game;
        // The ace goes to the foundation, 9H onto 10S and 8C onto 9H, then the 9H-8C run moves
        // onto 10C, which leaves 9H and 8C at rows 6 and 7 of column 5.
        tap(a, card(0, 6));
        tap(a, FOUNDATION);
        tap(a, card(2, 6));
        tap(a, card(4, 5));
        tap(a, card(3, 6));
        tap(a, card(4, 6));
        tap(a, card(4, 6));
        tap(a, card(5, 5));
        assertEquals(34, g.tableau[5][6].id);
        assertEquals(7, g.tableau[5][7].id);

        // The 2C cannot go on 10S, so the tap drops the selection and the card stays where it was.
        tap(a, card(1, 6));
        tap(a, card(4, 5));
        assertFalse("a refused move deselects", g.hasSelection);
        assertEquals(1, g.tableau[1][6].id);

        // The 2C goes to a free cell, and two more FREE_CELL taps select it and send it up; a
        // double tap on the 3C does the same, for seven moves in all.
        tap(a, card(1, 6));
        tap(a, FREE_CELL);
        tap(a, FREE_CELL);
        tap(a, FREE_CELL);
        tap(a, card(6, 5));
        tap(a, card(6, 5));
        assertEquals("A, 2 and 3 of clubs are up", 3, g.getFoundationTop(0));
        assertNull(g.freeCells[0]);
        assertEquals(7, g.moveCount);
        assertEquals("523", g.scoreText);
        assertTrue(g.stats.time > 0);

        tap(a, GameScreen.RESTART);
        assertEquals(0, g.getFoundationTop(0));
        assertEquals(0, g.tableau[0][6].id);
    }

    @Test
    public void lastCardUpWinsAndTheDealLeavesThePool() {
        GameActivity a = startDeal();
        CardGame g = a.gameScene.game;
        // Clears the table and fills the foundations with ids 0 to 50, using id / 13 as the
        // foundation and id % 13 as the slot; id 51 stays in column 0 and goes to foundation 51 /
        // 13 = 3 as the last card.
        for (Card[] column : g.tableau) java.util.Arrays.fill(column, null);
        for (int id = 0; id < 51; id++) g.foundations[id / 13][id % 13] = g.allCards.get(id);
        g.tableau[0][0] = g.allCards.get(51);
        g.updateFoundationTops();
        g.updateTableauTops();
        tap(a, card(0, 0));
        tap(a, FOUNDATION + 3);
        assertTrue(a.gameScene.won);
        assertFalse(CardGame.savedGames.containsKey(DEAL));
        assertFalse(a.gameScene.saveRequested);
        float time = g.stats.time;
        idle(500);
        assertEquals("the clock stops", time, g.stats.time, 0);
    }

    // FreeCell's move limit: (free cells + 1) * 2 ^ empty columns, the target column not counted
    @Test
    public void runsMoveWithinTheLimit() {
        // With all four free cells full and no empty column, the limit is (0 + 1) * 2 ^ 0 = 1
        // card, so the two-card run from row 1 is refused with -1.
        CardGame g = new CardGame();
        g.loadDeal(DEAL);
        for (Card[] column : g.tableau) java.util.Arrays.fill(column, 1, 20, null);
        g.tableau[0][1] = g.allCards.get(34);
        g.tableau[0][2] = g.allCards.get(7);
        g.tableau[5][0] = g.allCards.get(9);
        for (int i = 0; i < 4; i++) g.freeCells[i] = g.allCards.get(13 + i);
        g.updateTableauTops();
        g.selectTableau(0, 1);
        assertEquals("no free cell, no empty column: one card", -1, g.moveStackToColumn(5));
        // Emptying column 7 raises the limit to 2 cards, but only toward another column: a move
        // into column 7 is still held to 1 card, while column 5 accepts the run.
        g.tableau[7][0] = null;
        g.updateTableauTops();
        assertEquals("the empty target column does not count", -1, g.moveStackToColumn(7));
        assertEquals(501, g.moveStackToColumn(5));
        assertFalse("same colour", g.allCards.get(9).canStackOn(g.allCards.get(47)));
        assertTrue(g.allCards.get(9).canStackOn(g.allCards.get(21)));
    }
}
