/*
 * A full-screen canvas passes painting, updates, key events and visibility changes on to the
 * current Scene, and plays MIDI tracks from one bundled resource. loadSounds reads eight byte
 * blocks, builds and realizes a player for each, then starts the sound thread in run. playTrack
 * only records a pending index under the class lock. On each 50 ms tick, run takes the same lock
 * and either starts the pending track or recreates one released player. stopTrack closes the
 * playing player and leaves its slot null for run to rebuild.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameScreen extends Canvas implements Runnable
{
    /**
     * smallFont and largeFont ask for the same medium system font, and titleFont is the same
     * object as largeFont.
     */
    protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
        Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    protected static final Font largeFont = Font.getFont(Font.FACE_SYSTEM,
        Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    protected static final Font titleFont = largeFont;

    protected static short cellWidth = 11;
    protected static short cellHeight = 11;

    /**
     * Resolved once when the class loads, using whatever App.getInstance() returns at that moment.
     */
    private static Display display = Display.getDisplay(App.getInstance());
    private static Scene currentScene = null;
    Command[] commands = new Command[] {null, null};
    protected static boolean paused = false;
    protected static boolean musicOn = true;
    protected static boolean soundOn = true;
    /**
     * Index of the player last started, or -1 when none is playing. It is read and written only
     * under the class lock, by stopTrack and run.
     */
    protected static int playingIndex = -1;
    /**
     * Byte lengths of the eight tracks stored back to back in /snd.res. loadSounds reads exactly
     * these counts in this order, so they must match the layout of the resource.
     */
    public static final int[] trackSizes = new int[] {54, 1780, 2095, 185, 174,
        1157, 614, 876};
    public static byte[][] trackData;
    public static Player[] players;
    /**
     * A request from playTrack that run consumes and resets to -1 on every tick.
     */
    public static int pendingTrack = -1;

    public GameScreen()
    {
        setFullScreenMode(true);
        display.setCurrent(this);
    }

    /**
     * Draws a small clock at the fixed point (66,88) with radius 5. The filled disc is 13 pixels
     * wide (5*2+3), one pixel larger than the 10-pixel outline on every side. The hands run from
     * the centre up to y 85 and right to x 68.
     */
    protected static void drawClock(Graphics graphics)
    {
        int x = 66;
        int y = 88;
        int radius = 5;
        graphics.setColor(16711422);
        graphics.fillArc(x - radius - 1, y - radius - 1, radius * 2 + 3, radius
            * 2 + 3, 0, 360);
        graphics.setColor(0);
        graphics.drawArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
        graphics.drawLine(x, y, x, y - radius + 2);
        graphics.drawLine(x, y, x + radius - 3, y);
    }

    protected static void drawLoading(Graphics graphics)
    {
        // Resets the clip to a fixed 132 by 176 area, so an earlier clip cannot limit the black
        // fill.
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 176);
        drawClock(graphics);
    }

    protected synchronized void paint(Graphics graphics)
    {
        // Nothing is drawn while the canvas is hidden or before a scene has been set.
        if (!this.isShown() || currentScene == null) {
            return;
        }
        currentScene.draw(graphics);
    }

    protected void setScene(Scene scene)
    {
        currentScene = scene;
        this.repaint();
        // serviceRepaints blocks until the queued paint has run, so the new scene is on screen
        // before setScene returns.
        this.serviceRepaints();
    }

    protected void updateScene()
    {
        if (!this.isShown() || currentScene == null) {
            return;
        }
        currentScene.update();
    }

    protected void keyReleased(int keyCode)
    {
        if (!this.isShown() || currentScene == null) {
            return;
        }
        currentScene.onKeyReleased(keyCode);
    }

    protected void keyPressed(int keyCode)
    {
        if (Math.abs(keyCode) == -1 || Math.abs(keyCode) == -4) {
            keyCode = Math.abs(keyCode);
        }
        if (!this.isShown() || currentScene == null) {
            return;
        }
        boolean starKey = false;
        boolean hashKey = false;
        // Soft keys are treated the same as '*' and '#'
        switch (keyCode)
        {
        case -4:
        case KEY_POUND:
            hashKey = true;
            break;
        case -1:
        case KEY_STAR:
            starKey = true;
            break;
        default:
            break;
        }
        // The raw keyCode is passed along with the flags, so a scene can still tell a soft key
        // from the star or pound key.
        currentScene.handleKey(keyCode, starKey, hashKey);
    }

    public void hideNotify()
    {
        paused = true;
        // The paused flag is what lets showNotify call onResume when the canvas comes back.
        App.getInstance().pauseApp();
    }

    public void showNotify()
    {
        App.getInstance().startApp();
        if (paused && currentScene != null) {
            currentScene.onResume();
        }
    }

    protected static void setMusicOn(boolean on)
    {
        // Only changes the flag. A track that is already playing keeps playing, and only later
        // playTrack calls are ignored.
        musicOn = on;
    }

    protected static boolean isMusicOn()
    {
        return musicOn;
    }

    /**
     * Holds the class lock, as run does, so it never interleaves with a sound tick. A failed close
     * is printed, but the slot is still cleared, and run's refill pass rebuilds it later.
     */
    protected static synchronized void stopTrack()
    {
        if (playingIndex == -1) {
            return;
        }
        try
        {
            players[playingIndex].close();
        }
        catch (Exception ex)
        {
            System.out.println(ex.toString());
        }
        players[playingIndex] = null;
        System.gc();
        playingIndex = -1;
    }

    protected void loadSounds()
    {
        try
        {
            // readFully either fills each array completely or throws. Any failure skips the rest
            // of the loading and falls to the outer handler, yet the sound thread below is still
            // started.
            trackData = new byte[8][];
            players = new Player[8];
            DataInputStream resourceAsStream = new DataInputStream(this
                .getClass().getResourceAsStream("/snd.res"));
            for (int i = 0; i < 8; i++)
            {
                trackData[i] = new byte[trackSizes[i]];
                resourceAsStream.readFully(trackData[i]);
            }
            resourceAsStream.close();
            for (int i = 0; i < 8; i++)
            {
                try
                {
                    // If createPlayer fails, the slot stays null and the realize call below throws
                    // a NullPointerException, which that handler catches. run recreates null slots
                    // later.
                    players[i] = Manager.createPlayer(new ByteArrayInputStream(
                        trackData[i], 0, trackSizes[i]), "audio/midi");
                }
                catch (Exception ex)
                {
                    System.out.println(ex.toString());
                }
                try
                {
                    players[i].realize();
                    continue;
                }
                catch (Exception ex)
                {
                    System.out.println(ex.toString());
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println(ex.toString());
        }
        new Thread(this).start();
    }

    protected static synchronized void playTrack(int track)
    {
        // With music off the request is dropped, and any request already pending is left as it is.
        if (!musicOn) {
            return;
        }
        // run acts on this within one 50 ms tick, and only the last call before a tick counts:
        // playTrack(2) followed by playTrack(5) plays only 5.
        pendingTrack = track;
    }

    // Sound thread: starts the requested track, otherwise recreates one
    // released player per tick.
    public void run()
    {
        while (true)
        {
            synchronized (GameScreen.class)
            {
                if (players != null)
                {
                    // An out-of-range request, or one whose player is currently null, goes to the
                    // refill branch. That branch scans for the first null slot and rebuilds at
                    // most one player per tick. The request itself is cleared at the end of the
                    // tick rather than retried.
                    if (pendingTrack <= -1 || pendingTrack >= 8
                        || players[pendingTrack] == null)
                    {
                        for (int i = 0; i < 8; i++)
                        {
                            if (players[i] == null)
                            {
                                try
                                {
                                    players[i] = Manager
                                        .createPlayer(
                                            new ByteArrayInputStream(
                                                trackData[i], 0,
                                                trackSizes[i]), "audio/midi");
                                }
                                catch (Exception ex)
                                {
                                    System.out.println(ex.toString());
                                }
                                try
                                {
                                    players[i].realize();
                                    // Breaking after the first null slot limits each tick to one
                                    // rebuild. A rebuild that failed leaves the slot null, so the
                                    // next tick tries it again.
                                    break;
                                }
                                catch (Exception ex)
                                {
                                    System.out.println(ex.toString());
                                    break;
                                }
                            }
                        }

                    }
                    else
                    {
                        if (playingIndex != -1)
                        {
                            // Switching tracks closes the old player and nulls its slot, so the
                            // refill branch recreates it on later ticks.
                            if (playingIndex != pendingTrack)
                            {
                                try
                                {
                                    players[playingIndex].close();
                                }
                                catch (Exception ex)
                                {
                                    System.out.println(ex.toString());
                                }
                                players[playingIndex] = null;
                                System.gc();
                                playingIndex = -1;
                            }
                            else
                            {
                                try
                                {
                                    // When the same track is asked for again, stop followed by
                                    // start resumes from where the MIDP Player stopped instead of
                                    // rewinding.
                                    players[playingIndex].stop();
                                }
                                catch (Exception ex)
                                {
                                    System.out.println(ex.toString());
                                }

                            }
                        }
                        // prefetch runs only for a newly chosen player, since one that is already
                        // current has been prefetched before.
                        if (playingIndex != pendingTrack)
                        {
                            try
                            {
                                players[pendingTrack].prefetch();
                            }
                            catch (Exception ex)
                            {
                                System.out.println(ex.toString());
                            }
                        }
                        playingIndex = pendingTrack;
                        try
                        {
                            players[playingIndex].start();
                        }
                        catch (Exception ex)
                        {
                            System.out.println(ex.toString());
                        }
                    }

                }
                // Cleared on every tick, even when players is still null.
                pendingTrack = -1;
                try
                {
                    // wait releases the class lock, which lets playTrack and stopTrack run between
                    // ticks. Nothing calls notify on this monitor, so each tick simply ends after
                    // 50 ms.
                    GameScreen.class.wait(50L);
                }
                catch (Exception ex1)
                {
                }
            }
        }
    }

    protected static void checkSound()
    {
        if (!soundOn) {
            return;
        }
    }
}
