/*
 * Checks the music thread while the menu is shown: a second track asked for just after the first
 * starts must still be the one that plays, and painting must not be slowed down by the playing
 * music.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// the music plays in the sound thread while the menu is shown
public class SoundTest {

    @BeforeClass
    public static void start() {
        Phone.startToMenu();
    }

    @Test(timeout = 10000)
    public void trackAskedForJustAfterAnotherStartedPlays() {
        GameScreen.playTrack(2);
        while (GameScreen.playingIndex != 2) Thread.yield();
        GameScreen.playTrack(3);
        Phone.waitFor(() -> GameScreen.playingIndex == 3);
    }

    @Test
    public void screenPaintsWhileTheMusicPlays() {
        Image screen = Image.createImage(132, 176);
        long start = System.currentTimeMillis();
        for (int i = 0; i < 20; i++) App.display.paint(screen.getGraphics());
        // Twenty paints within 150 ms means under 7.5 ms each on average.
        assertTrue(System.currentTimeMillis() - start < 150);
    }
}
