/*
 * Follows a first start: the splash progress is 1 while the agreement shows and 10 once '*'
 * accepts it and the menu appears, and status 1 is then saved. The splash and menu drawings are
 * checked for white pixels where the bar and the cursor frame are drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartShowsSplashAndAgreementThenMenu() {
        App app = Phone.startToAgreement();
        Splash splash = app.splash;
        assertTrue(app.textScreen.text.indexOf("ЛИЦЕНЗИОННОЕ") > 0);
        assertEquals(1, splash.progress);

        Phone.press(Phone.STAR);
        Phone.waitFor(() -> Phone.scene() == app.menu);
        assertEquals(10, splash.progress);
        assertNotNull(App.image);
        assertEquals(1, new License().status);

        // the splash picture with its bar, and the menu over its background
        Image screen = Image.createImage(132, 176);
        splash.draw(screen.getGraphics());
        assertEquals(0xfefefe, pixel(screen, 20, 163));
        app.menu.draw(screen.getGraphics());
        // x 8 is the left edge of the cursor frame; y 54 is 88 - 6 * 11 / 2 - 1, its top for six
        // items with a cell height of 11.
        assertEquals(0xfefefe, pixel(screen, 8, 54));
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, leaving plain RGB for comparison.
        return rgb[0] & 0xffffff;
    }
}
