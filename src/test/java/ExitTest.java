/*
 * Turns the sound off in the settings submenu, checks the menu text and GameScreen's flag, goes
 * back and exits, then reads the store anew to check that musicOn was saved as off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void soundSwitchedInSettingsIsSavedOnExit() {
        App app = Phone.startToMenu();
        assertEquals("Звук вкл", app.menu.items[7].text);
        Phone.choose(4);
        Phone.choose(7);
        assertEquals("Звук выкл", app.menu.items[7].text);
        assertFalse(GameScreen.isMusicOn());
        Phone.choose(9);
        Phone.choose(6);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != app);
        assertFalse(new License().musicOn);
    }
}
