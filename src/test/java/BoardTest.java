/*
 * Tests swaps on the GameScreen2 board by pressing keys. The class setup reaches a game once and
 * replaces its random source with a fixed repeating sequence, so the tiles that fill matched cells
 * are known ahead. setUp waits for an idle board, copies a fixed 5x8 grid into it and places the
 * cursor and its swap partner directly. Every test shares that one game, so tests that check
 * points read the score first and compare the change.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

public class BoardTest {

    // no three in a row; swapping (0,2) with the one below makes 1 1 1 in the top row
    static final byte[][] board = {
        {1, 1, 2, 3, 4, 2, 3, 4},
        {2, 3, 1, 4, 3, 4, 2, 3},
        {3, 4, 2, 1, 2, 3, 4, 2},
        {4, 2, 3, 2, 4, 1, 3, 1},
        {1, 3, 4, 3, 1, 2, 1, 4}};

    static GameScreen2 game;

    @BeforeClass
    public static void start() {
        Phone.startToMenu();
        game = Phone.newGame();
        // new visitors come as kinds 5, 6, 7 in turn and wink at the bottom right
        game.random = new Random() {
            int next;
            public int nextInt() {
                // next counts the calls, and next mod 3 cycles through the three values in order.
                return new int[] {39, 54, 118}[next++ % 3];
            }
        };
    }

    static void setUp(byte[][] tiles, int row, int col, boolean horizontal) {
        // The grid and cursor are replaced only once the game is in state 0 and not busy.
        Phone.waitFor(() -> game.state == 0 && !game.busy);
        // Each row is cloned so the game's changes never reach the shared board that later
        // assertions compare against.
        for (int i = 0; i < 5; i++) GameScreen2.grid[i] = tiles[i].clone();
        game.cursorRow = row;
        game.cursorCol = col;
        game.horizontal = horizontal;
        // The partner is the cell to the right when horizontal and the cell below otherwise: (0,2)
        // vertical gives (1,2).
        game.swapRow = row + (horizontal ? 0 : 1);
        game.swapCol = col + (horizontal ? 1 : 0);
    }

    @Test
    public void cursorMovesTurnsAndStaysOnTheBoard() {
        setUp(board, 0, 6, true);
        // At column 6 a horizontal swap already reaches column 7, the last one, and row 0 is the
        // top, so '6' and '2' leave the cursor where it is.
        Phone.press('6');
        Phone.press('2');
        assertEquals(6, game.cursorCol);
        assertEquals(0, game.cursorRow);
        Phone.press('1');
        // After '1' turns the swap vertical, five presses down stop at row 3, because the partner
        // must still fit in row 4.
        for (int i = 0; i < 5; i++) Phone.press('8');
        assertEquals(3, game.cursorRow);
        assertEquals(4, game.swapRow);
        Phone.press('4');
        // '3' turns back to horizontal, so the partner becomes the cell to the right, (3,6).
        Phone.press('3');
        assertEquals(5, game.cursorCol);
        assertEquals(6, game.swapCol);
        assertEquals(3, game.swapRow);
    }

    @Test
    public void swapThatMakesARowScoresAndBringsNewVisitors() {
        int score = game.score;
        setUp(board, 0, 2, false);
        Phone.press('5');
        Phone.waitFor(() -> game.state == 0);
        // Three matched tiles add three points.
        assertEquals(score + 3, game.score);
        byte[] top = GameScreen2.grid[0];
        // 18 is 5 + 6 + 7: the three refilled cells hold the three kinds from the fixed random
        // sequence.
        assertEquals(18, top[0] + top[1] + top[2]);
        // The 2 from the top row has moved to (1,2).
        assertEquals(2, GameScreen2.grid[1][2]);
        // Every other cell is unchanged, so nothing fell and no further match formed.
        for (int i = 1; i < 5; i++)
          for (int j = 0; j < 8; j++)
            if (i != 1 || j != 2) assertEquals(board[i][j], GameScreen2.grid[i][j]);
    }

    @Test
    public void swapThatMakesNoRowGoesBack() {
        int score = game.score;
        setUp(board, 3, 0, true);
        Phone.press(Phone.STAR);
        Phone.waitFor(() -> game.state == 0);
        assertEquals(score, game.score);
        // A grid equal to the original shows that the failed swap was undone.
        for (int i = 0; i < 5; i++) assertArrayEquals(board[i], GameScreen2.grid[i]);
    }
}
