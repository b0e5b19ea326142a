/*
 * Checks the main-menu entries of a single app started once for the class: the rules and about
 * texts, the records table and a new game. Each test returns to the menu so the next one starts
 * there, and two of them draw a screen into an offscreen image to check its pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// every test starts and ends in the main menu
public class MenuTest {

    static App app;

    @BeforeClass
    public static void start() {
        app = Phone.startToMenu();
    }

    @Test
    public void rulesAndAboutShowTheirTextsAndGoBack() {
        Phone.choose(2);
        Phone.waitFor(() -> Phone.scene() == app.textScreen);
        assertTrue(app.textScreen.text.indexOf("Цель игры") > 0);
        // scrolled a line down: the line at the top edge is drawn
        Image screen = Image.createImage(132, 176);
        // firstLine is set directly to start the text one line down; row 5 is then scanned across
        // the full width, and any non-black pixel shows text drawn at the top edge.
        TextUtil.firstLine = 1;
        app.textScreen.draw(screen.getGraphics());
        int[] top = new int[132];
        screen.getRGB(top, 0, 132, 0, 5, 132, 1);
        boolean drawn = false;
        // The mask drops the alpha byte before the comparison with black.
        for (int rgb : top) drawn |= (rgb & 0xffffff) != 0;
        assertTrue(drawn);
        Phone.next(Phone.STAR);
        assertEquals(app.menu, Phone.scene());

        Phone.choose(5);
        Phone.waitFor(() -> Phone.scene() == app.textScreen);
        // indexOf above 0 requires the text to be found after its first character.
        assertTrue(app.textScreen.text.indexOf("Версия1.1.25") > 0);
        Phone.next('5');
        assertEquals(app.menu, Phone.scene());
    }

    @Test
    public void recordsShowTheTableAndGoBack() {
        Phone.choose(3);
        Phone.waitFor(() -> Phone.scene() == app.recordTable);
        Phone.press(Phone.STAR);
        Phone.waitFor(() -> Phone.scene() == app.menu);
    }

    @Test
    public void newGameShowsTheLoadingClockThenTheBoard() {
        GameScreen2 game = Phone.newGame();
        // Every cell of a new board holds a kind from 1 to 7.
        for (int row = 0; row < 5; row++)
          for (int col = 0; col < 8; col++)
            assertTrue(GameScreen2.grid[row][col] >= 1 && GameScreen2.grid[row][col] <= 7);

        Image screen = Image.createImage(132, 176);
        // loading is set only for this one draw and then cleared, so the running game is not left
        // in its loading state.
        game.loading = true;
        game.draw(screen.getGraphics());
        game.loading = false;
        assertEquals(0xfefefe, StartTest.pixel(screen, 63, 90));

        // '#' leaves the game for the menu, where the next test expects to start.
        Phone.press(Phone.HASH);
        Phone.waitFor(() -> Phone.scene() == app.menu);
    }
}
