/*
 * Checks the running MIDlet through its menu screen. It covers the state after start-up, a walk
 * through every menu entry that ends with the MIDlet's exit, and the config tables and strings. It
 * also covers coordinate conversion both ways and the frame and blended fill drawn into off-screen
 * images.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

import org.junit.Test;

public class StartTest {

    @Test
    public void startLoadsCornerTileConfigAndPlayersAndShowsTheMenu() {
        GameScreen screen = Emulator.menu();
        ClassA classA = screen.classA;
        // The screen matches the 176 by 220 frame that Emulator copies each paint into.
        assertEquals(176, classA.screenWidth);
        assertEquals(220, classA.screenHeight);
        assertEquals(8, classA.cornerTile.getWidth());
        assertEquals(Player.PREFETCHED, ClassA.firstPlayer.getState());
        assertEquals(Player.PREFETCHED, ClassA.secondPlayer.getState());
        assertEquals(Player.PREFETCHED, ClassA.thirdPlayer.getState());
        assertEquals(-1, ClassA.currentTrack);
        // The menu box from config entry 0 row 0, framed and filled, with its labels.
        assertArrayEquals(new int[] {20, 36, 136, 138}, classA.readIntTable(0, 0, 8, 2));
        // As x, y, width, height, the box spans 20..156 by 36..174: 140, 100 shows the fill, 21,
        // 37 the frame and 10, 10 the black outside.
        assertEquals(0x4b4b45, Emulator.pixel(140, 100));
        assertEquals(0xe79e00, Emulator.pixel(21, 37));
        assertEquals(0x000000, Emulator.pixel(10, 10));
    }

    @Test
    public void menuReachesEachJobAndBackEndsTheMidlet() {
        ClassA classA = Emulator.menu().classA;
        // Left soft, right soft and down close the three dialogs; left soft picks from the image
        // menu, and right soft leaves the scroll list.
        choose(0, classA, ClassA.MODE_DIALOG);
        assertNotNull(classA.iconSprite);
        Emulator.key(-6);
        choose(1, classA, ClassA.MODE_DIALOG);
        assertEquals(154, classA.boxWidth);
        Emulator.key(-7);
        choose(2, classA, ClassA.MODE_DIALOG);
        assertEquals(106, classA.boxWidth);
        Emulator.key(-2);
        choose(3, classA, ClassA.MODE_IMAGE_MENU);
        Emulator.key(-6);
        choose(4, classA, ClassA.MODE_SCROLL_LIST);
        assertEquals(12, classA.scrollLines.length);
        Emulator.key(-7);
        // The flash message's frame, left of the menu's, stays up while the menu waits after it.
        choose(5, classA, 0);
        Emulator.waitUntil(() -> Emulator.pixel(18, 115) == 0xdd8850);
        // nextTrack starts at 0, so entry 6 plays track 0, and entry 7 stops it.
        choose(6, classA, ClassA.MODE_LIST);
        Emulator.waitUntil(() -> ClassA.currentTrack == 0);
        choose(7, classA, ClassA.MODE_LIST);
        Emulator.waitUntil(() -> ClassA.currentTrack == -1);
        Emulator.waitUntil(() -> classA.state == ClassA.MODE_LIST);
        MIDlet midlet = Emulator.midlet;
        // Back on the menu ends the MIDlet. Clearing Emulator.midlet makes the next menu() start a
        // new one.
        Emulator.key(-7);
        Emulator.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        Emulator.midlet = null;
    }

    /** Moves down to a menu entry, selects it and waits for the state it leads to. */
    private static void choose(int entry, ClassA classA, int state) {
        Emulator.waitUntil(() -> classA.state == ClassA.MODE_LIST);
        for (int i = 0; i < entry; i++) {
            Emulator.key(-2);
        }
        // The assert holds only if each showList starts at entry 0.
        assertEquals(entry, classA.selectedIndex);
        Emulator.key(-6);
        Emulator.waitUntil(() -> classA.state == state);
    }

    @Test
    public void configBlockGivesBackItsTablesAndStrings() {
        ClassA classA = Emulator.menu().classA;
        assertArrayEquals(new int[] {8, 130, 160, 62}, classA.readIntTable(0, 1, 8, 2));
        // Row 2 holds the counts: 9 menu labels, 12 scroll lines, 3 image labels and 4 tracks.
        assertArrayEquals(new int[] {9, 12, 3, 4}, classA.readIntTable(0, 2, 8, 2));
        assertEquals("图标对话框", classA.readStringEntry(1, 0));
        assertEquals("安装资源包", classA.readStringEntry(1, 8));
        assertEquals("第12行：上下键滚动，右软键返回。", classA.readStringEntry(3, 11));
    }

    @Test
    public void coordinatesDecodeAndEncodeBothWays() {
        ClassA classA = Emulator.menu().classA;
        classA.tileSize = 2;
        assertArrayEquals(new int[] {3, 1}, classA.decodeDeltas(new int[] {0, 12}));
        assertArrayEquals(new int[] {0, 12}, classA.encodeDeltas(new int[] {3, 1}));
        int[] into = new int[2];
        classA.decodeDeltasInto(-30, 7, into);
        assertArrayEquals(classA.decodeDeltas(new int[] {-30, 7}), into);
    }

    @Test
    public void drawFrameMirrorsTheCornerTileAndFillTiledBlends4444() {
        ClassA classA = Emulator.menu().classA;
        // The shared screen's corner tile is put back in finally, so later tests draw with the
        // real one.
        Image oldTile = classA.cornerTile;
        // A 3x3 tile with one white pixel at its top left shows each corner's transform.
        Image tile = Image.createImage(3, 3);
        Graphics t = tile.getGraphics();
        t.setColor(0x0000ff);
        t.fillRect(0, 0, 3, 3);
        t.setColor(0xffffff);
        t.fillRect(0, 0, 1, 1);
        classA.cornerTile = tile;
        Image image = Image.createImage(40, 30);
        try {
            classA.drawFrame(image.getGraphics(), 0, 0, 40, 30);
        } finally {
            classA.cornerTile = oldTile;
        }
        // The tile's white pixel lands on the outer corner in all four corners, so each copy is
        // mirrored outwards.
        assertEquals(0xffffffff, Emulator.pixel(image, 0, 0));
        assertEquals(0xffffffff, Emulator.pixel(image, 39, 0));
        assertEquals(0xffffffff, Emulator.pixel(image, 0, 29));
        assertEquals(0xffffffff, Emulator.pixel(image, 39, 29));
        assertEquals(0xff0000ff, Emulator.pixel(image, 2, 2));
        assertEquals(0xff4b4b45, Emulator.pixel(image, 20, 15));

        Image fill = Image.createImage(10, 10);
        Graphics g = fill.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 10, 10);
        // The stub widens the 4-bit alpha 8 to 8 * 17 = 0x88, so red 0xFF over black gives
        // 0x880000 on x 2..5, y 3..7.
        classA.fillTiled(g, 2, 3, 4, 5, 0xF00, 8);
        // Half-transparent red over black on the 4x5 area, and nothing outside it.
        assertEquals(0xff880000, Emulator.pixel(fill, 2, 3));
        assertEquals(0xff880000, Emulator.pixel(fill, 5, 7));
        assertEquals(0xff000000, Emulator.pixel(fill, 6, 3));
        assertEquals(0xff000000, Emulator.pixel(fill, 2, 8));
    }
}
