package app.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The level's background map. Its record is entry 6 + level of /res/s.bin: byte tile sheet id,
 * short columns, short rows, short minY, short maxY (the walkable band, in pixels), then one byte
 * per tile, row by row: the sheet's cell drawn there.
 * init(tileSize, loopColumn, scrollMode): tileSize is the tiles' size in pixels, the grid every
 * row and column snaps to; scrollMode 2 repeats the map sideways from loopColumn on, so the view
 * may scroll past its width without end; other modes draw the map once.
 * The two loaded parts, the tile sheet and the tiles, are kept for the next level when
 * setScroll says so before release, and read again otherwise.
 */
public final class TileMap
{
	private static int keepSheet;
	private static int keepTiles;
	private static TileSheet sheet;
	private static byte[] tiles;
	private static int columns;
	private static int rows;
	private static int bandTop;
	private static int bandBottom;

	public int minY;
	public int maxY;
	private int viewWidth;
	private int viewHeight;
	private int tileSize;
	private int loopColumn;
	private int scrollMode;
	private int scrollX;
	private int scrollY;

	public TileMap(int width, int height)
	{
		viewWidth = width;
		viewHeight = height;
	}

	public final void init(int tileSize, int loopColumn, int scrollMode)
	{
		this.tileSize = tileSize;
		this.loopColumn = loopColumn;
		this.scrollMode = scrollMode;
		try {
			DataInputStream input = GameMIDlet.openResourceAt("/res/s.bin", 6 + Level.currentLevel);
			int sheetId = GameMIDlet.readByte(input);
			if (sheet == null)
				sheet = TileSheet.load(sheetId);
			if (tiles == null)
			{
				columns = GameMIDlet.readShort(input);
				rows = GameMIDlet.readShort(input);
				bandTop = GameMIDlet.readShort(input);
				bandBottom = GameMIDlet.readShort(input);
				tiles = new byte[columns * rows];
				input.readFully(tiles);
			}
			input.close();
		} catch (Exception ex) {}
		minY = bandTop;
		maxY = bandBottom;
	}

	public static final void setScroll(int keepSheet, int keepTiles)
	{
		TileMap.keepSheet = keepSheet;
		TileMap.keepTiles = keepTiles;
	}

	public final void release()
	{
		if (keepSheet == 0)
			sheet = null;
		if (keepTiles == 0)
			tiles = null;
	}

	public final int getWidth()
	{
		return columns * tileSize;
	}

	public final int getHeight()
	{
		return rows * tileSize;
	}

	public final void clear()
	{
		scrollX = 0;
		scrollY = 0;
	}

	public final void scrollTo(int x, int y)
	{
		scrollX = x;
		scrollY = y;
	}

	public final void paint(Graphics g)
	{
		g.setClip(0, 0, viewWidth, viewHeight);
		for (int row = scrollY / tileSize; row < rows && row * tileSize < scrollY + viewHeight; row++)
		{
			for (int col = scrollX / tileSize; col * tileSize < scrollX + viewWidth; col++)
			{
				int c = col;
				if (c >= columns)
				{
					if (scrollMode != 2)
						break;
					c = loopColumn + (c - columns) % (columns - loopColumn);
				}
				sheet.draw(g, col * tileSize - scrollX, row * tileSize - scrollY, tiles[row * columns + c] & 0xFF, 0, 0);
			}
		}
	}
}
