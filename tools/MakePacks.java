/*
 * Builds every resource pack as little-endian byte arrays: helper builders turn the tables in main
 * into entries, and pack wraps each list in a table of offsets and writes the file. main writes
 * logo.bin, sound.bin, t.bin, a.bin, s.bin and string.bin in turn, after making the output
 * directory. Sprite sets name t.bin sheets by index and maps name sheets 4 to 8, so the order of
 * sheets in t.bin must match those numbers. In s.bin the six level records come first and the six
 * maps follow.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Makes the game's resource packs in src/main/resources/res (run from the project's root:
 * java tools/MakePacks.java). The layouts are those the game's loaders read; the art is a blank
 * placeholder: empty images, plain one-colour cells and silent sounds.
 */
public class MakePacks {
    /**
     * Pack names are appended straight to this path, so it must keep its trailing slash.
     */
    static final String OUT = "src/main/resources/res/";

    /** Little-endian writer. */
    static class Out extends ByteArrayOutputStream {
        /**
         * write keeps only the low 8 bits, so a negative offset such as -8 is stored as 0xF8; each
         * writer returns this so calls chain.
         */
        Out b(int v) { write(v); return this; }
        /**
         * Low byte first; s(0x1234) writes 34 12, and any bits above 16 are dropped.
         */
        Out s(int v) { write(v); write(v >> 8); return this; }
        /**
         * Two shorts, low half first: i(0x01020304) writes 04 03 02 01.
         */
        Out i(int v) { s(v); s(v >> 16); return this; }
        Out bytes(byte[] v) { write(v, 0, v.length); return this; }
    }

    /** int count, count offsets counted from the end of the table (the last one is the end), entries. */
    static void pack(String name, List<byte[]> entries) throws IOException {
        // The count is one more than the entries because the table ends with an extra offset;
        // entries of 3 and 5 bytes give count 3, offsets 0, 3, 8, then the 8 data bytes.
        Out o = new Out().i(entries.size() + 1);
        int offset = 0;
        for (byte[] e : entries) { o.i(offset); offset += e.length; }
        // The closing offset equals the total data length, so each entry's size is the gap between
        // neighbouring offsets.
        o.i(offset);
        for (byte[] e : entries) o.bytes(e);
        // An existing file is overwritten, and try-with-resources closes the stream even if
        // writing throws.
        try (FileOutputStream f = new FileOutputStream(OUT + name)) { o.writeTo(f); }
    }

    // ---- tile sheets (TileSheet.load) ----
    /** cells: {width, height, colour block}; blocks: one 4444 colour each, per palette. */
    static byte[] sheet(int[][] cells, int[][] palettes) {
        // The shared pixel area is as wide as the widest cell, rounded up to even, and as tall as
        // the tallest; a 5-wide cell makes it 6. The starting 2 by 1 keeps at least one byte when
        // there are no cells.
        int w = 2, h = 1;
        for (int[] c : cells) { w = Math.max(w, c[0] + c[0] % 2); h = Math.max(h, c[1]); }
        Out o = new Out().b(0).s(cells.length);
        // Each cell stores its colour block, two zero shorts, then width and height as single
        // bytes, so these must stay below 256.
        for (int[] c : cells) o.b(c[2]).s(0).s(0).b(c[0]).b(c[1]);
        // The block count comes from the first palette: a shorter later palette throws
        // ArrayIndexOutOfBoundsException, and extra colours in a longer one are left out.
        int blocks = palettes[0].length;
        o.b(palettes.length).b(blocks);
        for (int[] p : palettes)
            for (int blk = 0; blk < blocks; blk++)
                for (int n = 0; n < 16; n++) o.s(n == 1 ? p[blk] : 0);
        o.s(w).s(h);
        // Each 0x11 byte holds two pixel indexes of 1, so w / 2 * h bytes cover the area and every
        // pixel takes slot 1 of its block.
        for (int n = 0; n < w / 2 * h; n++) o.b(0x11);
        return o.toByteArray();
    }

    // ---- sprite sets (SpriteSet.load) ----
    /**
     * frames: {sheet cell, dx, dy}, one part each; cells: {boxL, boxR, boxT, boxB, hitL, hitR,
     * hitT, hitB, frame, ticks}; bounds: {minX, maxX, minY, maxY}.
     */
    static byte[] spriteSet(int sheetId, int[][] frames, int[][] cells, int[] bounds) {
        Out o = new Out().b(0).b(sheetId).s(frames.length);
        // Every frame has one part, and its cell, dx and dy go out as bytes, so the offsets must
        // fit -128 to 127.
        for (int[] f : frames) o.s(1).b(f[0]).b(f[1]).b(f[2]);
        o.i(0).s(cells.length);
        for (int[] c : cells) {
            for (int n = 0; n < 8; n++) o.b(c[n]);
            // ticks is written as a count followed by that many copies of the frame index; a cell
            // on frame 2 with 4 ticks adds 2, 2, 2, 2.
            o.s(c[9]);
            for (int n = 0; n < c[9]; n++) o.b(c[8]);
        }
        for (int v : bounds) o.s(v);
        return o.toByteArray();
    }

    /**
     * Flattens into the order spriteSet reads, with the frame at index 8 and the ticks at index 9.
     */
    static int[] cell(int[] box, int[] hit, int frame, int ticks) {
        return new int[] {box[0], box[1], box[2], box[3], hit[0], hit[1], hit[2], hit[3], frame, ticks};
    }

    /**
     * Shared by many cells; cell copies its values, so this array is never changed.
     */
    static final int[] NONE = {0, 0, 0, 0};

    // ---- levels (Level.create) and maps (TileMap.init) ----
    static final int CELL = 128, TILE = 16, COLS = 64, ROWS = 8, MIN_Y = 64, MAX_Y = 120;

    /**
     * The header is always 18 bytes (1+1+2+2+2+2+4+4), so level can recover the number of trailing
     * parameter bytes as length minus 18.
     */
    static byte[] trigger(int kind, int left, int right, int... params) {
        Out o = new Out().b(kind).b(0).s(left).s(0).s(right).s(CELL).i(0).i(0);
        for (int p : params) o.b(p);
        return o.toByteArray();
    }

    /**
     * Hero and boss templates are 8 bytes, and level records 8 - 7 = 1 extra byte; a fighter is 16
     * bytes, giving 9 extra bytes that end with its hp.
     */
    static byte[] hero(int x, int y, int onCloud) { return new Out().b(0).s(x).s(y).b(0).b(0).b(onCloud).toByteArray(); }
    static byte[] boss(int type, int x, int y, int subtype) { return new Out().b(type).s(x).s(y).b(0).b(0).b(subtype).toByteArray(); }
    static byte[] fighter(int type, int x, int y, int hp) {
        return new Out().b(type).s(x).s(y).b(5).b(0).s(y).s(0).s(0).s(0).b(hp).toByteArray();
    }

    /** Spawn cells of 128 x 128 px; the bonus level keeps every trigger in the first cell. */
    static byte[] level(int scrollMode, boolean bonus, byte[][] triggers, byte[][] templates) {
        // With scroll mode 2 the header gets two extra zero bytes, as the bonus level shows.
        Out o = new Out().s(CELL).s(CELL).b(scrollMode);
        if (scrollMode == 2) o.b(0).b(0);
        o.b(0).b(TILE).b(0).b(triggers.length);
        // Each trigger is preceded by its parameter count, and each template by the length of its
        // extra bytes.
        for (byte[] t : triggers) o.b(t.length - 18).bytes(t);
        o.b(templates.length);
        for (byte[] t : templates) o.b(t.length - 7).bytes(t);
        // There are 64 * 16 / 128 = 8 spawn cells across the map.
        for (int c = 0; c < COLS * TILE / CELL; c++) {
            Out in = new Out();
            for (int t = 0; t < triggers.length; t++) {
                // The low byte is masked because Java bytes are signed; left 350 is stored as
                // 0x5E, 0x01 and reads back as 94 | 256 = 350, which lands in cell 2.
                int left = (triggers[t][2] & 0xff) | triggers[t][3] << 8;
                // Triggers are listed by index within their cell, in trigger order; in a bonus
                // level they all go to cell 0.
                if ((bonus ? 0 : left / CELL) == c) in.b(t);
            }
            o.b(in.size()).bytes(in.toByteArray());
        }
        o.b(templates.length);
        // Lists every template index in order, so all templates are used.
        for (int t = 0; t < templates.length; t++) o.b(t);
        return o.toByteArray();
    }

    static byte[] map(int sheetId, int ground) {
        Out o = new Out().b(sheetId).s(COLS).s(ROWS).s(MIN_Y).s(MAX_Y);
        for (int r = 0; r < ROWS; r++)
            for (int c = 0; c < COLS; c++)
                o.b(r < MIN_Y / TILE ? (c % 8 == 0 ? 1 : 0) : ground + (r + c) % 2);
        return o.toByteArray();
    }

    // ---- strings (GameMIDlet.loadStrings) ----
    static byte[] section(String text) {
        // A zero short comes first, then every char as a 16-bit little-endian UTF-16 unit.
        Out o = new Out().s(0);
        for (char ch : text.toCharArray()) o.s(ch);
        return o.toByteArray();
    }

    /**
     * A message's place in this array is the number the triggers and templates use, so inserting
     * one shifts every later number.
     */
    static final String[] LEVEL_MESSAGES = {
        // level 1: idx 1, 0, 2, 3 from triggers, 4 (hero), 5 (boss)
        "黑风山下妖气冲天", "先打退这些小妖！", "前面就是黑风洞", "妖王就在洞口", "妖怪，还我袈裟来！", "有本事就来拿吧！",
        // level 2: idx 6, then 7 (boss), 8 (hero), 9 (boss at half hp)
        "山路崎岖，小妖成群", "哪里来的猴子？", "吃俺老孙一棒！", "好厉害，我先走了！",
        // level 3: idx 10, then 11 (boss), 12 (hero)
        "云雾中似有妖怪", "有种追上云端来！", "俺老孙这就来！",
        // level 4 (bonus): idx 13 (boss at half hp)
        "不好，快逃！",
        // level 5: idx 14, then 15 (hero)
        "火焰山热浪滚滚", "火妖已除，继续前进",
        // level 6: idx 16, then 17 (centred), 18 (hero)
        "最后的妖王就在此地", "袈裟终于夺回来了", "回去见师父吧！",
    };

    /**
     * Lines are joined with CRLF into one section.
     */
    static final String HELP = String.join("\r\n",
        "方向键或2/4/6/8 移动", "5 或确定键 攻击", "1 向左跳  3 向右跳", "7 切换召唤  9 召唤",
        "左/右软键 暂停/技能表", "站在物品上按5 拾取", "物品:生命 召唤 +3击点", "每关打败妖王过关",
        "击一 5    击二 55", "击三 555  击四 5555", "跳踢 跳起后 1或3", "踢二 踢三 连按1或3",
        "冲击 66   冲劈 665", "挑摔 走向敌人再按5", "招式需要足够的击点", "击中敌人增加击点和连击",
        "物品:", " 生命 补回生命", " 召唤 补回用过的召唤栏", " 召唤栏未用则+3击点",
        "召唤:", " 共四栏 每条命各用一次", " 7 选下一个未用的栏", " 9 唤出所选的帮手",
        "妖王在每关的尽头", "打败或赶走它即过关", "第四关奖励关 乘云前行", "地图会自己卷动",
        "生命为0 失去一条命", "每得200击点 多一条命", "命用完 游戏结束", "过关存档 继续从此关起");

    static final String ABOUT = String.join("\r\n",
        "横版格斗游戏", "", "128x128 屏幕", "MIDP 2.0", "", "美术为空白占位");

    public static void main(String[] args) throws IOException {
        // Creates any missing parent directories; if that fails, the first FileOutputStream
        // throws.
        new File(OUT).mkdirs();

        // logo.bin: 7 empty images
        List<byte[]> logos = new ArrayList<>();
        for (int n = 0; n < 7; n++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Each logo is a 1 by 1 PNG whose single pixel is fully transparent.
            ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", png);
            logos.add(png.toByteArray());
        }
        pack("logo.bin", logos);

        // sound.bin: 4 silent sounds
        List<byte[]> sounds = new ArrayList<>();
        // Each sound is 8 zero bytes.
        for (int n = 0; n < 4; n++) sounds.add(new byte[8]);
        pack("sound.bin", sounds);

        // t.bin: sheets 0 hero, 1 fighters, 2 bosses, 3 items, shots, effects and the HUD, 4-8 maps
        List<byte[]> sheets = new ArrayList<>();
        sheets.add(sheet(new int[][] {{16, 24, 0}, {28, 24, 1}, {24, 10, 0}, {16, 20, 1}},
                new int[][] {{0xf35c, 0xf7af}}));
        // Every palette in one sheet must hold the same number of blocks, here three each.
        sheets.add(sheet(new int[][] {{16, 24, 0}, {26, 24, 1}, {24, 10, 0}, {16, 24, 2}},
                new int[][] {{0xfc33, 0xfe66, 0xf888}, {0xf3a3, 0xf6d6, 0xf888}}));
        sheets.add(sheet(new int[][] {{24, 36, 0}, {40, 36, 1}, {36, 12, 0}, {24, 36, 2}},
                new int[][] {{0xf838, 0xfb6b, 0xf888}, {0xf830, 0xfb60, 0xf888}}));
        // Sprite frames pick cells by their index in this table; item frame 11 is {8, 8, 5} and
        // shot frame 29 is the last entry, {8, 8, 2}.
        int[][] fx = {
            {10, 10, 0}, {6, 6, 1}, {16, 4, 2}, {28, 8, 3}, {24, 24, 1}, {12, 12, 1}, {16, 16, 4}, {8, 8, 4},
            {8, 8, 0}, {8, 8, 3}, {8, 8, 4}, {8, 8, 5}, {8, 8, 0},
            {5, 7, 5}, {5, 7, 5}, {5, 7, 5}, {5, 7, 5}, {5, 7, 5}, {5, 7, 5}, {5, 7, 5}, {5, 7, 5}, {5, 7, 5}, {5, 7, 5},
            {6, 7, 1}, {16, 8, 5}, {16, 8, 5}, {6, 6, 5}, {10, 10, 5}, {8, 8, 5}, {8, 8, 2}};
        // The six colours match block indexes 0 to 5 used by the cells above.
        sheets.add(sheet(fx, new int[][] {{0xf0c0, 0xff80, 0x8000, 0xffff, 0xf0cf, 0xfff0}}));
        int[][] mapColours = {{0xf69c, 0xf47a, 0xf7a4, 0xf692},
            {0xfbbe, 0xf99c, 0xf886, 0xf775}, {0xf9cf, 0xfeef, 0xfdef, 0xfcdf}, {0xfa42, 0xf720, 0xfc62, 0xfb51},
            {0xf336, 0xf224, 0xf554, 0xf443}};
        for (int[] colours : mapColours) {
            int[][] tiles = new int[4][];
            for (int t = 0; t < 4; t++) tiles[t] = new int[] {TILE, TILE, t};
            // Five map sheets land at t.bin indexes 4 to 8, each with four 16 by 16 tiles that use
            // blocks 0 to 3.
            sheets.add(sheet(tiles, new int[][] {colours}));
        }
        pack("t.bin", sheets);

        // a.bin: 11 sprite sets by actor type
        int[] body = {-8, 8, -24, 0};
        int[] front = {0, 22, -22, -6};
        // An offset of minus half the width and minus the full height puts the origin at the
        // bottom centre of the cell; 16 by 24 gives -8, -24.
        int[][] heroFrames = {{0, -8, -24}, {1, -8, -24}, {2, -12, -10}, {3, -8, -20}};
        int[][] heroCells = {
            cell(body, NONE, 0, 4), cell(body, new int[] {0, 12, -20, -4}, 0, 4), cell(body, NONE, 0, 4),
            cell(body, NONE, 2, 4), cell(body, NONE, 2, 4), cell(body, NONE, 3, 2), cell(body, NONE, 3, 2),
            cell(body, NONE, 0, 4), cell(body, front, 1, 4), cell(body, front, 1, 1), cell(body, NONE, 1, 4),
            cell(body, front, 1, 5), cell(body, new int[] {0, 24, -22, -6}, 1, 6), cell(body, new int[] {0, 20, -20, 8}, 3, 2),
            cell(body, new int[] {0, 20, -20, 8}, 3, 2), cell(body, front, 1, 2), cell(body, NONE, 1, 2),
            cell(body, new int[] {-30, 4, -24, 0}, 1, 4), cell(body, new int[] {-128, 127, -128, 127}, 0, 8)};
        int[] bounds = {-30, 30, -40, 12};
        int[][] fighterFrames = {{0, -8, -24}, {1, -8, -24}, {2, -12, -10}, {3, -8, -24}};
        int[][] fighterCells = {
            cell(body, NONE, 0, 4), cell(body, NONE, 0, 4), cell(body, NONE, 2, 4), cell(body, NONE, 3, 4),
            cell(body, new int[] {0, 20, -22, -6}, 1, 6), cell(body, NONE, 0, 4)};
        int[] big = {-12, 12, -36, 0};
        int[][] bossFrames = {{0, -12, -36}, {1, -12, -36}, {2, -18, -12}, {3, -12, -36}};
        int[] reach = {0, 34, -30, -6};
        int[][] bossCells = {
            cell(big, NONE, 0, 4), cell(big, NONE, 0, 4), cell(big, NONE, 2, 4), cell(big, NONE, 3, 4),
            cell(big, reach, 1, 6), cell(big, NONE, 0, 4), cell(big, NONE, 1, 6), cell(big, reach, 1, 6)};
        int[] small = {-5, 5, -10, 0};
        int[][] itemFrames = {{0, -5, -10}, {11, -4, -12}};
        int[][] itemCells = new int[9][];
        // Nine item cells share one box; the first five show frame 0 and the rest frame 1.
        for (int n = 0; n < 9; n++) itemCells[n] = cell(small, new int[] {-6, 6, -10, 0}, n < 5 ? 0 : 1, 2);
        int[][] shotFrames = {{1, -3, -3}, {29, -4, -8}};
        int[][] shotCells = {cell(new int[] {-3, 3, -3, 3}, new int[] {-4, 4, -4, 4}, 0, 2),
            cell(new int[] {-4, 4, -8, 0}, new int[] {-4, 4, -8, 0}, 1, 2)};
        int[][] fxFrames = {{2, -8, -2}, {3, -14, -4}, {4, -12, -24}, {5, -6, -6}, {6, -8, -16}, {7, -4, -8}};
        int[][] fxCells = {
            cell(NONE, NONE, 0, 1), cell(NONE, NONE, 1, 1), cell(NONE, NONE, 1, 1), cell(NONE, NONE, 2, 6),
            cell(new int[] {-6, 6, -6, 6}, new int[] {-6, 6, -6, 6}, 3, 2), cell(NONE, NONE, 4, 2), cell(NONE, NONE, 4, 6),
            cell(NONE, NONE, 4, 2), cell(NONE, NONE, 2, 4), cell(NONE, NONE, 4, 2),
            cell(new int[] {-12, 12, -24, 0}, new int[] {-16, 16, -24, 4}, 2, 6), cell(NONE, NONE, 5, 2)};
        List<byte[]> sets = new ArrayList<>();
        sets.add(spriteSet(0, heroFrames, heroCells, bounds));
        // The loop counters only count: four identical fighter sets and three boss sets fill list
        // indexes 1 to 4 and 5 to 7, the type numbers the templates use.
        for (int t = 1; t <= 4; t++) sets.add(spriteSet(1, fighterFrames, fighterCells, bounds));
        for (int t = 5; t <= 7; t++) sets.add(spriteSet(2, bossFrames, bossCells, new int[] {-40, 40, -50, 14}));
        sets.add(spriteSet(3, itemFrames, itemCells, bounds));
        sets.add(spriteSet(3, shotFrames, shotCells, bounds));
        sets.add(spriteSet(3, fxFrames, fxCells, bounds));
        pack("a.bin", sets);

        // s.bin: 6 level records, then their maps (levels 1 and 2 share one map, levels 4 and 5 their tiles)
        int end = COLS * TILE;
        List<byte[]> levels = new ArrayList<>();
        levels.add(level(0, false, new byte[][] {
                trigger(2, 0, 200, 1),
                trigger(0, 208, 218, 1, 2, 0, 1, 1, 3),
                trigger(2, 340, 350, 0),
                trigger(0, 350, 360, 3, 4, 1, 4, 12, 3),
                trigger(0, 470, 480, 2, 3, 4, 4, 20, 3),
                trigger(2, 600, 610, 2),
                trigger(0, 610, 620, 4, 0, 0, 2, 3, 3),
                trigger(2, 730, 740, 3),
                trigger(1, 860, end, 0)},
            new byte[][] {hero(40, 96, 0), boss(5, 980, 96, 0), boss(7, 950, 76, 0), fighter(1, 160, 90, 3)}));
        levels.add(level(0, false, new byte[][] {
                trigger(2, 0, 200, 6),
                trigger(0, 208, 218, 1, 3, 0, 2, 2, 3),
                trigger(0, 470, 480, 2, 4, 1, 5, 11, 4),
                trigger(1, 860, end, 1)},
            new byte[][] {hero(40, 96, 0), boss(7, 980, 96, 1)}));
        levels.add(level(0, false, new byte[][] {
                trigger(2, 0, 200, 10),
                trigger(0, 350, 360, 3, 4, 2, 4, 21, 4),
                trigger(1, 860, end, 2)},
            new byte[][] {hero(40, 96, 0), boss(7, 980, 96, 2)}));
        levels.add(level(2, true, new byte[][] {
                trigger(0, 0, 128, 1, 2, 4, 4, 22, 3),
                trigger(1, 90, 128, 3)},
            new byte[][] {hero(40, 96, 1), boss(7, 104, 92, 3)}));
        levels.add(level(0, false, new byte[][] {
                trigger(2, 0, 200, 14),
                trigger(0, 350, 360, 1, 2, 0, 2, 0, 4),
                trigger(0, 610, 620, 3, 4, 1, 4, 13, 4),
                trigger(1, 860, end, 4)},
            new byte[][] {hero(40, 96, 0), boss(6, 980, 96, 4)}));
        levels.add(level(0, false, new byte[][] {
                trigger(2, 0, 200, 16),
                trigger(0, 350, 360, 1, 2, 3, 3, 2, 4),
                trigger(0, 610, 620, 1, 2, 4, 6, 23, 4),
                trigger(1, 860, end, 5)},
            new byte[][] {hero(40, 96, 0), boss(7, 980, 96, 5)}));
        // Map entries follow the six level records in level order, each with ground tiles 2 and 3.
        levels.add(map(4, 2));
        levels.add(map(4, 2));
        for (int sheetId = 5; sheetId <= 8; sheetId++) levels.add(map(sheetId, 2));
        pack("s.bin", levels);

        // string.bin: the levels' messages, the help pages, the about page
        StringBuilder messages = new StringBuilder();
        // Each message becomes '=', its length as two digits, then the text, so "有本事就来拿吧！" gives
        // "=08有本事就来拿吧！"; a message of 100 chars or more would get three digits.
        for (String m : LEVEL_MESSAGES) messages.append('=').append(String.format("%02d", m.length())).append(m);
        List<byte[]> strings = new ArrayList<>();
        // Sections go out in this order: messages, help, about.
        strings.add(section(messages.toString()));
        strings.add(section(HELP));
        strings.add(section(ABOUT));
        pack("string.bin", strings);
    }
}
