/*
 * Checks the two ways a game is paused: '#', and the phone hiding the app. Before each test inGame
 * goes back to the menu if needed and starts a fresh game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PauseTest {

    static App app;
    GameScreen2 game;

    @BeforeClass
    public static void start() {
        app = Phone.startToMenu();
    }

    @Before
    public void inGame() {
        if (Phone.scene() != app.menu) {
            Phone.press(Phone.HASH);
            Phone.waitFor(() -> Phone.scene() == app.menu);
        }
        game = Phone.newGame();
    }

    @Test
    public void hashPausesAndContinueShowsAnAdThenTheSameGame() {
        byte[][] board = new byte[5][];
        // Rows are copied so that the comparison after resuming uses the board as it was before
        // the pause.
        for (int row = 0; row < 5; row++) board[row] = GameScreen2.grid[row].clone();
        Phone.press(Phone.HASH);
        Phone.waitFor(() -> Phone.scene() == app.menu);
        // The pause opens the menu on item 0, which is in the paused list but not in the main one.
        assertEquals("Продолжить", app.menu.items[app.menu.selected].text);

        Phone.choose(0);
        Phone.waitFor(() -> Phone.scene() == app.textScreen);
        Phone.next(Phone.STAR);
        assertEquals(game, Phone.scene());
        for (int row = 0; row < 5; row++) assertArrayEquals(board[row], GameScreen2.grid[row]);
    }

    @Test(timeout = 10000)
    public void gameHiddenByThePhoneComesBackPausedInTheMenu() {
        // hideNotify plays the phone taking the screen away from the app.
        App.display.hideNotify();
        // the game's clock stays stopped, and a wait with a time limit ends
        assertFalse(App.running.awaitSignal(100));
        App.display.showNotify();
        Phone.waitFor(() -> Phone.scene() == app.menu);
        // Back in the menu with item 0 selected, which only the paused list offers.
        assertEquals(0, app.menu.selected);
    }
}
