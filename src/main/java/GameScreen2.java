/*
 * Runs a match-three board game on a 5-row by 8-column grid of tile kinds 1 to 7, where 8 marks an
 * empty cell. handleKey moves a two-cell cursor and starts a swap. update runs one step of a state
 * machine per tick (swap, match search, removal, falling, refill) and then repaints. draw renders
 * the board in the form the current state needs, shifted by animOffset. The static arrays grid,
 * scratchGrid and marked are shared by all methods, and draw relies on the sprites and tileImages
 * that startGame loads.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 extends Scene
{

    /**
     * Border art loaded in the constructor; draw paints its top strip above the board and its
     * lower part into the bottom bar.
     */
    public static Image frameImage;

    /**
     * Board cells indexed [row][column], 5 by 8; values 1 to 7 are tile kinds and 8 is an empty
     * cell. Being static, it is shared by every instance and reallocated by each constructor call.
     */
    protected static byte[][] grid;
    /**
     * Copy of grid on which the no-moves search tries each swap without touching the real board.
     */
    protected static byte[][] scratchGrid;
    /**
     * Per-cell flag whose meaning depends on state: matched cells in states 2 to 4, falling tiles
     * in state 5, newly spawned tiles in state 7.
     */
    protected static boolean[][] marked;

    protected Resources sprites = null;
    /**
     * 14 entries: 0 to 6 are the normal images for kinds 1 to 7 and 7 to 13 the highlighted ones,
     * so kind v uses index v-1 or v+6.
     */
    protected static Image[] tileImages = null;
    protected int score;

    /**
     * Current level; draw paints the board only while it is at most helpTexts.length - 2.
     */
    protected short stage;
    protected boolean running;
    protected boolean loading;

    /**
     * Phase of the update state machine: 0 input, 1 swap animation, 2 match check, 3 and 4
     * removal, 5 falling, 6 refill, 7 drop-in, 8 no moves left.
     */
    protected byte state;
    /**
     * In state 0, animStep alternates between 1 and 0 every three ticks for the cursor blink. In
     * state 8 it counts down from 3 to 0 to pick the hint shown.
     */
    protected short animTimer;
    protected short animStep;
    /**
     * Pixel shift of moving tiles in states 1, 4, 5 and 7; state 6 also uses it briefly to hold
     * the lowest refilled row.
     */
    protected int animOffset;
    /**
     * Distance removed tiles must rise in state 4, from the screen top to the bottom edge of the
     * lowest marked row, or -1 when nothing is marked.
     */
    protected int fallLimit;

    /**
     * The cursor covers (cursorRow, cursorCol) plus a partner cell (swapRow, swapCol). The partner
     * is one column right when horizontal and one row down otherwise, and handleKey keeps both on
     * the board.
     */
    protected int cursorCol;
    protected int cursorRow;
    protected int swapCol;
    protected int swapRow;
    protected boolean horizontal;

    /**
     * Score gain text such as "+4". popupTimer counts ticks between decrements of popupLife, whose
     * parity also makes the text blink.
     */
    protected String popup = null;
    protected short popupTimer;
    protected short popupLife;

    /**
     * msgTimer counts ticks between decrements of msgLife; message is cleared when msgLife drops
     * below zero.
     */
    private byte msgTimer;
    private byte msgLife;
    private String message;
    private static byte msgTimerStart = 0;
    private static byte msgLifeStart = 5;

    /**
     * While true, update and handleKey return at once. It is set when leaving the screen, and it
     * stays set when loadLevel gets an out-of-range level.
     */
    protected boolean busy;
    /**
     * Set when a player swap made no match, so the next swap animation undoes it and ends in state
     * 0 instead of checking matches.
     */
    protected boolean swapBack;
    /**
     * True from the player's swap until the next match check, which tells a failed player swap
     * apart from a cascade that simply ended.
     */
    protected boolean swapRequested;

    protected  boolean keyReset;
    // ===== Key state flags =====
    protected boolean flagG;
    protected boolean flagM;
    protected boolean flagT;

    /**
     * randRow and randCol pick a decoy cell outside the cursor's 2 by 2 area. It is re-picked
     * every tick in state 0 and drawn with an alternate sprite.
     */
    protected Random random;
    protected int randCol;
    protected int randRow;


    /**
     * Shows the loading screen and loads the sprite sheet and tile images on the first call only.
     * It then resets the score, starts track 5 and builds level 0.
     */
    protected void startGame()
    {
        loading = true;
        // Forces the loading screen onto the display before the slow resource load below.
        repaintScreen();
        serviceRepaints();
        if (sprites == null) {
            sprites = new Resources("game.res");
            // Image 1+i becomes the normal image for kind i+1, and image 8+i becomes its
            // highlighted form.
            int i = 0;
            do
                if (i < 7) {
                    tileImages[i] = sprites.getImage(1 + i, 0);
                    tileImages[i + 7] = sprites.getImage(8 + i, 0);
                    i++;
                } else {
                    break;
                }
            while (true);
        }
        score = 0;
        GameScreen.playTrack(5);
        loadLevel(0);
    }

    /**
     * Builds a fresh random board and resets cursor, state and animation, always returning true.
     * For a level at or beyond helpTexts.length - 1 the board is untouched and busy stays true, so
     * update and handleKey ignore everything and draw paints no board.
     */
    protected boolean loadLevel(int level)
    {
        busy = true;
        if (level < GameData.helpTexts.length - 1) {
            loading = true;
            repaintScreen();
            serviceRepaints();
             for (int i = 0; i < 5; i++) {
              for (int j = 0; j < 8; j++) {
                    // Each cell gets a random kind from 1 to 7, and every mark is cleared.
                    grid[i][j] = (byte) (1 + (Math.abs(random.nextInt()) % 7));
                    marked[i][j] = false;
                }
            }
            // The cursor starts horizontal at row 2, column 4, so its partner is column 5.
            cursorCol = 4;
            cursorRow = 2;
            horizontal = true;
            swapCol = cursorCol + (horizontal ? 1 : 0);
            swapRow = cursorRow + (horizontal ? 0 : 1);
            state = 0;
            swapBack = false;
            busy = false;
            // animTimer 1 with animStep 2 starts the state-0 blink cycle.
            animTimer = 1;
            animStep = 2;
            clearMarks();
             do
             {
                 // Retries until the decoy's row or column falls outside the cursor's 2 by 2 area,
                 // so it never overlaps the highlighted pair.
                 randCol = Math.abs(random.nextInt()) % 8;
                 randRow = Math.abs(random.nextInt()) % 5;
             } while ((randCol == cursorCol || randCol == cursorCol + 1) && (randRow == cursorRow || randRow == cursorRow + 1));
        }
        popup = null;
        msgLife = 0;
        msgTimer = 0;
        message = null;
        stage = (short) level;
        loading = false;
        return true;
    }


    /**
     * Draws msg in a filled box with a yellow border, centred on the 132 by 176 screen. The box is
     * the text width plus 4 wide and the font height plus 2 high.
     */
    protected void drawMessage(Graphics g, String msg) {
        int w = TextUtil.measureWidth(msg) + 4;
        int h = TextUtil.getFontHeight() + 2;
        g.setFont(GameScreen.smallFont);
        g.setClip(0, 0, 132, 176);
        g.setColor(0xfe);
        int x = (132 - w) / 2;
        int y = (176 - h) / 2 + 2;
        g.fillRect(x, y, w - 1, h - 1);
        g.setColor(0xfefe00);
        g.drawRect(x - 1, y - 1, w, h);
        y++;
        TextUtil.drawText(g, msg, 66, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Paints the loading screen, or else the frame, the board for the current state, and the
     * score, hint, popup and message overlays on top.
     */
    protected void draw(Graphics g)
    {
        if (loading) {
            GameScreen.drawLoading(g);
        } else if (stage <= GameData.helpTexts.length - 2) {
            // The top 18 and bottom 34 pixels come from frameImage, and the 124-pixel band between
            // them is cleared to black for the board.
            g.setClip(0, 0, 132, 18);
            g.drawImage(frameImage, 0, 0, 0);
            g.setClip(0, 18, 132, 176 - 18 - 34);
            g.setColor(0);
            g.fillRect(0, 0, 132, 176);
            g.setClip(0, 142, 132, 176 - 0 - 142);
            g.drawImage(frameImage, 0, 124, 0);
            g.setClip(0, 0, 132, 176);
            int x;
            switch (state) {
                case 0: // '\0'
                    // Row x, column y is drawn at pixel (3 + 16y, 21 + 24x); for example, row 2,
                    // column 4 lands at (67, 69).
                    for (x = 0; x < 5; x++) {
                        int y = 0;
                        do {
                            if (y < 8) {
                                if (grid[x][y] != 8) {
                                    // Cursor and partner use the highlighted image while animStep
                                    // is 0, so they blink; other cells use index kind-1. For
                                    // example, kind 3 under the cursor maps to index 9 when lit
                                    // and 2 otherwise.
                                    g.drawImage(tileImages[grid[x][y] + ((animStep == 0) && (((x == cursorRow) && (y == cursorCol)) || ((x == swapRow) && (y == swapCol))) ? 6 : -1)], 3 + y * 16, 21 + x * 24, Graphics.TOP | Graphics.LEFT);
                                }
                                y++;
                                continue;
                            }
                            break;
                        } while (true);
                    }

                    // The decoy cell is overdrawn with the alternate sprite for its kind, at index
                    // kind+16.
                    sprites.drawSprite(g, grid[randRow][randCol] + 17 - 1, 3 + randCol * 16, 21 + randRow * 24, Graphics.TOP | Graphics.LEFT, 0);

                    g.setClip(0, 0, 132, 176);
                    g.setColor(0xfefefe);
                    // Two outlines, white inside black, frame the cursor pair. The white one is 32
                    // by 23 pixels when horizontal and 16 by 47 when vertical.
                    g.drawRect((3 + cursorCol * 16) - 2, (21 + cursorRow * 24) - 2, 16 + (horizontal ? 16 : 0), 21 + (horizontal ? 0 : 24) + 2);
                    g.setColor(0);
                    g.drawRect((3 + cursorCol * 16) - 3, (21 + cursorRow * 24) - 3, 16 + (horizontal ? 16 : 0) + 2, 21 + (horizontal ? 0 : 24) + 4);
                    break;

                case 1: // '\001'
                    for (x = 0; x < 5; x++) {
                        int y = 0;
                        do {
                            if (y < 8) {
                                // The two swapping cells are skipped here and drawn below as
                                // sprites, each shifted animOffset pixels toward the other's cell.
                                if (grid[x][y] != 8 && (x != cursorRow || y != cursorCol) && (x != swapRow || y != swapCol))
                                    g.drawImage(tileImages[grid[x][y] - 1], 3 + y * 16, 21 + x * 24, Graphics.TOP | Graphics.LEFT);
                                y++;
                                continue;
                            }
                            break;
                        } while (true);
                    }

                    sprites.drawSprite(g, grid[cursorRow][cursorCol] + 1 - 1, (3 + cursorCol * 16) + (horizontal ? animOffset : 0), (21 + cursorRow * 24) + (horizontal ? 0 : animOffset), Graphics.TOP | Graphics.LEFT, 0);
                    sprites.drawSprite(g, grid[swapRow][swapCol] + 1 - 1, (3 + swapCol * 16) - (horizontal ? animOffset : 0), (21 + swapRow * 24) - (horizontal ? 0 : animOffset), Graphics.TOP | Graphics.LEFT, 0);
                    break;

                case 2: // '\002'
                case 3: // '\003'
                case 6: // '\006'
                case 8: // '\b'
                    // Between animations the plain board is drawn.
                    for (x = 0; x < 5; x++) {
                        int y = 0;
                        do {
                            if (y < 8) {
                                if (grid[x][y] != 8)
                                    g.drawImage(tileImages[grid[x][y] - 1], 3 + y * 16, 21 + x * 24, Graphics.TOP | Graphics.LEFT);
                                y++;
                                continue;
                            }
                            break;
                        } while (true);
                    }

                    break;

                case 4: // '\004'
                    for (x = 0; x < 5; x++) {
                        int y = 0;
                        do {
                            if (y < 8) {
                                if (grid[x][y] != 8)
                                    if (marked[x][y]) {
                                        sprites.drawSprite(g, 15, 3 + y * 16, (21 + x * 24) - animOffset, Graphics.TOP | Graphics.LEFT, 0);
                                        g.setClip(0, 0, 132, 176);
                                    } else {
                                        g.drawImage(tileImages[grid[x][y] - 1], 3 + y * 16, 21 + x * 24, Graphics.TOP | Graphics.LEFT);
                                    }
                                y++;
                                continue;
                            }
                            break;
                        } while (true);
                    }

                    break;

                case 5: // '\005'
                {
                    // Only rows 0 to 3 can hold falling tiles, so marked tiles there are drawn
                    // animOffset pixels below their cell.
                    for (x = 0; x < 4; x++) {
                        int y = 0;
                        do {
                            if (y < 8) {
                                if (grid[x][y] != 8)
                                    if (marked[x][y]) {
                                        sprites.drawSprite(g, grid[x][y] + 1 - 1, 3 + y * 16, 21 + x * 24 + animOffset, Graphics.TOP | Graphics.LEFT, 0);
                                        g.setClip(0, 0, 132, 176);
                                    } else {
                                        g.drawImage(tileImages[grid[x][y] - 1], 3 + y * 16, 21 + x * 24, Graphics.TOP | Graphics.LEFT);
                                    }
                                y++;
                                continue;
                            }
                            break;
                        } while (true);
                    }

                    // the bottom row never falls
                    x = 4;
                    int y = 0;
                    do {
                        if (y < 8) {
                            if (grid[x][y] != 8)
                                g.drawImage(tileImages[grid[x][y] - 1], 3 + y * 16, 21 + x * 24, Graphics.TOP | Graphics.LEFT);

                            y++;
                            continue;
                        }
                        break;
                    } while (true);
                    break;
                }

                case 7: // '\007'
                    for (x = 0; x < 5; x++) {
                        int y = 0;
                        do {
                            if (y < 8) {
                                if (grid[x][y] != 8)
                                    if (marked[x][y]) {
                                        sprites.drawSprite(g, grid[x][y] + 1 - 1, 3 + y * 16, 21 + x * 24 + animOffset, Graphics.TOP | Graphics.LEFT, 0);
                                        g.setClip(0, 0, 132, 176);
                                    } else {
                                        g.drawImage(tileImages[grid[x][y] - 1], 3 + y * 16, 21 + x * 24, Graphics.TOP | Graphics.LEFT);
                                    }
                                y++;
                                continue;
                            }
                            break;
                        } while (true);
                    }

                    break;
            }
            g.setFont(GameScreen.smallFont);

            // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT; the score text sits just right of this
            // sprite.
            sprites.drawSprite(g, 16, 1, 172, 36, 0);
            g.setClip(0, 0, 132, 176);
            g.setColor(0xfefefe);

            TextUtil.drawText(g, (new StringBuffer()).append("").append(score).toString(), 15, 172, Graphics.BOTTOM | Graphics.LEFT);

            // In state 8 the hint blinks: animStep 3 shows hints[1], animStep 1 shows hints[0],
            // and even steps show nothing.
            if (state == 8 && animStep >= 0 && (animStep & 1) == 1)
                drawMessage(g, GameData.hints[animStep / 2]);
            // The popup shows only while popupLife is even, so it flashes as it counts down.
            if (popup != null && (popupLife & 1) == 0)
                TextUtil.drawText(g, popup, 66, 172, Graphics.BOTTOM | Graphics.LEFT);

            if (message != null) {
                drawMessage(g, message);
            }

            App.ifaceRes.drawIcon(g, 2, 131, 174, Graphics.BOTTOM | Graphics.RIGHT);

            return;
        }
    }

    protected void onKeyReleased(int keycode){
        flagT = false;
        flagM = false;
        flagG = false;
        keyReset = false;
    }

    /**
     * Maps a key to a cursor move, an orientation toggle, a music toggle or a swap. Everything is
     * ignored while busy, and board keys only act in state 0.
     */
    protected void handleKey(int keycode, boolean starKey, boolean hashKey) {
        if (busy){
            return;
        }

        // Once no moves are left, key 8 sets stage to 1 and calls advanceItem repeatedly until it
        // returns false.
        if (state == 8 && keycode == '8'){
            stage = 1;
            while (App.getInstance().advanceItem()){

            }
            return;
        }

        // The hash key sets busy before running App action 1, so no later tick or key touches the
        // board.
        if (hashKey) {
            busy = true;
            GameScreen.playTrack(0);
            App.getInstance().runAction((byte) 1);
            return;
        }
        // Star acts as key 5, which the switch below turns into FIRE.
        if (starKey){
            keycode = '5';
        }
        int action = 0;
        flagG = flagM = flagT = keyReset = false;
        // Key codes -1 and -4 get no game action; the digit cases below may override any other
        // mapped action.
        action = keycode != -1 && keycode != -4 ? App.display.getGameAction(keycode) : 0;
        // Any key press clears the score popup.
        popup = null;
        if (state == 0 || keycode == Canvas.KEY_STAR || keycode == Canvas.KEY_POUND) {
            switch (keycode) {
                default:
                    break;

                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM3:
                    // Toggling orientation pulls the cursor back from the last column and row, so
                    // the partner stays on the board either way. For example, at row 4, column 3,
                    // going vertical moves the cursor to row 3 with its partner at row 4.
                    horizontal = !horizontal;
                    if (cursorCol + 1 >= 8) {
                        cursorCol = 6;
                    }
                    if (cursorRow + 1 >= 5) {
                        cursorRow = 3;
                    }
                    swapCol = cursorCol + (horizontal ? 1 : 0);
                    swapRow = cursorRow + (horizontal ? 0 : 1);
                    break;

                case Canvas.KEY_NUM0:
                    // Flips the license music flag, passes it to the menu, and shows menu item 7's
                    // text as a message for six ticks.
                    App.getInstance().menu.setSoundEnabled(App.getInstance().license.musicOn = !App.getInstance().license.musicOn);
                    message = App.getInstance().menu.items[7].text;
                    msgTimer = msgTimerStart;
                    msgLife = msgLifeStart;
                    if (!GameScreen.isMusicOn()){
                        GameScreen.stopTrack();
                    }

                    break;

                case Canvas.KEY_NUM2:
                    action = Canvas.UP;
                    break;

                case Canvas.KEY_NUM4:
                    action = Canvas.LEFT;
                    break;

                case Canvas.KEY_NUM6:
                    action = Canvas.RIGHT;
                    break;

                case Canvas.KEY_NUM8:
                    action = Canvas.DOWN;
                    break;

                case Canvas.KEY_NUM5:
                    action = Canvas.FIRE;
                    break;
            }
            switch (action) {
                case Canvas.UP:
                    // The cursor and partner move together. Each bound is checked on the cell that
                    // leads in that direction, so the pair never leaves the 5 by 8 board.
                    if (cursorRow > 0) {
                        cursorRow--;
                        swapRow--;
                    }
                    break;

                case Canvas.LEFT:
                    if (cursorCol > 0) {
                        cursorCol--;
                        swapCol--;
                    }
                    break;

                case Canvas.RIGHT:
                    if (swapCol + 1 < 8) {
                        cursorCol++;
                        swapCol++;
                    }
                    break;

                case Canvas.DOWN:
                    if (swapRow + 1 < 5) {
                        cursorRow++;
                        swapRow++;
                    }
                    break;

                case Canvas.FIRE:
                    // Starts the swap animation from offset 0 and records that the player asked
                    // for it.
                    swapRequested = true;
                    state = 1;
                    animOffset = 0;
                    break;
            }
            Thread.yield();
        }
    }


    /**
     * Locks the board, clears held-key flags, and runs App action 1, the same action the hash key
     * triggers.
     */
    protected void onResume() {
        busy = true;
        onKeyReleased(0);
        App.getInstance().runAction((byte) 1);
    }


    protected void clearMarks() {
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 8; j++) {
                marked[i][j] = false;
            }
        }
    }

    /**
     * Advances one tick: ages the message and popup, runs one state-machine step, then repaints.
     * Nothing happens while busy.
     */
    protected void update()
    {
        if (busy) {
            return;
        }
        if (message != null) {
            // msgTimerStart is 0, so msgLife drops every tick; a message set with life 5 is
            // cleared on the sixth tick.
            if (--msgTimer < 0) {
                if (--msgLife < 0) {
                    msgLife = 0;
                    msgTimer = 0;
                    message = null;
                    System.gc();
                } else {
                    msgTimer = msgTimerStart;
                }
            }
        }
        // popupLife drops once every six ticks; starting from 10, it passes -1 after 66 ticks and
        // the popup is removed.
        if (popup != null && --popupTimer < 0) {
            popupTimer = 5;
            if (--popupLife < 0) {
                popup = null;
            }
        }

        switch (state) {
            case 0: // '\0'
                // animTimer 2 gives three ticks per step, so animStep toggles between 1 and 0 for
                // the cursor blink.
                if (--animTimer < 0) {
                    animTimer = 2;
                    if (--animStep < 0) {
                        animStep = 1;
                    }
                }
                do
                {
                    // The decoy moves to a new cell each tick, using the same exclusion rule as
                    // loadLevel.
                    randCol = Math.abs(random.nextInt()) % 8;
                    randRow = Math.abs(random.nextInt()) % 5;
                } while ((randCol == cursorCol || randCol == cursorCol + 1) && (randRow == cursorRow || randRow == cursorRow + 1));


                break;

            case 1: // '\001'
                // The offset grows 2 pixels per tick, so a swap takes 8 ticks before the two
                // values are exchanged.
                if ((animOffset += 2) >= 16) {
                    byte temp = grid[cursorRow][cursorCol];
                    grid[cursorRow][cursorCol] = grid[swapRow][swapCol];
                    grid[swapRow][swapCol] = temp;
                    clearMarks();
                    animOffset = 0;
                    // An undo swap ends back at input. A player swap goes on to state 2, falling
                    // through into it in the same tick.
                    if (swapBack) {
                        state = 0;
                        swapBack = false;
                        break;
                    }
                    state = 2;
                } else {
                    break;
                }

            case 2: // '\002'
                // Marks every horizontal and vertical run of three equal kinds, counting each cell
                // once. A run of four at columns 0 to 3 counts 3 at column 0 and 1 more at column
                // 1, giving 4.
                boolean found = false;
                int count = 0;
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < 6; j++) {
                        // Empty cells (8) never form a run, even when three are adjacent.
                        if (grid[i][j] != 8 && grid[i][j] == grid[i][j + 1] && grid[i][j] == grid[i][j + 2]) {
                            if (!marked[i][j])
                                count++;
                            if (!marked[i][j + 1]) {
                                count++;
                            }
                            if (!marked[i][j + 2]) {
                                count++;
                            }
                            marked[i][j] = marked[i][j + 1] = marked[i][j + 2] = true;
                            found = true;
                        }
                    }
                }

                // Vertical runs can start only in rows 0 to 2.
                for (int j = 0; j < 3; j++) {
                    for (int i = 0; i < 8; i++) {
                        if (grid[j][i] != 8 && grid[j][i] == grid[j + 1][i] && grid[j][i] == grid[j + 2][i]) {
                            if (!marked[j][i])
                                count++;
                            if (!marked[j + 1][i]) {
                                count++;
                            }
                            if (!marked[j + 2][i]) {
                                count++;
                            }
                            marked[j][i] = marked[j + 1][i] = marked[j + 2][i] = true;
                            found = true;
                        }
                    }
                }

                if (!found) {
                    // A player swap that made no run is animated back through state 1 with
                    // swapBack set.
                    if (swapRequested) {
                        // no match: swap the tiles back
                        clearMarks();
                        GameScreen.playTrack(4);
                        state = 1;
                        swapBack = true;
                        swapRequested = false;
                        break;
                    }
                } else {
                    GameScreen.checkSound();
                    GameScreen.playTrack(6);
                }

                swapRequested = false;
                // spread the marks to equal neighbouring tiles
                boolean grow = true;
                do {
                    if (!grow) {
                        break;
                    }
                    grow = false;
                    for (int i = 0; i < 5; i++) {
                        for (int j = 0; j < 8; j++) {
                            if (marked[i][j]) {
                                if (i > 0 && grid[i - 1][j] == grid[i][j] && !marked[i - 1][j]) {
                                    marked[i - 1][j] = true;
                                    grow = true;
                                    count++;
                                }
                                if (i < 4 && grid[i + 1][j] == grid[i][j] && !marked[i + 1][j]) {
                                    marked[i + 1][j] = true;
                                    grow = true;
                                    count++;
                                }
                                if (j > 0 && grid[i][j - 1] == grid[i][j] && !marked[i][j - 1]) {
                                    marked[i][j - 1] = true;
                                    grow = true;
                                    count++;
                                }
                                if (j < 7 && grid[i][j + 1] == grid[i][j] && !marked[i][j + 1]) {
                                    marked[i][j + 1] = true;
                                    grow = true;
                                    count++;
                                }
                            }
                        }

                    }

                } while (true);
                // Every removed cell scores one point, and the gain is shown as the popup.
                if (count > 0) {
                    score += count;
                    popup = (new StringBuffer()).append("+").append(count).toString();
                    popupTimer = 5;
                    popupLife = 10;
                }

                // If anything matched, removal starts; otherwise the board is searched for any
                // swap that would still make a run.
                if (found) {
                    state = 3;
                } else {
                    // look for any swap that would still make a match
                    boolean hasMove = false;
                    // Tries each horizontal swap of (i, j) with (i, j+1) on a fresh copy in
                    // scratchGrid and scans the copy for runs both ways. hasMove stops every loop
                    // at the first hit.
                    int i = 0;
                    do {
                        if (hasMove || i >= 5) {
                            break;
                        }
                        int j = 0;
                        do {
                            if (hasMove || j >= 7) {
                                break;
                            }
                            int y = 0;
                            do {
                                if (y >= 5) {
                                    break;
                                }
                                int x = 0;
                                do {
                                    if (x >= 8) {
                                        break;
                                    }
                                    scratchGrid[y][x] = grid[y][x];
                                    x++;
                                } while (true);
                                y++;
                            } while (true);
                            byte temp = scratchGrid[i][j];
                            scratchGrid[i][j] = scratchGrid[i][j + 1];
                            scratchGrid[i][j + 1] = temp;
                            int k = 0;
                            do {
                                if (hasMove || k >= 5) {
                                    break;
                                }
                                int l = 0;
                                do {
                                    if (hasMove || l >= 6) {
                                        break;
                                    }
                                    if (scratchGrid[k][l] != 8 && scratchGrid[k][l] == scratchGrid[k][l + 1] && scratchGrid[k][l] == scratchGrid[k][l + 2]) {
                                        hasMove = true;
                                    }
                                    l++;
                                } while (true);
                                k++;
                            } while (true);
                            for (int ii = 0; !hasMove && ii < 3; ii++) {
                                for (int jj = 0; !hasMove && jj < 8; jj++) {
                                    if (scratchGrid[ii][jj] != 8 && scratchGrid[ii][jj] == scratchGrid[ii + 1][jj] && scratchGrid[ii][jj] == scratchGrid[ii + 2][jj]) {
                                        hasMove = true;
                                    }
                                }
                            }

                            j++;
                        } while (true);
                        i++;
                    } while (true);

                    // Runs the same test for vertical swaps of (i1, j1) with (i1+1, j1); these
                    // loops are skipped when a horizontal swap already worked.
                    for (int i1 = 0; !hasMove && i1 < 4; i1++) {
                        for (int j1 = 0; !hasMove && j1 < 8; j1++) {
                            for (int l1 = 0; l1 < 5; l1++) {
                                for (int j2 = 0; j2 < 8; j2++) {
                                    scratchGrid[l1][j2] = grid[l1][j2];
                                }

                            }

                            byte temp = scratchGrid[i1][j1];
                            scratchGrid[i1][j1] = scratchGrid[i1 + 1][j1];
                            scratchGrid[i1 + 1][j1] = temp;
                            int k1 = 0;
                            do {
                                if (hasMove || k1 >= 5) {
                                    break;
                                }
                                int k2 = 0;
                                do {
                                    if (hasMove || k2 >= 6) {
                                        break;
                                    }
                                    if (scratchGrid[k1][k2] != 8 && scratchGrid[k1][k2] == scratchGrid[k1][k2 + 1] && scratchGrid[k1][k2] == scratchGrid[k1][k2 + 2]) {
                                        hasMove = true;
                                    }
                                    k2++;
                                } while (true);
                                k1++;
                            } while (true);

                            for (int i2 = 0; !hasMove && i2 < 3; i2++) {
                                for (int j3 = 0; !hasMove && j3 < 8; j3++) {
                                    if (scratchGrid[i2][j3] != 8 && scratchGrid[i2][j3] == scratchGrid[i2 + 1][j3] && scratchGrid[i2][j3] == scratchGrid[i2 + 2][j3])
                                        hasMove = true;
                                }
                            }
                        }
                    }
                    swapBack = false;
                    // With a move left, play resumes at state 0. With none, the game enters state
                    // 8 with the hint cycle starting at step 3.
                    if (hasMove) {
                        clearMarks();
                        state = 0;
                    } else {
                        animStep = 3;
                        animTimer = 10;
                        state = 8;
                        GameScreen.playTrack(2);
                    }
                }
                break;

            case 3: // '\003'
                // Finds the lowest row holding a marked cell and turns it into the distance the
                // removed tiles must rise to pass the screen top. Marks reaching row 2 give
                // (2+1)*24+21 = 93 pixels.
                fallLimit = -1;

                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < 8; j++) {
                        if (marked[i][j] && fallLimit < i) {
                            fallLimit = i;
                        }
                    }
                }

                fallLimit = fallLimit <= -1 ? -1 : (fallLimit + 1) * 24 + 21;
                animOffset = 0;
                state = 4;
                break;

            case 4: // '\004'
                // The offset grows 12 pixels per tick, so the 93-pixel case takes 8 ticks; after
                // that, marked cells become empty.
                if ((animOffset += 12) >= fallLimit) {
                    for (int i = 0; i < 5; i++) {
                        for (int j = 0; j < 8; j++) {
                            if (marked[i][j]) {
                                grid[i][j] = 8;
                                marked[i][j] = false;
                            }
                        }
                    }

                    // Working bottom-up, marks every tile with an empty cell anywhere below it in
                    // its column, because a mark below passes upward; these are the tiles that
                    // fall.
                    for (int i1 = 4; i1 > 0; i1--) {
                        for (int j1 = 0; j1 < 8; j1++) {
                            if ((grid[i1][j1] == 8 || marked[i1][j1]) && grid[i1 - 1][j1] != 8)
                                marked[i1 - 1][j1] = true;
                        }
                    }
                    // Starting at 12 makes each state-5 tick reach 24, so tiles drop one row per
                    // tick and are drawn half a row below their cell.
                    animOffset = 12;
                    state = 5;
                    break;
                } else {
                    break;
                }

            case 5: // '\005'
                if ((animOffset += 12) >= 24) {
                    animOffset = 12;
                    boolean settled = true;
                    // Rows go bottom-up so a tile moves into a cell its lower neighbour has just
                    // left. A moved tile keeps falling if the cell below its new place is empty or
                    // still falling; row 4 is the floor.
                    for (int i = 3; i >= 0; i--) {
                        for (int j = 0; j < 8; j++) {
                            if (marked[i][j]) {
                                grid[i + 1][j] = grid[i][j];
                                grid[i][j] = 8;
                                marked[i][j] = false;
                                if (i < 3 && (grid[i + 2][j] == 8 || marked[i + 2][j])) {
                                    marked[i + 1][j] = true;
                                    settled = false;
                                } else {
                                    marked[i + 1][j] = false;
                                }
                            }
                        }
                    }
                    // Once no tile is still falling, refill begins.
                    if (settled) {
                        clearMarks();
                        state = 6;
                    }
                }
                break;

            case 6: // '\006'
                // Fills each empty cell with a random kind, marks it, and tracks the lowest such
                // row in animOffset.
                clearMarks();
                animOffset = -1;
                for (int i = 0; i < 5; i++) {
                    for (int j = 0; j < 8; j++) {
                        if (grid[i][j] == 8) {
                            grid[i][j] = (byte) (1 + (Math.abs(random.nextInt()) % 7));
                            marked[i][j] = true;
                            if (i > animOffset) {
                                animOffset = i;
                            }
                        }
                    }
                }
                // With nothing to fill, the machine goes straight back to the match check.
                if (animOffset == -1) {
                    clearMarks();
                    state = 2;
                    break;
                }
                state = 7;
                // The new tiles start a whole column height above their cells. A lowest new row of
                // 2 gives -72, which reaches 0 in 6 ticks at 12 pixels each.
                animOffset = -(animOffset + 1) * 24;
                break;

            case 7: // '\007'
                // Once the new tiles are in place, the board is checked again for runs, so
                // cascades repeat until none form.
                if ((animOffset += 12) >= 0) {
                    clearMarks();
                    state = 2;
                }
                break;

            case 8: // '\b'
                // animStep counts 3, 2, 1, 0 at 11 ticks per step, then wraps back to 3, which
                // drives the hint blink in draw.
                if (animStep < 0) {
                    animStep = 3;
                    animTimer = 10;
                } else if (--animTimer < 0) {
                    animTimer = 10;
                    animStep--;
                }
                break;

            default:
                break;
        }
        repaintScreen();
        serviceRepaints();
        Thread.yield();
    }

    /**
     * Allocates the shared board arrays and the 14-entry tile table, then loads frameImage; any
     * failure to load it is ignored.
     */
    public GameScreen2()
    {
        random = new Random();
        busy = false;
        msgLife = msgTimer = 0;
        message = null;
        running = true;

        loading = false;
        grid = new byte[5][8];
        scratchGrid = new byte[5][8];
        marked = new boolean[5][8];
        tileImages = new Image[14];
        try
        {
            frameImage = Image.createImage("/add.res");
        }
        catch (Exception e)
        {}
    }

}
