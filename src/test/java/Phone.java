import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs App in MicroEmulator's Headless host inside the test's JVM (one App a
 * JVM: surefire forks for every test class) and presses its keys as a player.
 */
class Phone {

    /**
     * The character codes of '*' and '#', which MIDP also uses as their key codes.
     */
    static final int STAR = 42;
    static final int HASH = 35;

    static App app;

    static App start(String... options) {
        String[] args = new String[options.length + 2];
        // The emulator loads App with the system class loader, so App and the tests share one set
        // of classes and statics.
        args[0] = "--usesystemclassloader";
        System.arraycopy(options, 0, args, 1, options.length);
        // The last argument names the MIDlet class to run.
        args[args.length - 1] = "App";
        Headless.main(args);
        // The test goes on only once the MIDlet and its display both exist.
        waitFor(() -> App.getInstance() != null && App.display != null);
        return app = App.getInstance();
    }

    // first start: the agreement, with '*' for yes and '#' for no
    static App startToAgreement() {
        start();
        waitFor(() -> App.display.isShown() && showing(app.textScreen)
          && app.textScreen.leftAction == 2);
        return app;
    }

    static App startToMenu() {
        startToAgreement();
        press(STAR);
        waitFor(() -> scene() == app.menu);
        return app;
    }

    static Scene scene() {
        try {
            // currentScene is reached by reflection, as a static field of GameScreen.
            Field current = GameScreen.class.getDeclaredField("currentScene");
            current.setAccessible(true);
            return (Scene) current.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static boolean showing(Scene shown) {
        return shown != null && scene() == shown;
    }

    static void press(int key) {
        // Every press is followed by its release, so no key stays down.
        App.display.keyPressed(key);
        App.display.keyReleased(key);
    }

    // presses a key on a text screen and waits until the screen has moved on
    static void next(int key) {
        String text = app.textScreen.text;
        Scene before = scene();
        press(key);
        // The text is compared by reference: any new text object or another scene counts as moving
        // on.
        waitFor(() -> app.textScreen.text != text || scene() != before);
    }

    // picks an entry of the shown menu by its place in GameData.menuItems
    static void choose(int item) {
        // Ten '2' presses reach the top of any shown list; then '8' moves on until the entry is
        // selected.
        for (int i = 0; i < 10; i++) press('2');
        for (int i = 0; i < 10 && app.menu.selected != item; i++) press('8');
        // Fails if the entry is not in the shown list.
        assertTrue("menu item " + item + " not shown", app.menu.selected == item);
        press('5');
    }

    // from the main menu into a new game: the ad and the intro texts, then the board
    static GameScreen2 newGame() {
        choose(1);
        waitFor(() -> scene() == app.textScreen);
        while (scene() == app.textScreen) next(STAR);
        waitFor(() -> scene() == app.game && !app.game.busy
          && app.game.state == 0);
        return app.game;
    }

    static void waitFor(BooleanSupplier condition) {
        // Each wait has a 15-second limit and polls every 10 ms; interrupts are ignored.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
    }
}
