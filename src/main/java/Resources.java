import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Набор картинок из одного файла ресурсов: число картинок, затем
 * у каждой длина и байты PNG. Номер картинки - её место в наборе,
 * считая с 1; у каждой картинки один кадр.
 */
public class Resources {

    protected Image[] images;

    public Resources(String name) {
        try {
            DataInputStream in = new DataInputStream(
              this.getClass().getResourceAsStream("/" + name));
            images = new Image[in.readInt()];
            for (int i = 0; i < images.length; i++) {
                byte[] png = new byte[in.readInt()];
                in.readFully(png);
                images[i] = Image.createImage(png, 0, png.length);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    protected Image getImage(int id, int frame) {
        return images[id - 1];
    }

    protected int getHeight(int id) {
        return images[id - 1].getHeight();
    }

    protected void drawIcon(Graphics g, int id, int x, int y, int anchor) {
        g.drawImage(images[id - 1], x, y, anchor);
    }

    protected void drawSprite(Graphics g, int id, int x, int y, int anchor, int frame) {
        drawIcon(g, id, x, y, anchor);
    }
}
