/*
 * Shows a table of names and scores on a 132x176 canvas in one of two modes: mode 0 is the plain
 * list, and mode 4 lets the user pick an entry with the keys. handleKey switches the mode and
 * moves selected, then repaints. draw reads mode, selected and blinkPhase to choose the layout and
 * the highlight, and update counts blinkPhase down to animate it. In mode 4 the star key turns the
 * chosen entry's score into a digit code with generateCode and hands a text screen showing that
 * code to the display.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ListScreen extends Scene {

	/**
	 * Index of the highlighted entry, or -1 when none; in mode 4 it always holds a valid index.
	 */
	protected int selected = -1;
	protected byte blinkPhase = 0;
	protected byte blinkTimer = 0;
	protected byte mode = 0;

	/**
	 * Screen height minus the bottom-left icon drawn in mode 0 and a 1-pixel margin; this is the
	 * bottom edge of the list.
	 */
	protected short listHeight = (short) (176 - App.ifaceRes.getHeight(1) - 1);
	/**
	 * Space left after icon 6 (drawn at the top in mode 0) and a 2-pixel gap, split evenly among
	 * the entries.
	 */
	protected short rowHeight = (short) ((listHeight - App.ifaceRes.getHeight(6) - 2) / App.getInstance().license.names.length);

	/**
	 * Reserves two cellWidth text lines for the mode 4 header before splitting the height among
	 * the entries.
	 */
	protected short detailRowHeight = (short) ((listHeight - GameScreen.cellWidth * 2 - 2) / App.getInstance().license.names.length);
	/**
	 * Field initializers run before the constructor body, so this uses the unreduced listHeight
	 * and ends up equal to listHeight after the constructor.
	 */
	protected short detailHeight = (short) (listHeight - rowHeight);
	protected static final int[] rowColors = { 0xbda485, 0x9f7e50 };

	public ListScreen() {
		// rows are drawn upwards, starting one row above the list bottom
		listHeight -= rowHeight;
	}

	protected void draw(Graphics g) {
		g.setClip(0, 0, 132, 176);
		g.setColor(0);
		g.fillRect(0, 0, 132, 176);
		int row;
		switch (mode) {
		case 0:

			drawRows(g, listHeight, rowHeight);

			g.setClip(0, 0, 132, 176);
			row = 0;
			// Looks for any sendable entry so the hint appears only when the hash key would
			// actually enter mode 4.
			while (row < App.getInstance().license.names.length && !App.getInstance().license.sendable[row]) {
				++row;
			}
			if (row < App.getInstance().license.names.length) {
				g.setColor(0xff0000);
				g.setFont(GameScreen.smallFont);
				TextUtil.drawText(g, "#Отправить", 131, 175,
						Graphics.BOTTOM | Graphics.RIGHT);
			}

			App.ifaceRes.drawIcon(g, 1, 1, 175,
					Graphics.BOTTOM | Graphics.LEFT);

			break;
		case 4:
			drawRows(g, detailHeight, detailRowHeight);

			g.setColor(0);
			g.setClip(0, 0, 132, 176);
			g.fillRect(0, 0, 132, GameScreen.cellWidth * 2);

			g.setColor(0xff0000);
			g.setFont(GameScreen.smallFont);
			TextUtil.drawText(g, "Укажи рекорд", 66, 0, Graphics.TOP
					| Graphics.HCENTER);
			TextUtil.drawText(g, "для отправки", 66, GameScreen.cellWidth,
					Graphics.TOP | Graphics.HCENTER);
			TextUtil.drawText(g, "*Выбрать", 1, 175, Graphics.BOTTOM
					| Graphics.LEFT);
			TextUtil.drawText(g, "#Назад", 131, 175, Graphics.BOTTOM
					| Graphics.RIGHT);

			// The arrow icons appear exactly when handleKey would allow moving up or down.
			if (selected > 0)
				App.ifaceRes
						.drawIcon(g, 3, 66, 174,
								Graphics.BOTTOM | Graphics.RIGHT);
			if (selected < App.getInstance().license.scores.length - 1 && App.getInstance().license.scores[selected + 1] > 0)
				App.ifaceRes
						.drawIcon(g, 2, 66, 174,
								Graphics.BOTTOM | Graphics.LEFT);

			break;
		}

	}

	/**
	 * Draws from the last entry at y upward, moving y up one rowHeight per entry. The selected row
	 * swaps white and blue by the parity of blinkPhase, and the other rows alternate rowColors by
	 * index parity.
	 */
	protected void drawRows(Graphics g, short y, short rowHeight) {

		g.setFont(GameScreen.largeFont);
		int color;
		int filler;
		for (int i = App.getInstance().license.names.length - 1; i >= 0; --i, y -= rowHeight) {
			g.setClip(0, 0, 132, 176);
			if (selected == i) {
				if ((blinkPhase & 1) == 0) {
					color = 0xffffff;
					filler = 0x0000ff;
				} else {
					filler = 0xffffff;
					color = 0x0000ff;
				}
			} else {
				color = 0x000000;
				filler = rowColors[i & 1];
			}
			g.setColor(filler);
			g.fillRect(1, y - 1, 130, rowHeight + 1);
			g.setColor(color);
			TextUtil.drawText(g, "" + App.getInstance().license.scores[i], 130, y + 2, Graphics.TOP
					| Graphics.RIGHT);
			// The name gets the row width left over after the right-aligned score; a name that is
			// too wide is cut and ends in an ellipsis.
			int textWidth = 130 - TextUtil.measureWidth("" + App.getInstance().license.scores[i]);
			int indexLastFitChar = truncateIndex(App.getInstance().license.names[i], g.getFont(), textWidth);
			if (indexLastFitChar == -1)
				TextUtil.drawText(g, App.getInstance().license.names[i], 2, y + 2, Graphics.TOP
						| Graphics.LEFT);
			else
				TextUtil.drawText(g, App.getInstance().license.names[i].substring(0, indexLastFitChar) + "...", 2, y + 2,
						Graphics.TOP | Graphics.LEFT);
		}
		if (mode != 4)
			App.ifaceRes.drawIcon(g, 6, 0, 0, 0);

	}

	protected void handleKey(int keyCode, boolean starKey, boolean hashKey) {
		if (starKey)
			switch (mode) {
			case 0:
				blinkPhase = 0;
				blinkTimer = 0;
				App.getInstance().runAction((byte) 1);
				return;
			case 4:
				TextUtil nextScreen = App.getInstance().textScreen;
				// The selected index is valid here because mode 4 is only entered with selected
				// set.
				nextScreen.setText(
						"\nОтправь СМС с кодом\n\n777 " + generateCode(App.getInstance().license.scores[selected]) + "\n"
								+ App.getInstance().license.names[selected]
								+ "\n\nна номер 1111,\nчтобы войти в\nтаблицу рекордов\n"
								+ "и получить шанс\nвыиграть приз!\n" + "\nТаблица рекордов\n"
								+ "находится на\n" + "wap.arcade.example/-\nhi-cosmobar.php\n"
								+ "или\n" + "www.arcade.example/-\n" + "hi-cosmobar.php\n"
								+ "\nСтоимость отправки\nодного СМС:\n" + "$0.50 без НДС\n"
								+ "\nПрежде, чем\nотправлять СМС,\n"
								+ "узнай подробнее\nо правилах конкурса,\n"
								+ "призах и победителях\n" + "на www.arcade.example\n",
						(byte) 10, (byte) 0, 66, Graphics.TOP
								| Graphics.HCENTER, -1,
						0, 0, 0, true);
				App.display.setScene(nextScreen);
				break;
			}
		if (hashKey) {
			switch (mode) {
			case 0:
				// Picks the first sendable entry as the starting selection; with none, the key is
				// ignored and the mode stays 0.
				int i = 0;
				while (i < App.getInstance().license.names.length && !App.getInstance().license.sendable[i])
					++i;
				if (i == App.getInstance().license.names.length)
					return;
				selected = i;
				mode = 4;
				repaintScreen();
				serviceRepaints();
				return;
			case 4:
				selected = -1;
				mode = 0;
				repaintScreen();
				serviceRepaints();
				return;
			}
		}
		if (mode == 4) {
			int gameAction = 0;
			if (keyCode != -1
					&& keyCode != -4)
				gameAction = App.display.getGameAction(keyCode);
			// Digit keys 4 and 2 override any game action to UP, and 8 and 6 to DOWN.
			switch (keyCode) {
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM2:
				gameAction = Canvas.UP;
				break;
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM6:
				gameAction = Canvas.DOWN;
				break;
			}
			switch (gameAction) {
			case Canvas.UP:
				if (selected == 0)
					return;
				--selected;
				break;
			case Canvas.DOWN:
				// Stops at the last entry or before a zero score, so only the run of nonzero
				// scores from the top can be reached.
				if (selected > App.getInstance().license.scores.length - 2 || App.getInstance().license.scores[selected + 1] == 0)
					return;
				++selected;
				break;
			default:
				return;
			}
			repaintScreen();
			serviceRepaints();
		}
	}

	protected void update() {
		if (blinkPhase > 0) {
			// The timer is reset to 5 and fires when it drops below 0, so each blink phase lasts
			// six update calls.
			if (--blinkTimer < 0) {
				blinkTimer = 5;
				--blinkPhase;
				repaintScreen();
				serviceRepaints();
			}
		}
	}

	/**
	 * Returns -1 when the text fits, otherwise the longest prefix length whose text plus "..."
	 * fits, never less than 0.
	 */
	protected static int truncateIndex(String text, Font font, int maxWidth) {
		if (TextUtil.measureWidth(text) <= maxWidth)
			return -1;
		int i = text.length() - 1;
		while (i > 0 && TextUtil.measureWidth(text.substring(0, i) + "...") > maxWidth)
			--i;
		return i;
	}

	// Builds the scrambled 15-digit SMS code that encodes the given value.
	protected String generateCode(int score) {
		final byte order[] = { 7, 12, 3, 10, 6, 13, 9, 0, 4, 1, 11, 5, 14, 8, 2 };
		byte code[] = new byte[15];

		// Slot order[0] holds a random key k from 1 to 9; slot order[k] holds (digit count + k)
		// mod 10.
		code[order[0]] = (byte) (Math.abs(App.getInstance().game.random.nextInt()) % 9 + 1);
		int i = code[order[0]];
		int len = 0;
		for (int rest = score; rest > 0; rest /= 10)
			++len;
		code[order[i]] = (byte) ((len + code[order[0]]) % 10);
		int sum = 0;
		len = 0;
		// Walks i forward from k and wraps to 1, never 0, writing the score's digits from least
		// significant. For up to eight digits the padding, three flag bytes and two checksum
		// digits fill all 13 remaining slots. Example: score 305 with k=2 puts 5,0,3 at
		// order[3..5] with sum 8, pads i to 10, puts the flags at order[11..13], 8 at order[14],
		// and 0 at order[1].
		for (int rest = score; rest > 0; rest /= 10) {
			if (++i >= order.length)
				i = 1;
			code[order[i]] = (byte) (rest % 10);
			sum += code[order[i]];
			++len;
		}
		for (; len < 8; ++len)
			if (++i >= order.length)
				i = 1;
		for (int c = 0; c < 3; ++c) {
			if (++i >= order.length)
				i = 1;
			code[order[i]] = GameData.flagBytes[c];
		}

		for (int s = 0; s < 2; ++s) {
			if (++i >= order.length)
				i = 1;
			code[order[i]] = (byte) (sum % 10);
			sum /= 10;
		}

		// Replaces each digit in place with (own + next) mod 10 as an ASCII digit; code[i+1] is
		// still unmixed when it is read. The last digit is only converted.
		for (i = 0; i < code.length - 1; ++i)
			code[i] = (byte) ((code[i] + code[i + 1]) % 10 + '0');
		code[i] += '0';
		System.out.println("Code: " + new String(code));
		String result = new String(code, 0, 3) + " " + new String(code, 3, 3) + "\n"
				+ new String(code, 6, 3) + " " + new String(code, 9, 3) + " "
				+ new String(code, 12, 3);
		return result;
	}
}
