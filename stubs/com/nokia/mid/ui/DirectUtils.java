/*
 * Stand-in for the phone's com.nokia.mid.ui.DirectUtils: the DirectGraphics it returns draws
 * through MIDP 2.0 Graphics (drawRegion with Sprite transforms, ARGB images).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform = Sprite.TRANS_NONE;
                if (manipulation == FLIP_HORIZONTAL) {
                    transform = Sprite.TRANS_MIRROR;
                } else if (manipulation == FLIP_VERTICAL) {
                    transform = Sprite.TRANS_MIRROR_ROT180;
                } else if (manipulation == ROTATE_180) {
                    transform = Sprite.TRANS_ROT180;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                        anchor);
            }

            public void drawPixels(short[] pixels, boolean transparency, int offset,
                    int scanlength, int x, int y, int width, int height, int manipulation,
                    int format) {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        // Each 4-bit channel n becomes the byte n * 17 (0xF -> 0xFF).
                        argb[row * width + col] = ((p >> 12) & 0xF) * 0x11000000
                                | ((p >> 8) & 0xF) * 0x110000 | ((p >> 4) & 0xF) * 0x1100
                                | (p & 0xF) * 0x11;
                    }
                }
                // An ARGB image rather than drawRGB: MicroEmulator's drawRGB stores the pixels
                // without blending them, so 4444 alpha would be lost.
                g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
