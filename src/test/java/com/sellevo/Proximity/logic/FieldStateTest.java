/*
 * Checks FieldState on a fresh 10 by 12 board: cells are set directly, then advance places a value
 * for a side with one rule for that side's neighbours and one for the enemy's, and results are
 * read back as colour and value. -1 marks an empty cell, -3 a cut cell and -2 a move in flight.
 */
package com.sellevo.Proximity.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of a move: capture, strengthen and weaken, the bounds, the hex neighbours and the end. */
@RunWith(RobolectricTestRunner.class)
public class FieldStateTest {
    private static final int NO = Field.TERRITORY_NOCHANGE, WEAK = Field.TERRITORY_WEAKEN, STRONG = Field.TERRITORY_STRENGTHEN;

    /**
     * JUnit builds a new instance per test, so each test starts from its own initialized board.
     */
    private final FieldState s = new FieldState(10, 12, null);

    {
        s.initialize();
    }

    private void put(int x, int y, int v, boolean green) {
        s.field[x][y].value = v;
        s.field[x][y].isgreen = green;
    }

    private String at(int x, int y) {
        return (s.field[x][y].isgreen ? "g" : "b") + s.field[x][y].value;
    }

    @Test
    public void weakerEnemyIsCapturedAndChangedByOwnTerritoryRule() {
        // A green 8 next to a blue 5 captures it; the own rule then makes it 6, 4, or leaves 5.
        put(4, 4, 5, false);
        s.advance(null, 4, 5, 8, true, STRONG, NO);
        assertEquals("g6", at(4, 4));
        put(4, 7, 5, false);
        s.advance(null, 4, 6, 8, true, WEAK, NO);
        assertEquals("g4", at(4, 7));
        put(6, 4, 5, false);
        s.advance(null, 6, 5, 8, true, NO, NO);
        assertEquals("g5", at(6, 4));
    }

    @Test
    public void equalOrStrongerEnemyStaysAndFollowsEnemyRule() {
        // A blue 8 equal to the placed 8 and a blue 9 stay blue and take the enemy rule: 8 to 9
        // and 9 to 10, or 8 to 7 when weakened.
        put(4, 4, 8, false);
        put(4, 6, 9, false);
        s.advance(null, 4, 5, 8, true, NO, STRONG);
        assertEquals("b9", at(4, 4));
        assertEquals("b10", at(4, 6));
        put(7, 4, 8, false);
        s.advance(null, 7, 5, 8, true, NO, WEAK);
        assertEquals("b7", at(7, 4));
    }

    @Test
    public void ownCellsFollowOwnRuleWithinOneToTwenty() {
        // Values stay within 1 to 20: a green 20 is not raised and a green 1 not lowered, while 1
        // becomes 2 and 7 becomes 6.
        put(2, 4, 20, true);
        put(2, 6, 1, true);
        s.advance(null, 2, 5, 3, true, STRONG, NO);
        assertEquals("g20", at(2, 4));
        assertEquals("g2", at(2, 6));
        put(8, 4, 1, true);
        put(8, 6, 7, true);
        s.advance(null, 8, 5, 3, true, WEAK, NO);
        assertEquals("g1", at(8, 4));
        assertEquals("g6", at(8, 6));
        put(0, 0, 1, false);
        s.advance(null, 0, 1, 9, true, WEAK, NO);
        assertEquals("captured and weakened stays at least 1", "g1", at(0, 0));
    }

    private Set<String> capturedAround(int x, int y) {
        for (int i = 0; i < 10; i++)
            for (int j = 0; j < 12; j++)
                put(i, j, 1, false);
        // With every cell a blue 1 and the target empty, a green 9 captures all neighbours, so
        // changed holds the placed cell and its neighbours, each once.
        s.field[x][y].value = -1;
        ArrayList<CellInfoPos> changed = new ArrayList<>();
        s.advance(changed, x, y, 9, true, NO, NO);
        Set<String> cells = new TreeSet<>();
        for (CellInfoPos c : changed)
            cells.add(c.x + "," + c.y);
        assertEquals(cells.size(), changed.size());
        return cells;
    }

    @Test
    public void hexNeighboursOfEvenAndOddColumns() {
        // Even columns touch rows y and y+1 on each side, odd columns y-1 and y; corner 0,0 has
        // only three neighbours.
        assertEquals(Set.of("1,5", "1,6", "2,4", "2,5", "2,6", "3,5", "3,6"), capturedAround(2, 5));
        assertEquals(Set.of("2,4", "2,5", "3,4", "3,5", "3,6", "4,4", "4,5"), capturedAround(3, 5));
        assertEquals(Set.of("0,0", "0,1", "1,0", "1,1"), capturedAround(0, 0));
    }

    @Test
    public void takenOrCutCellsAreNotPlayedAndCutCellsDoNotBlockTheEnd() {
        put(1, 1, 4, false);
        put(1, 0, 2, true);
        // 1,1 holds a blue 4 and 1,2 holds -3, so both moves leave the board unchanged.
        s.advance(null, 1, 1, 9, true, STRONG, STRONG);
        s.field[1][2].value = -3;
        s.advance(null, 1, 2, 9, true, STRONG, STRONG);
        assertEquals("b4", at(1, 1));
        assertEquals("g2", at(1, 0));
        assertEquals(-3, s.field[1][2].value);

        for (int i = 0; i < 10; i++)
            for (int j = 0; j < 12; j++)
                if (s.field[i][j].value == -1)
                    put(i, j, 1, true);
        assertTrue(s.isFinish());
        // With every empty cell filled the game ends despite the -3 cell, but a -2 cell prevents
        // the end.
        s.field[5][5].value = -2;
        assertFalse("a move in flight is not the end", s.isFinish());
    }

    @Test
    public void weightsAreTheLeadInCellsAndInArmies() {
        put(0, 0, 7, true);
        put(0, 1, 2, false);
        put(0, 2, 2, false);
        s.field[0][3].value = -3;
        s.calculate();
        // Green has one cell of 7, blue two of 2: weight0 is the cell lead (1 − 2 = −1 for green),
        // weight1 the strength lead (7 − 4 = 3), each seen from the asked side.
        assertEquals(-1, s.weight0(true));
        assertEquals(1, s.weight0(false));
        assertEquals(3, s.weight1(true));
        assertEquals(-3, s.weight1(false));
    }
}
