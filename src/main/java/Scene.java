/*
 * Base type for the screens GameScreen shows. Every callback does nothing by default, and the two
 * repaint helpers forward to App.display.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Scene
{
    protected void draw(Graphics graphics) {
    }
    protected void handleKey(int keyCode, boolean starKey, boolean hashKey) {
    }
    protected void onKeyReleased(int keyCode) {
    }
    protected void update() {
    }
    protected void onResume() {
    }
    protected void repaintScreen() {
        App.display.repaint();
    }
    protected void serviceRepaints() {
        App.display.serviceRepaints();
    }
}
