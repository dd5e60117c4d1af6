// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no reachable registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pixel access to a Graphics in the 444 format: one short a pixel, 4 bits each of red, green and
 * blue.
 */
public class DirectGraphics {

    public static final int TYPE_USHORT_444_RGB = 444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public int getNativePixelFormat() {
        return TYPE_USHORT_444_RGB;
    }

    /**
     * Draws a width by height block of 444 pixels at x, y. The transparency and manipulation
     * arguments are taken as none.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
            int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                rgb[row * width + col] = 0xFF000000 | (p & 0xF00) << 12 | (p & 0xF0) << 8
                        | (p & 0xF) << 4;
            }
        }
        graphics.drawRGB(rgb, 0, width, x, y, width, height, false);
    }

    /**
     * Reads back a width by height block at x, y of what has been drawn with this Graphics, from
     * the image behind the emulator's Graphics (org.microemu.device.DisplayGraphics.getImage,
     * called by name since the MIDlet's class loader holds its own copy of that interface).
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, int format) {
        int[] rgb = new int[width * height];
        Image image;
        try {
            image = (Image) graphics.getClass().getMethod("getImage").invoke(graphics);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        image.getRGB(rgb, 0, width, x + graphics.getTranslateX(), y + graphics.getTranslateY(),
                width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = rgb[row * width + col];
                pixels[offset + row * scanlength + col] =
                        (short) ((p >> 12 & 0xF00) | (p >> 8 & 0xF0) | (p >> 4 & 0xF));
            }
        }
    }
}
