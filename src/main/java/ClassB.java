import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 对话框图标: the icon ClassA draws in the lower left corner of showOverlayText's box.
 */
public class ClassB {
    private Image image;

    public ClassB(Image image) {
        this.image = image;
    }

    public void draw(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
