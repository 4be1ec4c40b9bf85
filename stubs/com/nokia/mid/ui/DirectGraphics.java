/*
 * Stand-in for the phone's com.nokia.mid.ui.DirectGraphics, with the members ClassA calls.
 * DirectUtils.getDirectGraphics returns the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_180 = 180;

    /** manipulation: 0, FLIP_HORIZONTAL, FLIP_VERTICAL or ROTATE_180. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** Draws 16-bit pixels; format 4444 (0xARGB), manipulation 0. */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
