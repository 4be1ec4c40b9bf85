import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏画面: forwards paint and keys to ClassA and offers each of its jobs from a menu whose
 * texts and boxes come from the config block.
 */
public class GameScreen extends Canvas implements Runnable {
    private GameMIDlet midlet;
    ClassA classA;
    private int nextTrack;

    public GameScreen(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        classA = new ClassA(this);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Half-transparent bar behind the soft keys.
        classA.fillTiled(g, 0, getHeight() - classA.fontHeight - 6, getWidth(),
                classA.fontHeight + 6, 0x36a, 8);
        classA.paint(g);
    }

    protected void keyPressed(int keyCode) {
        classA.handleKey(keyCode);
    }

    private String[] readStrings(int entry, int count) {
        String[] strings = new String[count];
        for (int i = 0; i < count; i++) {
            strings[i] = classA.readStringEntry(entry, i);
        }
        return strings;
    }

    public void run() {
        // Config entry 0 holds rows of four 2-byte values: the menu box, the icon dialog box, then
        // the counts of menu labels, scroll lines, image menu labels and music tracks.
        int[] menuBox = classA.readIntTable(0, 0, 8, 2);
        int[] dialogBox = classA.readIntTable(0, 1, 8, 2);
        int[] counts = classA.readIntTable(0, 2, 8, 2);
        String[] menu = readStrings(1, counts[0]);
        String[] texts = readStrings(2, 5);
        String[] scrollLines = readStrings(3, counts[1]);
        String[] labels = readStrings(4, counts[2]);
        while (true) {
            switch (classA.showList(menu, menuBox[0], menuBox[1], menuBox[2], menuBox[3])) {
            case -1:
                classA.stopTrack();
                midlet.exit();
                return;
            case 0:
                classA.showOverlayText(texts[0], dialogBox[0], dialogBox[1], dialogBox[2],
                        dialogBox[3], new ClassB(classA.loadImage(ClassA.RES_SEGMENT_B, 0)));
                break;
            case 1:
                classA.showBottomText(texts[1]);
                break;
            case 2:
                classA.showCenteredText(texts[2]);
                break;
            case 3:
                classA.showImageMenu(labels, classA.loadImage(ClassA.RES_OBJECT_GIF, 0), null, null);
                break;
            case 4:
                classA.showScrollList(scrollLines);
                break;
            case 5:
                classA.flashMessage(texts[3]);
                ClassA.sleepMs(1000);
                break;
            case 6:
                classA.playTrack(nextTrack);
                nextTrack = (nextTrack + 1) % counts[3];
                break;
            case 7:
                classA.stopTrack();
                break;
            case 8:
                int result = classA.downloadPack(1);
                if (result != 0) {
                    classA.showCenteredText(new StringBuffer(texts[4]).append(result).toString());
                    break;
                }
                // Read back from the record store: a string from the LZ record 4 and the image
                // of record 2.
                InputStream in = classA.openResource(ClassA.RES_COMPRESSED, 20);
                classA.readUnsigned(in, 2);
                classA.showOverlayText(classA.readUtfString(in), dialogBox[0], dialogBox[1],
                        dialogBox[2], dialogBox[3],
                        new ClassB(classA.loadImage(ClassA.RES_OBJECT_GIF, 61)));
                break;
            }
        }
    }
}
