/*
 * Runs the screen where a player types a name for a new high score on a phone keypad, using
 * multi-tap entry. setRecord loads the score, the place and the starting name into static fields,
 * and it must run first because draw and the key handlers call playerName.length(). handleKey
 * turns soft keys into confirm and erase, and sends digit keys to handleDigitKey. handleDigitKey
 * appends a character or cycles the last one through charTable, depending on the time since the
 * previous press. update advances the caret blink, sets the caret width from that same time
 * window, and forces a repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Экран ввода имени для нового рекорда (multi-tap).
 * Нажатие цифры добавляет первый символ её блока, повторное нажатие
 * той же цифры в пределах multiTapTimeoutMs переключает на следующий
 * символ блока и заменяет последний. Правая софт-клавиша стирает
 * последний символ, левая подтверждает непустое имя.
 */
public class Settings extends Scene {

    /**
     * Static, so the values from setRecord are shared by every instance; place is zero-based,
     * which is why draw shows place + 1.
     */
    protected static int score;
    protected static int place;

    /**
     * Counts down 3, 2, 1, 0 and wraps in update, so the caret is visible on two of every four
     * frames.
     */
    int blinkPhase = 0;

    // Multi-tap letter map, one row per digit; each row holds the characters
    // mapped to that phone key. Repeated presses cycle through the row.
    private static final char[][] charTable = {
        {' ', '0', ';', '+', '&', '%', '*', '=', '<', '>', '$', '[', ']', '{', '}', '\\', '~', '^', '#', '|'},
        {'.', ',', '?', '!', '\'', '"', '1', '-', '(', ')', '@', '/', ':', '_'},
        {'а', 'б', 'в', 'г', 'А', 'Б', 'В', 'Г', '2', 'a', 'b', 'c', 'A', 'B', 'C'},
        {'д', 'е', 'ж', 'з', 'Д', 'Е', 'Ж', 'З', '3', 'd', 'e', 'f', 'D', 'E', 'F'},
        {'и', 'й', 'к', 'л', 'И', 'Й', 'К', 'Л', '4', 'g', 'h', 'i', 'G', 'H', 'I'},
        {'м', 'н', 'о', 'п', 'М', 'Н', 'О', 'П', '5', 'j', 'k', 'l', 'J', 'K', 'L'},
        {'р', 'с', 'т', 'у', 'Р', 'С', 'Т', 'У', '6', 'm', 'n', 'o', 'M', 'N', 'O'},
        {'ф', 'х', 'ц', 'ч', 'Ф', 'Х', 'Ц', 'Ч', '7', 'p', 'q', 'r', 's', 'P', 'Q', 'R', 'S'},
        {'ш', 'щ', 'ъ', 'ы', 'Ш', 'Щ', 'Ъ', 'Ы', '8', 't', 'u', 'v', 'T', 'U', 'V'},
        {'ь', 'э', 'ю', 'я', 'Ь', 'Э', 'Ю', 'Я', '9', 'w', 'x', 'y', 'z', 'W', 'X', 'Y', 'Z'}
    };

    /**
     * Window for multi-tap: a repeat press of the same digit within 1400 ms cycles the last
     * character instead of appending a new one.
     */
    private static long multiTapTimeoutMs = 1400L;
    private long previousKeyTime;
    private long lastKeyTime;
    /**
     * Starts at a value no digit 0 to 9 can equal, so the very first press always appends.
     */
    private int lastKey = -123;
    /**
     * Position inside charTable[lastKey] of the character currently at the end of the name.
     */
    private int charIndex = -1;
    /**
     * True while the multi-tap window is still open; the caret is then drawn 1 px wide instead of
     * 2.
     */
    private boolean cursorVisible;

    protected static String playerName = null;

    /**
     * Draws a box one cell high plus 3 px, then the name and a blinking caret at the end of the
     * drawn text.
     */
    protected void drawNameField(Graphics g, int y) {
        final int left = 2;
        final int fieldW = 127;
        final int fieldH = GameScreen.cellHeight + 3;
        g.drawRect(left, y, fieldW, fieldH);
        y += 2;

        // When the name does not fit in the box width minus 4 px, ListScreen.truncateIndex gives a
        // cut position, and only the tail from that index is shown after "..."; -1 means the whole
        // name is shown.
        final int cut = ListScreen.truncateIndex(playerName, g.getFont(), fieldW - 4);
        String display = cut == -1
                ? playerName
                : new StringBuffer().append("...").append(playerName.substring(cut, playerName.length())).toString();
        TextUtil.drawText(g, display, 4, y, Graphics.TOP | Graphics.LEFT);

        // draw a blinking caret at the end of the typed text
        final int caretX = 4 + TextUtil.measureWidth(display);
        // At 16 characters no caret is drawn, matching the cap in handleDigitKey.
        if (playerName.length() >= 16) return;
        // (blinkPhase & 3) < 2 holds for phases 1 and 0 only.
        if ((blinkPhase & 3) < 2) {
            g.fillRect(caretX, y, cursorVisible ? 1 : 2, GameScreen.cellHeight);
        }
    }

    protected void draw(Graphics g) {
        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
        g.setColor(0);
        g.fillRect(0, 0, 131, 175);
        g.setColor(0x197D78);
        g.drawRect(0, 0, 131, 175);
        g.setColor(ListScreen.rowColors[1]);
        g.setFont(GameScreen.largeFont);
        int y = 2;
        final int center = 66;

        TextUtil.drawText(g, "Новый рекорд!", center, y, Graphics.TOP | Graphics.HCENTER);
        y += GameScreen.cellHeight + 1;
        TextUtil.drawText(g, new StringBuffer().append("Счет: ").append(score).toString(), center, y, Graphics.TOP | Graphics.HCENTER);
        y += GameScreen.cellHeight + 1;
        TextUtil.drawText(g, new StringBuffer().append("место: ").append(place + 1).toString(), center, y, Graphics.TOP | Graphics.HCENTER);
        y += GameScreen.cellHeight + 1;
        TextUtil.drawText(g, "Введи имя:", center, y, Graphics.TOP | Graphics.HCENTER);
        y += GameScreen.cellHeight + 1;
        drawNameField(g, y);

        g.setFont(GameScreen.largeFont);
        TextUtil.drawText(g, "#убрать", 130, 174, Graphics.BOTTOM | Graphics.RIGHT);
        App.ifaceRes.drawIcon(g, 1, 1, 175, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Example on key 2 (row 2 starts 'а', 'б', …, 15 entries): a press at t=0 appends 'а'; a press
     * at t=800 is within 1400 ms, so charIndex becomes 1 and 'а' is replaced by 'б'; a press at
     * t=2500 is 1700 ms later and appends a new 'а'.
     */
    protected void handleDigitKey(int key) {
        // Relies on KEY_NUM0 to KEY_NUM9 being consecutive codes, so digit is 0 to 9 and indexes a
        // charTable row.
        int digit = key - Canvas.KEY_NUM0;

        previousKeyTime = lastKeyTime;
        lastKeyTime = System.currentTimeMillis();
        // Only the time between the last two presses counts, so holding a steady rhythm under 1400
        // ms keeps cycling one character indefinitely.
        if (lastKey == digit && (lastKeyTime - previousKeyTime) <= multiTapTimeoutMs) {
            // same key still within multi-tap window: cycle letter
            charIndex++;
            // After the row's last entry the cycle wraps to its first; rows differ in length (14
            // to 20 entries), so the bound is read per row.
            if (charIndex >= charTable[digit].length) {
                charIndex = 0;
            }
            playerName = replaceLastChar(playerName, charTable[digit][charIndex]);
        } else {
            // new key: append first letter of its block (ignored past 16 chars)
            if (playerName.length() >= 16) {
                return;
            }
            charIndex = 0;
            playerName = new StringBuffer().append(playerName).append(charTable[digit][charIndex]).toString();
        }
        // Stored even on a cycling press so the next press compares against this digit.
        lastKey = digit;
    }

    /**
     * For a string of length 0 or 1 the result is just c, so cycling on an empty name produces a
     * one-character name.
     */
    private String replaceLastChar(String s, char c) {
        String out;

        if (s.length() > 1) {
            out = new StringBuffer().append(s.substring(0, s.length() - 1)).append(c).toString();
        } else {
            out = new StringBuffer().append("").append(c).toString();
        }
        return out;
    }

    protected void onKeyReleased(int key) {
    }

    protected void handleKey(int key, boolean leftPressed, boolean rightPressed) {
        // The left soft key confirms and runs action 6, but only for a non-empty name; with an
        // empty name the press does nothing.
        if (leftPressed) {
            if (playerName.length() > 0) {
                App.getInstance().runAction((byte) 6);
            }
        } else {
            if (rightPressed && playerName.length() > 0) {
                // the right soft key erases the last typed character
                playerName = playerName.substring(0, playerName.length() - 1);
            }

            if (key != -1 && key != -4) {
                App.display.getGameAction(key);
            }
            // digit keys type characters
            switch (key) {
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                    handleDigitKey(key);
                    break;
            }
        }
    }

    /**
     * Runs each frame: advances the blink and recomputes the caret width from the time since the
     * last key press, then repaints immediately.
     */
    protected void update() {
        blinkPhase--;
        if (blinkPhase < 0) blinkPhase = 3;

        // thin caret while the multi-tap sequence is still open
        cursorVisible = (System.currentTimeMillis() - lastKeyTime) <= multiTapTimeoutMs;

        repaintScreen();
        serviceRepaints();
    }

    /**
     * The name is copied into a new String before being stored as the editable playerName.
     */
    protected void setRecord(int score, int place, String name) {
        playerName = new String(name);
        Settings.score = score;
        Settings.place = place;
    }
}
