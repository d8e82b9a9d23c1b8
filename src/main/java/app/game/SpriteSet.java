package app.game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Loads one sprite record from the resource pack and draws its parts from a tile sheet shared by
 * every sprite with the same id. The static tables hold one tile sheet per sheet id (14 slots) and
 * the sheet id of each loaded record (23 slots).
 */
public final class SpriteSet {
    public static TileSheet[] sheets = new TileSheet[14];
    public static boolean[] sheetLoaded = new boolean[14];
    public static int[] sheetIds = new int[23];
    private short frameCount;
    private short[] partsPerFrame;
    private short[][] partIds;
    public byte[][] partDx;
    public byte[][] partDy;
    public short cellCount;
    private short[] cellPartCount;
    private short[][] cellParts;
    public byte[] cellTileX;
    public byte[] cellTileY;
    public byte[] cellWidth;
    public byte[] cellHeight;
    public byte[] cellU;
    public byte[] cellV;
    public byte[] cellPalette;
    public byte[] cellFlags;
    public short boundLeft;
    public short boundTop;
    public short boundRight;
    public short boundBottom;
    public short id;
    public TileSheet sheet;

    private SpriteSet() {}

    public final short getCellPartCount(final int idx) {
        return this.cellPartCount[idx];
    }

    /**
     * The cell argument carries flags as well as an index. Bit 31 flips horizontally, bit 30 flips
     * vertically, and the low 24 bits select the cell entry.
     */
    public final void draw(final Graphics g, int x, int y, int cell, final int frame, final int clipW, final int clipH) {
        final int flipH = cell & Integer.MIN_VALUE;
        final int flipV = cell & 1073741824;
        cell &= 16777215;

        // The entry chosen by cell and frame is itself an index into the per-frame part tables
        // (partsPerFrame, partIds, partDx, partDy).
        final short cellId = this.cellParts[cell][frame];
        for (int n = this.partsPerFrame[cellId], i = 0; i < n; ++i) {
            final short partId = this.partIds[cellId][i];

            int dx = this.partDx[cellId][i];
            int dy = this.partDy[cellId][i];
            // Mirroring the offsets mirrors the whole frame around (x, y). For example, a part at
            // dx 5 is drawn at x - 5 when flipped horizontally.
            if (flipH != 0) { dx = -dx; }
            if (flipV != 0) { dy = -dy; }

            // The same flip bits go to the sheet as well, so each part image is mirrored in place
            // too.
            this.sheet.draw(g, x + dx, y + dy, partId | flipH | flipV, clipW, clipH);
        }
    }

    /**
     * Fields are read strictly in file order, so any reordering breaks every read that follows.
     * Any exception is swallowed, and the sprite comes back with only the fields read so far. It
     * may then have no sheet.
     */
    public static final SpriteSet load(final int idx) {
        SpriteSet sprite = new SpriteSet();
        try {
            InputStream in = GameMIDlet.openResourceAt("/res/a.bin", idx);
            // The first byte is read and discarded.
            GameMIDlet.readByte(in);
            sprite.id = (short)GameMIDlet.readByte(in);
            // idx must be below 23 here, or this store throws.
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
                    // Part ids are stored as unsigned bytes, so a negative byte is shifted up by
                    // 256. For example, -1 becomes 255. The dx/dy offsets stay signed.
                    sprite.partIds[f][i] = (short)GameMIDlet.readByte(in);
                    if (sprite.partIds[f][i] < 0) {
                        sprite.partIds[f][i] += 256;
                    }
                    sprite.partDx[f][i] = GameMIDlet.readByte(in);
                    sprite.partDy[f][i] = GameMIDlet.readByte(in);
                }
            }

            // Four bytes are skipped between the frame table and the cell table.
            in.read(); in.read(); in.read(); in.read();

            sprite.cellCount = GameMIDlet.readShort(in);

            sprite.cellTileX = new byte[sprite.cellCount];
            sprite.cellTileY = new byte[sprite.cellCount];
            sprite.cellWidth = new byte[sprite.cellCount];
            sprite.cellHeight = new byte[sprite.cellCount];
            sprite.cellU = new byte[sprite.cellCount];
            sprite.cellV = new byte[sprite.cellCount];
            sprite.cellPalette = new byte[sprite.cellCount];
            sprite.cellFlags = new byte[sprite.cellCount];
            sprite.cellPartCount = new short[sprite.cellCount];
            sprite.cellParts = new short[sprite.cellCount][];

            for (int f = 0; f < sprite.cellCount; ++f) {
                sprite.cellTileX[f] = GameMIDlet.readByte(in);
                sprite.cellTileY[f] = GameMIDlet.readByte(in);
                sprite.cellWidth[f] = GameMIDlet.readByte(in);
                sprite.cellHeight[f] = GameMIDlet.readByte(in);
                sprite.cellU[f] = GameMIDlet.readByte(in);
                sprite.cellV[f] = GameMIDlet.readByte(in);
                sprite.cellPalette[f] = GameMIDlet.readByte(in);
                sprite.cellFlags[f] = GameMIDlet.readByte(in);
                sprite.cellPartCount[f] = GameMIDlet.readShort(in);
                sprite.cellParts[f] = new short[sprite.cellPartCount[f]];
                for (int i = 0; i < sprite.cellPartCount[f]; ++i) {
                    // Cell part entries are unsigned bytes, handled the same way as the part ids.
                    sprite.cellParts[f][i] = (short)GameMIDlet.readByte(in);
                    if (sprite.cellParts[f][i] < 0) {
                        sprite.cellParts[f][i] += 256;
                    }
                }
            }

            sprite.boundLeft = GameMIDlet.readShort(in);
            sprite.boundTop = GameMIDlet.readShort(in);
            sprite.boundRight = GameMIDlet.readShort(in);
            sprite.boundBottom = GameMIDlet.readShort(in);

            in.close();
            // The id must be 0..13 to index the sheet tables. A sheet is loaded only the first
            // time its id is seen and reused afterwards.
            sheetLoaded[sprite.id] = true;
            if (sheets[sprite.id] == null) {
                sheets[sprite.id] = TileSheet.load(sprite.id);
            }
            sprite.sheet = sheets[sprite.id];
        } catch (Exception ex) {}
        return sprite;
    }

    static {
        // Sheet 0 is marked loaded before any record is read.
        sheetLoaded[0] = true;
    }
}
