/*
 * Loads and draws sprites built from several tiles. load reads one record from a packed resource:
 * frame tables listing tile parts with offsets, then per-cell boxes and the frame id for each tick
 * of each cell, then overall bounds. It then attaches the TileSheet for the record's sheet id,
 * loading that sheet only the first time. draw maps a cell and tick to a frame id and draws that
 * frame's parts from the sheet, mirroring offsets for the flip bits carried in the cell argument.
 */
package app.game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSet {
    /**
     * Shared by every SpriteSet and indexed by sheet id, so sets with the same id draw from one
     * TileSheet.
     */
    public static TileSheet[] sheets = new TileSheet[14];
    public static boolean[] sheetLoaded = new boolean[14];
    /**
     * Indexed by the resource index passed to load and holding the sheet id read for it.
     */
    public static int[] sheetIds = new int[23];
    private short frameCount;
    /**
     * Indexed by frame id: part count here, then tile ids and x/y offsets in partIds, partDx and
     * partDy.
     */
    private short[] partsPerFrame;
    private short[][] partIds;
    public byte[][] partDx;
    public byte[][] partDy;
    public short cellCount;
    /**
     * Indexed by cell: the number of ticks, then the frame id for each tick.
     */
    private short[] cellPartCount;
    private short[][] cellParts;
    /**
     * Each cell has two boxes, read box first and then hit, each as left, right, top and bottom.
     */
    public byte[] cellBoxLeft;
    public byte[] cellBoxRight;
    public byte[] cellBoxTop;
    public byte[] cellBoxBottom;
    public byte[] cellHitLeft;
    public byte[] cellHitRight;
    public byte[] cellHitTop;
    public byte[] cellHitBottom;
    public short boundMinX;
    public short boundMaxX;
    public short boundMinY;
    public short boundMaxY;
    public short id;
    public TileSheet sheet;

    private SpriteSet() {}

    /**
     * Number of ticks that draw accepts for this cell.
     */
    public final short getCellPartCount(final int idx) {
        return this.cellPartCount[idx];
    }

    public final void draw(final Graphics g, int x, int y, int cell, final int tick, final int palette, final int rotation) {
        // Bit 31 carries the horizontal flip and TileSheet.FLIP_Y the vertical flip; both are
        // passed on to the sheet with each part id.
        final int flipH = cell & Integer.MIN_VALUE;
        final int flipV = cell & TileSheet.FLIP_Y;
        // Keeps the low 24 bits as the cell index.
        cell &= 16777215;

        // The entry chosen by cell and tick is itself an index into the per-frame part tables
        // (partsPerFrame, partIds, partDx, partDy).
        final short frameId = this.cellParts[cell][tick];
        for (int n = this.partsPerFrame[frameId], i = 0; i < n; ++i) {
            final short partId = this.partIds[frameId][i];

            int dx = this.partDx[frameId][i];
            int dy = this.partDy[frameId][i];
            // Flipping mirrors part offsets around the anchor: dx 5 becomes -5, so a part drawn
            // right of x is drawn left of it.
            if (flipH != 0) { dx = -dx; }
            if (flipV != 0) { dy = -dy; }

            this.sheet.draw(g, x + dx, y + dy, partId | flipH | flipV, palette, rotation);
        }
    }

    /**
     * Returns a new set even on failure, because any exception is caught and the partly filled
     * object is returned.
     */
    public static final SpriteSet load(final int idx) {
        SpriteSet sprite = new SpriteSet();
        try {
            InputStream in = GameMIDlet.openResourceAt("/res/a.bin", idx);
            // The first byte is skipped.
            GameMIDlet.readByte(in);
            sprite.id = (short)GameMIDlet.readByte(in);
            sheetIds[idx] = sprite.id;
            sprite.frameCount = GameMIDlet.readShort(in);

            sprite.partsPerFrame = new short[sprite.frameCount];
            sprite.partIds = new short[sprite.frameCount][];
            sprite.partDx = new byte[sprite.frameCount][];
            sprite.partDy = new byte[sprite.frameCount][];

            for (int f = 0; f < sprite.frameCount; ++f) {
                sprite.partsPerFrame[f] = GameMIDlet.readShort(in);
                sprite.partIds[f] = new short[sprite.partsPerFrame[f]];
                sprite.partDx[f] = new byte[sprite.partsPerFrame[f]];
                sprite.partDy[f] = new byte[sprite.partsPerFrame[f]];
                for (int i = 0; i < sprite.partsPerFrame[f]; ++i) {
                    sprite.partIds[f][i] = (short)GameMIDlet.readByte(in);
                    // Part ids are stored as unsigned bytes, so a read of -1 becomes 255.
                    if (sprite.partIds[f][i] < 0) {
                        sprite.partIds[f][i] += 256;
                    }
                    sprite.partDx[f][i] = GameMIDlet.readByte(in);
                    sprite.partDy[f][i] = GameMIDlet.readByte(in);
                }
            }

            // Four bytes between the frame and cell tables are skipped.
            in.read(); in.read(); in.read(); in.read();

            sprite.cellCount = GameMIDlet.readShort(in);

            sprite.cellBoxLeft = new byte[sprite.cellCount];
            sprite.cellBoxRight = new byte[sprite.cellCount];
            sprite.cellBoxTop = new byte[sprite.cellCount];
            sprite.cellBoxBottom = new byte[sprite.cellCount];
            sprite.cellHitLeft = new byte[sprite.cellCount];
            sprite.cellHitRight = new byte[sprite.cellCount];
            sprite.cellHitTop = new byte[sprite.cellCount];
            sprite.cellHitBottom = new byte[sprite.cellCount];
            sprite.cellPartCount = new short[sprite.cellCount];
            sprite.cellParts = new short[sprite.cellCount][];

            for (int f = 0; f < sprite.cellCount; ++f) {
                sprite.cellBoxLeft[f] = GameMIDlet.readByte(in);
                sprite.cellBoxRight[f] = GameMIDlet.readByte(in);
                sprite.cellBoxTop[f] = GameMIDlet.readByte(in);
                sprite.cellBoxBottom[f] = GameMIDlet.readByte(in);
                sprite.cellHitLeft[f] = GameMIDlet.readByte(in);
                sprite.cellHitRight[f] = GameMIDlet.readByte(in);
                sprite.cellHitTop[f] = GameMIDlet.readByte(in);
                sprite.cellHitBottom[f] = GameMIDlet.readByte(in);
                sprite.cellPartCount[f] = GameMIDlet.readShort(in);
                sprite.cellParts[f] = new short[sprite.cellPartCount[f]];
                for (int i = 0; i < sprite.cellPartCount[f]; ++i) {
                    sprite.cellParts[f][i] = (short)GameMIDlet.readByte(in);
                    // Frame ids are stored as unsigned bytes too.
                    if (sprite.cellParts[f][i] < 0) {
                        sprite.cellParts[f][i] += 256;
                    }
                }
            }

            sprite.boundMinX = GameMIDlet.readShort(in);
            sprite.boundMaxX = GameMIDlet.readShort(in);
            sprite.boundMinY = GameMIDlet.readShort(in);
            sprite.boundMaxY = GameMIDlet.readShort(in);

            in.close();
            // The sheet is marked loaded and fetched once per id; later sets with the same id
            // reuse it.
            sheetLoaded[sprite.id] = true;
            if (sheets[sprite.id] == null) {
                sheets[sprite.id] = TileSheet.load(sprite.id);
            }
            sprite.sheet = sheets[sprite.id];
        } catch (Exception ex) {}
        return sprite;
    }

    static {
        // Sheet 0 counts as loaded from the start.
        sheetLoaded[0] = true;
    }
}
