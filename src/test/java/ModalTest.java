/*
 * Runs each blocking ClassA job on a fresh screen's ClassA. Emulator.call starts the job on a
 * thread of its own, and the test waits for the mode the job enters. It then sends keys through
 * the emulator and checks the state fields, the painted pixels and the value the job returns.
 * flashMessage and the music calls return at once, so they run on the test thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.FutureTask;

import javax.microedition.media.Player;

import org.junit.Test;

/** The blocking jobs, called on a thread of the test's as the game calls them, driven by keys. */
public class ModalTest {
    /**
     * Three labels, so wrapping shows between entry 0 and the last entry, 2.
     */
    static final String[] LABELS = {"one", "two", "three"};

    /**
     * Waiting for MODE_LIST makes the keys sent next reach the list, not arrive before it is up.
     */
    private static FutureTask<Integer> list(ClassA classA) {
        FutureTask<Integer> result = Emulator.call(() -> classA.showList(LABELS, 10, 60, 100, 60));
        Emulator.waitUntil(() -> classA.state == ClassA.MODE_LIST);
        return result;
    }

    @Test
    public void listWrapsSelectsAndGoesBack() throws Exception {
        ClassA classA = Emulator.newScreen().classA;
        FutureTask<Integer> result = list(classA);
        // Up from entry 0 wraps to 2, and down from 2 wraps to 0.
        Emulator.key(-1);
        assertEquals(2, classA.selectedIndex);
        Emulator.key(-2);
        assertEquals(0, classA.selectedIndex);
        // The keypad's 8 and 2 act as down and up: 0 to 1 to 2 and back to 1, which the left soft
        // key returns.
        Emulator.key(56);
        Emulator.key(56);
        Emulator.key(50);
        Emulator.key(-6);
        assertEquals(1, Emulator.result(result));

        result = list(classA);
        // The fire key returns the entry under the cursor, 0 in a new list.
        Emulator.key(-5);
        assertEquals(0, Emulator.result(result));

        // With back off and a title set, the list draws the title box and only the left soft key's
        // label, and the right soft key does nothing.
        classA.backDisabled = true;
        classA.message = "title";
        result = list(classA);
        Emulator.nextPaint();
        // The title box, and only the left soft key.
        assertEquals(0x4b4b45, Emulator.pixel(150, 30));
        assertTrue(Emulator.drawn(0, 200, 40, 220));
        assertFalse(Emulator.drawn(130, 200, 176, 220));
        Emulator.key(-7);
        assertEquals(ClassA.MODE_LIST, classA.state);
        Emulator.key(-6);
        assertEquals(0, Emulator.result(result));

        // No line resets the two fields, so the test expects the last list to have cleared them:
        // no title box, both soft keys, and -1 from the right one.
        result = list(classA);
        Emulator.nextPaint();
        assertEquals(0x000000, Emulator.pixel(150, 30));
        assertTrue(Emulator.drawn(130, 200, 176, 220));
        Emulator.key(-7);
        assertEquals(-1, Emulator.result(result));

        // With dismissOnScroll set, one move down ends the list with the entry it reached, 1.
        classA.dismissOnScroll = true;
        result = list(classA);
        Emulator.key(-2);
        classA.dismissOnScroll = false;
        assertEquals(1, Emulator.result(result));
    }

    @Test
    public void imageMenuDrawsBackgroundAndLabelAndIgnoresBack() throws Exception {
        ClassA classA = Emulator.newScreen().classA;
        FutureTask<Integer> result = Emulator.call(() -> classA.showImageMenu(LABELS,
                classA.loadImage(ClassA.RES_OBJECT_GIF, 0), null, null));
        Emulator.waitUntil(() -> classA.state == ClassA.MODE_IMAGE_MENU);
        Emulator.nextPaint();
        // Pixel 15, 15 of object image 0 is on screen, 16, 16 stays black, and a label is drawn
        // near the bottom.
        assertEquals(0x404040, Emulator.pixel(15, 15));
        assertEquals(0x000000, Emulator.pixel(16, 16));
        assertTrue(Emulator.drawn(60, 176, 100, 190));
        // The right soft key leaves the image menu open, and down moves to label 1, which the left
        // soft key returns.
        Emulator.key(-7);
        Emulator.key(-2);
        assertEquals(ClassA.MODE_IMAGE_MENU, classA.state);
        Emulator.key(-6);
        assertEquals(1, Emulator.result(result));
    }

    @Test
    public void dialogsWrapTextInTheirBoxAndCloseOnSoftKeysOrDown() throws Exception {
        ClassA classA = Emulator.newScreen().classA;
        String text = "Text long enough to wrap over three rows of the box and to go on past them, "
                + "so that not all of it is shown.";
        ClassB icon = new ClassB(classA.loadImage(ClassA.RES_SEGMENT_B, 0));
        FutureTask<Integer> result =
                Emulator.call(() -> classA.showOverlayText(text, 8, 130, 160, 62, icon));
        Emulator.waitUntil(() -> classA.state == ClassA.MODE_DIALOG);
        Emulator.nextPaint();
        // The icon at the lower left, text from 8 + 5 + 15 on three rows inside the frame.
        assertEquals(0x3197ff, Emulator.pixel(14, 167));
        assertFalse(Emulator.drawn(0, 130, 28, 192));
        assertTrue(Emulator.drawn(28, 135, 40, 147));
        assertTrue(Emulator.drawn(28, 167, 40, 179));
        assertFalse(Emulator.drawn(168, 130, 176, 192));
        // Up and keypad 5 leave the dialog open; down closes it.
        Emulator.key(-1);
        Emulator.key(53);
        assertEquals(ClassA.MODE_DIALOG, classA.state);
        Emulator.key(-2);
        // The overlay returns how many characters fit on its rows: more than 20, fewer than the
        // text's length, and equal to charsDrawn.
        int shown = Emulator.result(result);
        assertEquals(-2, classA.pressedKey);
        assertTrue(shown > 20 && shown < text.length());
        assertEquals(shown, classA.charsDrawn);

        result = Emulator.call(() -> classA.showBottomText(text));
        Emulator.waitUntil(() -> classA.state == ClassA.MODE_DIALOG);
        Emulator.nextPaint();
        assertEquals(0x4b4b45, Emulator.pixel(150, 145));
        assertTrue(Emulator.drawn(16, 97, 30, 109));
        assertFalse(Emulator.drawn(165, 92, 176, 152));
        Emulator.key(-7);
        assertEquals(0, Emulator.result(result));
        assertEquals(-7, classA.pressedKey);

        // 35 is (176 - 106) / 2, the box centred on the 176-wide screen.
        result = Emulator.call(() -> classA.showCenteredText(text));
        Emulator.waitUntil(() -> classA.state == ClassA.MODE_DIALOG);
        Emulator.nextPaint();
        // The box is 106 wide at x 35; text fills it from 40 up to its right edge.
        assertTrue(Emulator.drawn(40, 97, 52, 109));
        assertTrue(Emulator.drawn(110, 97, 141, 109));
        assertFalse(Emulator.drawn(141, 92, 176, 116));
        Emulator.key(-6);
        assertEquals(0, Emulator.result(result));
        assertEquals(-6, classA.pressedKey);
    }

    @Test
    public void flashMessagePaintsOnceAndReturns() {
        ClassA classA = Emulator.newScreen().classA;
        int before = Emulator.paints;
        // flashMessage returns without a key, with the state back to 0 and exactly one frame
        // painted.
        classA.flashMessage("flash");
        assertEquals(0, classA.state);
        assertEquals(before + 1, Emulator.paints);
        assertEquals(0x4b4b45, Emulator.pixel(140, 115));
        assertTrue(Emulator.drawn(22, 109, 40, 121));
    }

    @Test
    public void scrollListStopsAtBothEndsAndBackReturnsTheTopLine() throws Exception {
        ClassA classA = Emulator.newScreen().classA;
        FutureTask<Integer> result = Emulator.call(() -> classA.showScrollList(LABELS));
        Emulator.waitUntil(() -> classA.state == ClassA.MODE_SCROLL_LIST);
        Emulator.key(-1);
        assertEquals(0, classA.selectedIndex);
        for (int i = 0; i < 4; i++) {
            Emulator.key(-2);
        }
        assertEquals(2, classA.selectedIndex);
        Emulator.key(50);
        Emulator.key(-6);
        Emulator.key(-7);
        assertEquals(1, Emulator.result(result));
    }

    @Test
    public void musicPlaysPreloadedAndOnDemandTracksAndStops() throws Exception {
        ClassA classA = Emulator.newScreen().classA;
        classA.playTrack(1);
        assertEquals(1, ClassA.currentTrack);
        assertEquals(Player.STARTED, ClassA.secondPlayer.getState());
        long time = ClassA.secondPlayer.getMediaTime();
        ClassA.sleepMs(300);
        assertTrue(ClassA.secondPlayer.getMediaTime() > time);

        // Track 3 has no preloaded player: playing it puts secondPlayer back to PREFETCHED and
        // starts dynamicPlayer.
        classA.playTrack(3);
        assertEquals(Player.PREFETCHED, ClassA.secondPlayer.getState());
        Player track3 = ClassA.dynamicPlayer;
        assertEquals(Player.STARTED, track3.getState());
        classA.playTrack(0);
        assertEquals(Player.STARTED, ClassA.firstPlayer.getState());
        // Going back to track 3 after track 0 reuses the same dynamicPlayer object.
        classA.playTrack(3);
        assertTrue(track3 == ClassA.dynamicPlayer);
        assertEquals(Player.STARTED, track3.getState());
        // stopTrack sets currentTrack to -1 and leaves the track 3 player prefetched.
        classA.stopTrack();
        assertEquals(-1, ClassA.currentTrack);
        assertEquals(Player.PREFETCHED, track3.getState());
    }
}
