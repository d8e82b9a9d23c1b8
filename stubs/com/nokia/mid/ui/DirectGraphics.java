/*
 * Stand-in for the Nokia UI API's DirectGraphics (not served by any registry): the members the game
 * calls. A manipulation is FLIP_HORIZONTAL and FLIP_VERTICAL bits plus a rotation of 0, 90, 180 or
 * 270 degrees.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
