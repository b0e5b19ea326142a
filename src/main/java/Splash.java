/*
 * Draws a splash screen with the first image of splash.res at the top left and a bar that fills in
 * proportion to progress; setProgress stores a new value and asks for a redraw.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Заставка с полосой загрузки: progress из steps шагов.
 */
public class Splash extends Scene {

    protected Resources resources;
    protected byte steps;
    protected byte progress = 0;

    public Splash(int steps) {
        this.steps = (byte) steps;
        resources = new Resources("splash.res");
    }

    protected void setProgress(byte progress) {
        this.progress = progress;
        repaintScreen();
        serviceRepaints();
    }

    protected void draw(Graphics g) {
        g.setClip(0, 0, 132, 176);
        resources.drawIcon(g, 1, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xfefefe);
        g.drawRect(15, 160, 101, 6);
        // Multiplying before dividing keeps integer precision: 5 of 10 steps gives 98*5/10 = 49
        // pixels.
        g.fillRect(17, 162, 98 * progress / steps, 3);
    }
}
