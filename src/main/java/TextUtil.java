/*
 * Shows a scrollable block of text with soft-key labels and scroll arrows, and draws strings with
 * a bitmap font held in static arrays. setText splits the text at '\n' into lineStarts and resets
 * scrolling; draw then walks lines from firstLine, drawing an icon for lines that start with '|'.
 * handleKey records the star or hash press, or the game action, and update consumes them: it runs
 * the bound soft-key action or scrolls by one line per frame while a direction is held, until
 * onKeyReleased clears it. Scroll position and layout fields are static, so every instance shares
 * them. The font is loaded once by the first constructor, and measureWidth and drawText use it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Экран вывода многострочного текста с прокруткой и подписями
 * софт-клавиш («*ДА»/«#НЕТ» или значок). Текст разбивается по
 * переводам строки в setText, их позиции хранятся в lineStarts[].
 * Также содержит растровый шрифт (measureWidth/drawText).
 */
public class TextUtil extends Scene {

    protected String text;
    /**
     * Index of each '\n' in text; with n entries the text has n + 1 lines, and line i runs from
     * lineStarts[i-1] + 1 to lineStarts[i].
     */
    protected short[] lineStarts;
    protected static short firstLine;
    protected static short visibleLines;
    /**
     * Number of line entries draw visited on the last frame, icon lines included; used to decide
     * whether the down arrow shows and whether scrolling down is allowed.
     */
    protected static short linesDrawn;
    protected static short topY;
    protected static short lineHeight;
    protected static short bottomY;
    protected static short textX;
    protected static short textAnchor;
    protected static boolean needsRedraw = true;
    /**
     * Rest positions are 173 and 172; update moves them to 170 and 175 on alternate frames while
     * scrolling, which makes the arrows bounce.
     */
    protected static short upArrowY;
    protected static short downArrowY;
    protected static int lastAction = 0;
    /**
     * Alternates 0 and 1 while scrolling so the arrow nudge appears every other frame; handleKey
     * resets it to 0 so the first frame nudges.
     */
    protected short scrollTick;
    protected short iconX;
    protected short softKeyY;
    protected int iconAnchor;
    protected byte iconId;
    protected boolean wrapText;
    protected byte leftAction;
    protected byte rightAction;
    /**
     * Set while setText or clearText rebuild the text, so draw returns without reading half-built
     * arrays.
     */
    protected boolean loading;
    protected boolean messageMode;
    /**
     * Set by handleKey and cleared by update, which then runs leftAction or rightAction.
     */
    protected boolean leftPressed;
    protected boolean rightPressed;

    public static Image fontImage;
    /**
     * Width in pixels of each of the 158 glyphs; indices 0 to 93 are ASCII 33 to 126, and 94 to
     * 157 are U+0410 to U+044F.
     */
    public static byte[] charWidths;
    /**
     * X position of each glyph inside its row of the font image; each row holds 16 glyphs.
     */
    public static byte[] charOffsets;
    /**
     * Holds the glyph indices computed in drawText's first pass; its 100 entries bound the string
     * length drawText can handle.
     */
    public static byte[] charBuffer;

    public TextUtil() {
        // The font fields are static, so only the first instance reads the resource.
        if (fontImage == null) {
            loadFont();
        }
        rightPressed = false;
        leftPressed = false;
        messageMode = false;
        loading = false;
    }

    private void loadFont() {
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/font.res"));
            // First 158 bytes: per-glyph widths.
            charWidths = new byte[158];
            // The resource is read in order: 158 width bytes, then 1079 bytes of image data
            // decoded with Image.createImage.
            in.readFully(charWidths);

            // Next block: image data for the font image.
            byte[] pngBytes = new byte[1079];
            in.readFully(pngBytes);
            in.close();
            fontImage = Image.createImage(pngBytes, 0, pngBytes.length);

            // Precompute x-offset of each glyph within its 16-column sprite row.
            charOffsets = new byte[158];
            byte offset = 0;
            // Offsets restart at 0 every 16 glyphs and otherwise add the previous glyph's width;
            // for example, if glyphs 16 and 17 are 5 and 3 px wide, glyph 18 starts at x = 8.
            for (int i = 0; i < 158; i++) {
                if (i % 16 == 0) {
                    offset = 0;
                } else {
                    offset = (byte) (offset + charWidths[i - 1]);
                }
                charOffsets[i] = offset;
            }
            charBuffer = new byte[100];
        } catch (Exception e) {
        }
    }

    /**
     * Matches the 9-pixel glyph rows that drawText clips and steps by.
     */
    public static int getFontHeight() {
        return 9;
    }

    public static int measureWidth(String str) {
        int total = 0;
        int len = str.length();
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            char idx;
            // Maps a character to a glyph index: 'A' (65) becomes 32, and 'А' (U+0410) becomes 94;
            // anything else, including a space, becomes 255 and counts as a 4 px blank.
            if (c > 0x40f && c < 0x450) {
                idx = (char) (c - 0x3b2);
            } else if (c > 32 && c < 127) {
                idx = (char) (c - 33);
            } else {
                idx = 255;
            }
            int width = 4;
            if (idx != 255) {
                width = charWidths[idx];
            }
            // Each glyph is followed by 1 px of spacing, so "AB" measures width(A) + width(B) + 2.
            total += width + 1;
        }
        return total;
    }

    public static void drawText(Graphics g, String str, int x, int y, int anchor) {
        int idx, c, width, totalWidth = 0;
        int len = str.length();

        for (idx = 0; idx < len; idx++) {
            c = str.charAt(idx);
            if (c > 0x40f && c < 0x450) {
                c = c - 0x3b2;
            } else if (c > 32 && c < 127) {
                c = c - 33;
            } else {
                c = 255;
            }
            // First pass: stores the glyph indices and totals the width so the anchor can shift x
            // before anything is drawn.
            charBuffer[idx] = (byte) c;
            width = 4;
            if (c != 255) {
                width = charWidths[c];
            }
            totalWidth += width + 1;
        }
        // HCENTER moves x left by half the total width and RIGHT by the full width; BASELINE lifts
        // y by 4 and BOTTOM by the 9 px glyph height.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= totalWidth >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= totalWidth;
        }
        if ((anchor & Graphics.BASELINE) != 0) {
            y -= 4;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= 9;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        for (idx = 0; idx < len; idx++) {
            c = charBuffer[idx] & 0xff;
            if (c != 255) {
                width = charWidths[c];
                // Each glyph is drawn by clipping to its cell and offsetting the whole font image:
                // row c >> 4 shifts it up by 9 px per row, and charOffsets[c] shifts it left, so
                // glyph 32 comes from row 2, 18 px down.
                g.setClip(x, y, width, 9);
                g.drawImage(fontImage, x - charOffsets[c], y - ((c >> 4) * 9), 0);
            } else {
                width = 4;
            }
            x += width + 1;
        }
        // Restores the caller's clip, which the per-glyph clipping replaced.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    protected void draw(Graphics g) {
        if (loading) {
            return;
        }
        short i;
        final short SMALL = 11;
        int lineEnd;

        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
        g.setColor(0xffff00);
        g.setFont(GameScreen.smallFont);
        g.setClip(0, topY, 132, bottomY - topY);
        int lineStart;
        short lineY = topY;

        i = firstLine;
        linesDrawn = 0;
        if (text != null) {
            while (lineY < bottomY) {
                // Lines run from 0 to lineStarts.length inclusive; the loop also stops once lineY
                // reaches bottomY.
                if (i <= lineStarts.length) {
                    if (i == 0) {
                        lineStart = 0;
                    } else {
                        lineStart = lineStarts[i - 1] + 1;
                    }
                    if (i == lineStarts.length) {
                        lineEnd = text.length();
                    } else {
                        lineEnd = lineStarts[i];
                    }
                    // A line beginning with '|' (not the last line) is replaced by the iconId
                    // icon, and lineY advances by that icon's height instead of lineHeight.
                    if ((i < lineStarts.length) && (text.charAt(lineStart) == '|')) {
                        App.advRes.drawIcon(g, iconId, iconX, lineY, iconAnchor);
                        lineY += App.advRes.getHeight(iconId);
                        g.setClip(0, topY, 132, bottomY - topY);
                    } else {
                        // Lines that do not meet this vertical test are not drawn, but lineY still
                        // advances.
                        if ((bottomY - topY > lineY + SMALL) && (topY <= lineY)) {
                            drawText(g, text.substring(lineStart, lineEnd), textX, lineY, textAnchor);
                        }
                        lineY += lineHeight;
                    }
                } else {
                    break;
                }
                i++;
                linesDrawn++;
            }
        }
        // In message mode a clock is drawn instead of soft-key labels and arrows.
        if (messageMode) {
            GameScreen.drawClock(g);
        } else {
            g.setClip(0, 0, 132, 176);
            // Only actions 2 and 3 get a text label on the right: "*ДА" for 2 and "#НЕТ" for 3.
            switch (rightAction) {
                case 2:
                case 3:
                    drawText(g, rightAction == 2 ? "*ДА" : "#НЕТ", 131, 175, Graphics.BOTTOM | Graphics.RIGHT);
                case 0:
                case 1:
                case 4:
                case 5:
                case 6:
                    break;
            }

            switch (leftAction) {
                case 2:
                case 3:
                    // *ДА / #НЕТ labels are anchored bottom-left.
                    drawText(g, leftAction == 2 ? "*ДА" : "#НЕТ", 1, 175, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                // Actions 1 and 7 to 10 show interface icon 1 at the bottom-left instead of a text
                // label.
                case 1:
                case 7:
                case 8:
                case 9:
                case 10:
                    App.ifaceRes.drawIcon(g, 1, 1, 175, Graphics.BOTTOM | Graphics.LEFT);
                case 0:
                default:
                    break;
            }
            if (firstLine > 0) {
                App.ifaceRes.drawIcon(g, 3, 66, upArrowY, Graphics.BOTTOM | Graphics.RIGHT);
            }
            // The down arrow shows while lines remain past the last one visited.
            if (firstLine + linesDrawn <= lineStarts.length) {
                App.ifaceRes.drawIcon(g, 2, 66, downArrowY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    // Splits the text at line breaks and resets scrolling; -1 for textX/textAnchor selects the defaults.
    protected void setText(String text, byte leftAction, byte rightAction, int textX, int textAnchor, int iconId, int iconX,
            int softKeyY, int iconAnchor, boolean wrap) {
        // Flagged as loading so draw skips frames until the new lineStarts is complete.
        this.loading = true;
        this.messageMode = false;
        this.leftAction = leftAction;
        this.rightAction = rightAction;
        this.text = text;
        this.lineStarts = null;
        System.gc();
        Thread.yield();
        int nl = 0;
        // Two passes: the first counts '\n' to size lineStarts exactly, and the second records
        // their positions.
        for (int i = 0; i < this.text.length(); i++) {
            if (this.text.charAt(i) == '\n') nl++;
        }
        this.lineStarts = new short[nl];
        int idx = 0;
        for (int i = 0; i < this.text.length(); i++) {
            if (this.text.charAt(i) == '\n') {
                this.lineStarts[idx++] = (short) i;
            }
        }
        firstLine = 0;
        topY = 1;

        int j = App.ifaceRes.getHeight(1);

        if (textX == -1) {
            // Default layout: x = 66 (the centre of the 132-px screen) with TOP | HCENTER.
            TextUtil.textX = 66;
        } else {
            TextUtil.textX = (short) textX;
        }
        if (textAnchor == -1) {
            TextUtil.textAnchor = Graphics.TOP | Graphics.HCENTER;
        } else {
            TextUtil.textAnchor = (short) textAnchor;
        }
        lineHeight = GameScreen.cellWidth;

        // Leaves room at the bottom for the soft-key icon: the text area ends 1 px above a strip
        // as tall as interface icon 1.
        bottomY = (short) (176 - j - 1);
        // For example, with bottomY 165, topY 1 and lineHeight 10, visibleLines = 164 / 10 + 1 =
        // 17.
        visibleLines = (short) ((bottomY - topY) / lineHeight + 1);

        upArrowY = 173;
        downArrowY = 172;
        lastAction = 0;
        this.iconX = (short) iconX;
        this.softKeyY = (short) softKeyY;
        this.iconAnchor = iconAnchor;
        this.iconId = (byte) iconId;
        wrapText = wrap;
        loading = false;
    }

    protected void clearText() {
        loading = true;
        text = null;
        System.gc();
        loading = false;
    }

    protected boolean hasText() {
        return text != null;
    }

    protected void onKeyReleased(int key) {
        // Releasing any key clears lastAction, which stops scrolling, and returns the arrows to
        // rest.
        lastAction = 0;
        upArrowY = 173;
        downArrowY = 172;
        needsRedraw = true;
    }

    protected void handleKey(int key, boolean starKey, boolean hashKey) {
        // Soft-key presses are only flagged here; update runs the bound action on the next frame.
        if (starKey) {
            leftPressed = true;
        } else if (hashKey) {
            rightPressed = true;
        } else {
            if (key != -1 && key != -4) {
                lastAction = App.display.getGameAction(key);
            }
            // digit keys 2/5/8 act as up/fire/down
            switch (key) {
                case Canvas.KEY_NUM2:
                    lastAction = Canvas.UP;
                    break;
                case Canvas.KEY_NUM5:
                    lastAction = Canvas.FIRE;
                    break;
                case Canvas.KEY_NUM8:
                    lastAction = Canvas.DOWN;
                    break;
            }
            switch (lastAction) {
                case Canvas.UP:
                case Canvas.DOWN:
                    scrollTick = 0;
                    break;
                case Canvas.FIRE:
                    // FIRE runs actions 1, 7 and 8 when either soft key is bound to them, so more
                    // than one can run on a single press.
                    if (leftAction == 1 || rightAction == 1) {
                        App.getInstance().runAction((byte) 1);
                    }
                    if (leftAction == 7 || rightAction == 7) {
                        App.getInstance().runAction((byte) 7);
                    }
                    if (leftAction == 8 || rightAction == 8) {
                        App.getInstance().runAction((byte) 8);
                    }
                    break;
            }
        }
    }

    protected void update() {
        // While there is no text, only leftPressed gets set; the left action then runs on the
        // first update after text is set.
        if (text == null) {
            handleKey(0, true, false);
        } else if (leftPressed) {
            rightPressed = false;
            leftPressed = false;
            App.getInstance().runAction(leftAction);
        } else if (rightPressed) {
            rightPressed = false;
            leftPressed = false;
            App.getInstance().runAction(rightAction);
        } else {
            upArrowY = 173;
            downArrowY = 172;
            // lastAction stays set until the key is released, so each frame scrolls one more line
            // while the key is held.
            switch (lastAction) {
                case Canvas.UP:
                    if (firstLine > 0) {
                        this.firstLine--;
                        if (firstLine < 0) {
                            firstLine = 0;
                        }
                        if (scrollTick == 0) {
                            upArrowY = 170;
                        }
                    }
                    scrollTick--;
                    if (scrollTick < 0) {
                        scrollTick = 1;
                    }
                    needsRedraw = true;
                    break;
                case Canvas.DOWN:
                    // Scrolls down only while lines remain past the last one visited, the same
                    // test that shows the down arrow.
                    if (firstLine + linesDrawn <= lineStarts.length) {
                        this.firstLine++;
                        if (scrollTick == 0) {
                            downArrowY = 175;
                        }
                    }
                    scrollTick--;
                    if (scrollTick < 0) {
                        scrollTick = 1;
                    }
                    needsRedraw = true;
                    break;
                default:
                    upArrowY = 173;
                    downArrowY = 172;
                    needsRedraw = true;
                    break;
            }
            // Repaints and services the repaint at once, then yields the thread.
            if (needsRedraw) {
                repaintScreen();
                serviceRepaints();
                Thread.yield();
            }
        }
    }
}
