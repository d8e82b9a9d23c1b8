/*
 * Part of the Nokia UI API stand-in: draws 4444 ARGB pixels with Graphics.drawRGB, flipped first,
 * then turned counter-clockwise by the manipulation's degrees, and clipped to the Graphics' clip.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

final class PixelGraphics implements DirectGraphics {
    private final Graphics g;

    PixelGraphics(Graphics g) {
        this.g = g;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        int turns = (manipulation & 0x1ff) / 90 % 4;
        int outW = turns % 2 == 0 ? width : height;
        int outH = turns % 2 == 0 ? height : width;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? (p >> 12 & 0xf) * 0x11 : 0xff;
                int c = a << 24 | (p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100 | (p & 0xf) * 0x11;
                int sx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                int sy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                for (int t = 0; t < turns; t++) {
                    int w = t % 2 == 0 ? width : height;
                    int turned = sy;
                    sy = w - 1 - sx;
                    sx = turned;
                }
                argb[sy * outW + sx] = c;
            }
        }
        // drawRGB here does not clip, so only the part inside the clip is handed on
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + outW, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + outH, g.getClipY() + g.getClipHeight());
        if (left < right && top < bottom)
            g.drawRGB(argb, (top - y) * outW + left - x, outW, left, top, right - left, bottom - top, true);
    }
}
