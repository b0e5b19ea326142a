/*
 * Runs the menu screen: the constructor pairs each text of GameData.menuItems with the action code
 * at the same index of actions, and three index lists choose which items appear in the main menu,
 * the paused menu and the settings submenu. reset and resume remember the top list in mainMenu and
 * show it; show stores the list, puts the cursor on its first entry and sets selected to that
 * item. handleKey turns keys into UP, DOWN or FIRE, moves the cursor within the shown list, swaps
 * between the top list and settings itself for action codes 3 and 9, and passes any other choice
 * to App.runAction with 5. draw centers the shown list vertically and frames the cursor row.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Главное меню и подменю настроек. items[] - по пункту на каждую
 * строку GameData.menuItems; на экране видна часть из них.
 */
public class Shop extends Scene {

    /**
     * One menu line: its text and the action code handleKey checks on FIRE.
     */
    protected static class Item {
        protected String text;
        protected short action;
    }

    // actions as App.runMenuAction handles them; 3 (Настройки) and
    // 9 (Главное Меню) open and leave the settings submenu here
    protected static final short[] actions = {6, 0, 1, 2, 3, 4, 5, 7, 8, 9};
    /**
     * These lists hold indices into items, not action codes; pausedItems adds item 0, whose action
     * is 6, above the six main entries.
     */
    protected static final byte[] mainItems = {1, 2, 3, 4, 5, 6};
    protected static final byte[] pausedItems = {0, 1, 2, 3, 4, 5, 6};
    /**
     * Item 7 is the sound switch whose text setSoundEnabled rewrites, and item 9 carries action 9,
     * which goes back to mainMenu.
     */
    protected static final byte[] settingsItems = {7, 9};

    protected Item[] items;
    /**
     * selected is an index into items and always equals shown[position] after show or a cursor
     * move.
     */
    protected int selected;
    /**
     * The top list shown last, so leaving settings returns to the paused menu when that was the
     * one open.
     */
    protected byte[] mainMenu;
    protected byte[] shown;
    protected int position;

    public Shop() {
        // actions must have at least as many entries as GameData.menuItems, or the loop fails with
        // ArrayIndexOutOfBoundsException.
        items = new Item[GameData.menuItems.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new Item();
            items[i].text = GameData.menuItems[i];
            items[i].action = actions[i];
        }
    }

    protected void reset() {
        show(mainMenu = mainItems);
    }

    protected void resume() {
        show(mainMenu = pausedItems);
    }

    protected void show(byte[] list) {
        shown = list;
        position = 0;
        selected = list[0];
    }

    protected void setSoundEnabled(boolean on) {
        GameScreen.setMusicOn(on);
        // The suffix is added to the untouched base text each time, so repeated toggles do not
        // pile up.
        items[7].text = GameData.menuItems[7] + (on ? "вкл" : "выкл");
    }

    protected void draw(Graphics g) {
        g.setClip(0, 0, 132, 176);
        g.drawImage(App.image, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Centers the list on y 88, half of the 176-pixel height: six items with a cell height of
        // 20 would start at 88 - 60 = 28.
        int y = 88 - shown.length * GameScreen.cellHeight / 2;
        for (int i = 0; i < shown.length; i++, y += GameScreen.cellHeight) {
            if (i == position) {
                g.setColor(0xfefefe);
                // The frame starts one pixel above the row and is 115 wide from x 8, so it spans x
                // 8 to 123.
                g.drawRect(8, y - 1, 115, GameScreen.cellHeight);
            }
            // x 66 is the middle of the 132-pixel-wide clip.
            TextUtil.drawText(g, items[shown[i]].text, 66, y + 1,
              Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected void handleKey(int keyCode, boolean starKey, boolean hashKey) {
        int action = 0;
        // Key codes -1 and -4 are not passed to getGameAction and give no action, unless starKey
        // turns them into FIRE below.
        if (keyCode != -1 && keyCode != -4)
          action = App.display.getGameAction(keyCode);
        // digit keys 2/8 move, 5 and the left soft key choose
        if (keyCode == Canvas.KEY_NUM2) action = Canvas.UP;
        else if (keyCode == Canvas.KEY_NUM8) action = Canvas.DOWN;
        else if ((keyCode == Canvas.KEY_NUM5) || starKey) action = Canvas.FIRE;
        switch (action) {
            case Canvas.UP:
                // The cursor stops at either end of the list and does not wrap.
                if (position > 0) selected = shown[--position];
              break;
            case Canvas.DOWN:
                if (position < shown.length - 1) selected = shown[++position];
              break;
            case Canvas.FIRE:
                // Actions 3 and 9 switch lists inside the menu without calling App.
                if (items[selected].action == 3) show(settingsItems);
                else if (items[selected].action == 9) show(mainMenu);
                else App.getInstance().runAction((byte)5);
              break;
            // Keys with no action return without a repaint.
            default: return;
        }
        repaintScreen();
    }
}
