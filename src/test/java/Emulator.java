import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.impl.DeviceImpl;

/**
 * Starts GameMIDlet in MicroEmulator's headless host, as a user would, and drives its screen:
 * keys go in through the emulator's display, painted frames come back from its display.
 */
public class Emulator {
    static MIDlet midlet;
    private static GameScreen menuScreen;
    static volatile int paints;
    private static int[] frame = new int[176 * 220];

    /** The MIDlet's own screen, made current with its menu up; starts the MIDlet once. */
    static GameScreen menu() {
        if (midlet == null) {
            start();
        }
        Display.getDisplay(midlet).setCurrent(menuScreen);
        waitUntil(() -> Display.getDisplay(midlet).getCurrent() == menuScreen
                && menuScreen.classA.state == ClassA.MODE_LIST);
        nextPaint();
        return menuScreen;
    }

    private static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        ((NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent())
                .addDisplayRepaintListener(image -> {
                    synchronized (frame) {
                        image.getRGB(frame, 0, 176, 0, 0, 176, 220);
                        paints++;
                    }
                });
        waitUntil(() -> Display.getDisplay(midlet).getCurrent() instanceof GameScreen);
        menuScreen = (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    /**
     * A second game screen of the started MIDlet, made current, whose ClassA the test thread
     * calls as the game's own thread does; the menu's thread stays idle on the first screen.
     */
    static GameScreen newScreen() {
        if (midlet == null) {
            start();
        }
        GameScreen screen = new GameScreen((GameMIDlet) midlet);
        int seen = paints;
        Display.getDisplay(midlet).setCurrent(screen);
        waitUntil(() -> Display.getDisplay(midlet).getCurrent() == screen && paints > seen);
        return screen;
    }

    /** A key as the emulator delivers it: handled later on the UI thread. */
    static void key(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        ClassA.sleepMs(150);
    }

    /** Runs a blocking show* call on a thread of its own, as the game does. */
    static FutureTask<Integer> call(Callable<Integer> blocking) {
        FutureTask<Integer> task = new FutureTask<Integer>(blocking);
        new Thread(task).start();
        return task;
    }

    /** What a call from call() returned, once a key has ended it. */
    static int result(FutureTask<Integer> task) throws Exception {
        return task.get(10, TimeUnit.SECONDS);
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ClassA.sleepMs(20);
        }
    }

    /** Waits for a frame painted from now on. */
    static void nextPaint() {
        int seen = paints;
        waitUntil(() -> paints > seen + 1);
    }

    /** The pixel at x, y of the last frame the emulator painted, as 0xRRGGBB. */
    static int pixel(int x, int y) {
        synchronized (frame) {
            return frame[y * 176 + x] & 0xffffff;
        }
    }

    /** Whether the last frame has a bright (text) pixel in x0 <= x < x1, y0 <= y < y1. */
    static boolean drawn(int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int p = pixel(x, y);
                if ((p & 0xc0c0c0) == 0xc0c0c0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The pixel at x, y of an image, as 0xAARRGGBB. */
    static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }
}
