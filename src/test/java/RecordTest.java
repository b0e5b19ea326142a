/*
 * Ends games with a chosen score on a board that leaves no swap, then checks what follows. A score
 * below every record goes straight back to the menu; a record is named with multi-tap keys, saved
 * at its place, marked in the table and can be sent as an SMS code. The last test drives the name
 * editor directly to check letter cycling and its length limit. All tests share one app started to
 * the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// every test starts and ends in the main menu
public class RecordTest {

    // no swap on it makes three in a row
    static final byte[][] stuck = {
        {1, 2, 3, 4, 1, 2, 3, 4},
        {3, 4, 1, 2, 3, 4, 1, 2},
        {1, 2, 3, 4, 1, 2, 3, 4},
        {3, 4, 1, 2, 3, 4, 1, 2},
        {1, 2, 3, 4, 1, 2, 3, 4}};

    static App app;

    @BeforeClass
    public static void start() {
        app = Phone.startToMenu();
    }

    // a game with this score whose board has no swap left, up to the end texts
    static void gameOver(int score) {
        GameScreen2 game = Phone.newGame();
        game.score = score;
        // The board is replaced with stuck rows before state 2 is forced, and the test then waits
        // for the game to reach state 8.
        for (int i = 0; i < 5; i++) GameScreen2.grid[i] = stuck[i].clone();
        game.state = 2;
        Phone.waitFor(() -> game.state == 8);
        Phone.press('8');
        Phone.waitFor(() -> Phone.scene() == app.textScreen);
        assertTrue(app.textScreen.text.indexOf("СМС с кодом твоего") > 0);
        // Two '*' presses pass the two end texts.
        Phone.next(Phone.STAR);
        Phone.next(Phone.STAR);
    }

    @Test
    public void scoreThatBeatsNoRecordEndsInTheMenu() {
        gameOver(0);
        assertEquals(app.menu, Phone.scene());
        // The main list is shown with item 1, its first entry, selected.
        assertEquals(1, app.menu.selected);
    }

    @Test
    public void newRecordIsNamedThenMarkedInTheTableAndCanBeSent() {
        License license = app.license;
        // 25 falls between 30 and 20, so it should take place 1, counting from 0.
        int[] scores = {30, 20, 10, 0, 0, 0, 0, 0, 0, 0};
        license.scores = scores.clone();
        license.names = new String[] {"A", "B", "C", "", "", "", "", "", "", ""};
        license.sendable = new boolean[10];
        gameOver(25);
        assertEquals(app.nameEntry, Phone.scene());
        assertEquals(1, Settings.place);
        assertEquals(25, Settings.score);

        // '*' with an empty name keeps the name screen open.
        Phone.press(Phone.STAR);
        assertEquals(app.nameEntry, Phone.scene());
        // Three presses of '3' pick one letter, '2' starts a new letter, and '#' erases it,
        // leaving only "ж".
        for (int key : new int[] {'3', '3', '3', '2', Phone.HASH}) Phone.press(key);
        assertEquals("ж", Settings.playerName);
        Phone.press(Phone.STAR);
        Phone.waitFor(() -> Phone.scene() == app.recordTable);
        assertEquals(1, app.recordTable.selected);

        License saved = new License();
        // 25 is inserted at place 1, the lower entries move down one and the last 0 drops off.
        assertArrayEquals(new int[] {30, 25, 20, 10, 0, 0, 0, 0, 0, 0}, saved.scores);
        assertEquals("ж", saved.names[1]);
        assertEquals("B", saved.names[2]);
        // Only the new record can be sent; B, moved to place 2, keeps its false flag.
        assertTrue(saved.sendable[1] && !saved.sendable[2]);
        // The name typed last is also stored as the default name.
        assertEquals("ж", saved.name);

        // the table's send: '#' picks the record entered here, '*' shows its SMS code
        Phone.press(Phone.STAR);
        Phone.waitFor(() -> Phone.scene() == app.menu);
        Phone.choose(3);
        Phone.waitFor(() -> Phone.scene() == app.recordTable);
        // '#' jumps to the sendable record, which is place 1.
        Phone.press(Phone.HASH);
        assertEquals(1, app.recordTable.selected);
        // the chosen row blinks: blue, then white
        ListScreen table = new ListScreen();
        table.mode = 4;
        table.selected = 1;
        Image screen = Image.createImage(132, 176);
        for (int phase = 0; phase < 2; phase++) {
            table.blinkPhase = (byte) phase;
            table.draw(screen.getGraphics());
            // At x 1 and y detailHeight - 8 * detailRowHeight, phase 0 gives blue and phase 1
            // white.
            assertEquals(phase == 0 ? 0x0000ff : 0xffffff, StartTest.pixel(screen, 1,
              table.detailHeight - 8 * table.detailRowHeight));
        }
        // From place 1, two presses down reach 3 and one up returns to 2, B's row.
        Phone.press('8');
        Phone.press('8');
        Phone.press('2');
        assertEquals(2, app.recordTable.selected);
        Phone.press(Phone.STAR);
        Phone.waitFor(() -> Phone.scene() == app.textScreen);
        // (?s) lets the final .* cross line ends; the code is 777 followed by groups of three
        // digits, then the name B.
        assertTrue(app.textScreen.text.matches(
          "(?s)\nОтправь СМС с кодом\n\n777 \\d{3} \\d{3}\n\\d{3} \\d{3} \\d{3}\nB\n.*"));
        Phone.next(Phone.STAR);
        assertEquals(app.menu, Phone.scene());
    }

    @Test
    public void multiTapCyclesThroughAKeysLettersAndStopsAtSixteen() {
        // Starts name entry for place 5 with an empty name.
        app.nameEntry.setRecord(5, 0, "");
        // Fifteen presses on the same key keep cycling one character, ending on ".".
        for (int i = 0; i < 15; i++) app.nameEntry.handleKey('1', false, false);
        assertEquals(".", Settings.playerName);
        // Alternating '2' and '3' starts a new letter on each press, but only fifteen fit after
        // the dot, so the sixteenth press is dropped at sixteen characters.
        for (int i = 0; i < 16; i++) app.nameEntry.handleKey('2' + i % 2, false, false);
        assertEquals(".ададададададада", Settings.playerName);
        // '#' with the hash flag set erases the last letter.
        app.nameEntry.handleKey(Phone.HASH, false, true);
        assertEquals(".ададададададад", Settings.playerName);
    }
}
