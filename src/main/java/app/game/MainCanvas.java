/*
 * Runs the whole game as one full-screen canvas whose paint method is a state machine: each
 * repaint advances the current state by one step, drawing splash screens, menus, text pages and
 * level loading, and in the running state it hands update and drawing to the stage. A background
 * thread paced by frameDelayMs requests repaints, and the painting flag keeps it from requesting
 * another frame while paint is still working. Key callbacks only write keyMask or switch state,
 * and paint reads and usually clears keyMask on the next frame, so a press acts once per frame.
 * Camera and view sizes are static fields in fixed point with 10 fractional bits.
 */
package app.game;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullCanvas implements Runnable
{
	/**
	 * Set by the constructor to the most recently created canvas, giving static access to it.
	 */
	public static MainCanvas instance;
	
	// Application states
	public int state;
	/**
	 * paint dispatches on these codes; a state with no case in paint draws nothing.
	 */
	public static final int STATE_INIT = 1;
	public static final int STATE_INIT_LEVEL = 2;
	public static final int STATE_MENU = 4;
	public static final int STATE_HELP = 6;
	public static final int STATE_HIGH_SCORE = 7;
	public static final int STATE_MOVE_LIST = 19;
	public static final int STATE_ABOUT = 20;
	public static final int STATE_ENDING = 21;
	public static final int STATE_RUNNING = 10;
	public static final int STATE_LEVEL_COMPLETE = 11;
	public static final int STATE_KNOCKED_OUT = 17;
	public static final int STATE_GAME_OVER = 18;
	
	// Input state
	public int keyMask; // 1 left, 2 right, 4 up, 8 down, 16 fire; 1 << 18 and 1 << 19 for the soft keys
	
	// Game systems
	public Level stage;
	public TileMap tileMap;
	// Camera position (in fixed point, 10 bits precision = 1024 per pixel)
	public static int cameraX, cameraY;
	/**
	 * View size in the same fixed point as the camera, so a 128-pixel screen gives 131072.
	 */
	public static int viewWidth, viewHeight;
	/**
	 * Per-frame camera step used only when the camera is farther than scrollLimit from its target;
	 * zero when it snapped straight to the target.
	 */
	public int cameraShift;
	public int mapWidth, mapHeight;
	/**
	 * True only while the camera sits left of stage.scrollMinX and is being pulled back to it.
	 */
	public boolean scrolling;
	/**
	 * Replaced by the real canvas size in the constructor, though much of the drawing below still
	 * uses fixed 128-pixel coordinates.
	 */
	public static int screenWidth = 128;
	public static int screenHeight = 128;
	/**
	 * Largest gap, in fixed point, that the camera closes by snapping in one frame: 10240 is 10
	 * pixels.
	 */
	public static int scrollLimit = 10240;
	/**
	 * Target frame period in milliseconds; run sleeps for part of whatever is left of it.
	 */
	protected long frameDelayMs = 60L;
	protected Thread thread;
	protected GameMIDlet midlet;
	/**
	 * volatile because the frame thread and the UI thread both read these flags.
	 */
	protected volatile boolean running;
	protected volatile boolean painting;
	public PlayerShip player;
	// State timer
	public int stateTimer;
	public boolean levelStarted;
	public int levelIndex;
	public int frameCount;
	private int introTimer;
	private int spriteFrame;
	private int spriteTick;
	private int scrollOffset;
	private int seqIndex;
	/**
	 * Values currently shown by the counting-up stat counters in drawIntro.
	 */
	private int shownPower;
	private int shownLives;
	private int shownCombo;
	/**
	 * Splash images held across frames of the loading screen and released before the menu opens.
	 */
	private Image logoTop;
	private Image logoMid;
	private Image logoBottom;
	/**
	 * 1-based index of the highlighted menu row.
	 */
	public int selectedItem;
	/**
	 * Used as the label index of the first menu row: 0 when the menu is a pause over a running
	 * game, 1 otherwise; 0 also makes that row resume play.
	 */
	public int continueFlag;
	public int itemCount;
	/**
	 * Maps each 1-based menu row to an action id, so a row can be dropped without renumbering the
	 * actions; slot 0 is unused.
	 */
	public int[] menuOrder;
	
	/**
	 * Starts the frame thread before setting running, so the loop only begins requesting frames
	 * once running is true; play begins in STATE_INIT.
	 */
	public MainCanvas(GameMIDlet midlet)
	{
		instance = this;
		this.midlet = midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();
		state = STATE_INIT;
		thread = new Thread(this);
		thread.start();
		running = true;
		painting = false;
		menuOrder = new int[8];
	}
	
	public final void run()
	{
		try
		{
			long startTime = System.currentTimeMillis();
			long currentTime = System.currentTimeMillis();
			while (thread != null)
			{
				if (running && !painting)
				{
					currentTime = System.currentTimeMillis();
					long elapsedTime;
					// Sleeps four fifths of what is left of the period, e.g. 20 ms elapsed of 60
					// gives a 32 ms sleep; the timestamp is taken again after repaint so the next
					// frame is measured from there.
					if ((elapsedTime = currentTime - startTime) < frameDelayMs)
						Thread.sleep((frameDelayMs - elapsedTime) * 4 / 5);
					repaint();
					currentTime = startTime = System.currentTimeMillis();
				}
			}
		} catch (Exception e) { }
	}
	
	/**
	 * Requires stage, tileMap and player to be set by the level-loading steps; places the player
	 * at the spawn from the first actor template and centres the camera on it.
	 */
	public final void initLevel()
	{
		viewWidth = (screenWidth << 10);
		viewHeight = (screenHeight << 10);
		mapWidth = tileMap.getWidth();
		mapHeight = tileMap.getHeight();
		mapWidth <<= 10;
		mapHeight <<= 10;
		// Reads the spawn pixel coordinates from template 0 and shifts them into fixed point.
		int playerX = GameMIDlet.bytesToInt(Level.actorTemplates[0], 1, 2);
		int playerY = GameMIDlet.bytesToInt(Level.actorTemplates[0], 3, 2);
		player.posX = (playerX << 10);
		player.posY = (playerY << 10);
		// Centres horizontally, then clamps to the map: a player at pixel 40 on a 128-pixel view
		// gives 40960 - 65536, clamped to 0. The vertical camera starts at the top.
		cameraX = player.posX - viewWidth / 2;
		cameraY = 0;
		if (cameraX > mapWidth - viewWidth)
			cameraX = mapWidth - viewWidth;
		if (cameraX < 0)
			cameraX = 0;
		// The stage and tile map are positioned in whole pixels, so the fractional bits are
		// dropped.
		int mapX = cameraX >> 10;
		int mapY = cameraY >> 10;
		stage.load(mapX, mapY);
		tileMap.clear();
		tileMap.scrollTo(mapX, mapY);
	}
	
	public final void updateCamera()
	{
		int targetX = stage.scrollMinX;
		// Left of scrollMinX the camera is pulled to it; right of it the camera follows the
		// player's centre; exactly at it, it follows only when stage.state is 0, otherwise it
		// stays locked.
		if (cameraX < stage.scrollMinX)
		{ targetX = stage.scrollMinX; scrolling = true; }
		else if (cameraX > stage.scrollMinX)
		{ targetX = player.posX - viewWidth / 2; scrolling = false; }
		else
		{
			if (stage.state == 0)
			{ targetX = player.posX - viewWidth / 2; }
			scrolling = false;
		}
		if (targetX < stage.scrollMinX)
			targetX = stage.scrollMinX;
		cameraShift = 0;
		// Gaps up to scrollLimit are closed at once; larger gaps move by the player's horizontal
		// velocity plus or minus 10 pixels, e.g. a 30-pixel gap with velX 0 moves 10 pixels this
		// frame.
		if (cameraX < targetX)
		{
			if (targetX - cameraX > scrollLimit)
				cameraShift = player.velX + scrollLimit;
			else
				cameraX = targetX;
		}
		else if (cameraX > targetX)
		{
			if (cameraX - targetX > scrollLimit)
				cameraShift = player.velX - scrollLimit;
			else
				cameraX = targetX;
		}
		cameraX += cameraShift;
		// Keeps the right edge of the view inside stage.scrollMaxX.
		if (cameraX + viewWidth > stage.scrollMaxX)
			cameraX = stage.scrollMaxX - viewWidth;
		// While timeUsed counts down, the camera alternates by 2 pixels horizontally and 4
		// vertically each frame to shake; the map clamps below can cut the shake short at the
		// edges.
		if (stage.timeUsed > 0)
		{
			if (frameCount % 2 == 0)
			{ cameraX += 2048; cameraY += 4096; }
			else
			{ cameraX -= 2048; cameraY -= 4096; }
			stage.timeUsed--;
		}
		if (cameraX > mapWidth - viewWidth)
			cameraX = mapWidth - viewWidth;
		if (cameraX < 0)
			cameraX = 0;
		if (cameraY > mapHeight - viewHeight)
			cameraY = mapHeight - viewHeight;
		if (cameraY < 0)
			cameraY = 0;
	}
	
	/**
	 * Chooses the actor class from the template type: 0 is the player, 8 to 10 and 1 to 7 get the
	 * two enemy classes, and any other type a plain sprite.
	 */
	public final Sprite createActor(int type, SpriteSet sprites)
	{
		switch (type)
		{
			case 0:	return new PlayerShip(type, sprites, this);
			case 8: case 9: case 10: return new Enemy(type, sprites, this);
			case 1: case 2: case 3: case 4: case 5: case 6: case 7: return new Enemy2(type, sprites, this);
			default: return new Sprite(type, sprites);
		}
	}
	
	/**
	 * Runs one step of the current state per call; painting stays true until the end so the frame
	 * thread does not request another repaint meanwhile.
	 */
	public final void paint(Graphics g)
	{
		frameCount++;
		painting = true;
		g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
		switch (state)
		{
			case STATE_INIT:
				// Splash and loading run on frame counts: logos appear on frames 1, 10 and 18, and
				// bank loading is split across frames 1, 10, 18, 22, 23 and 24.
				stateTimer++;
				g.setClip(0, 0, 128, 128);
				if (stateTimer == 1)
				{
					Level.loadBanks(this, 0, 3);
					logoTop = GameMIDlet.loadImage("/res/logo.bin", 0);
					g.drawImage(logoTop, 6, 24, Graphics.TOP | Graphics.LEFT);
					// Each one-shot splash image is released right after it is drawn.
					logoTop = null;
					g.setColor(0xEE1921);
					g.drawString("移动互连 无限可能", screenWidth / 2, 90, Graphics.HCENTER | Graphics.TOP);
				}
				else if (stateTimer == 10)
				{
					Level.loadBanks(this, 3, 5);
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, 176, 208);
					logoTop = GameMIDlet.loadImage("/res/logo.bin", 1);
					g.drawImage(logoTop, 3, 3, Graphics.TOP | Graphics.LEFT);
					logoTop = null;
					logoTop = GameMIDlet.loadImage("/res/logo.bin", 2);
					g.drawImage(logoTop, 6, 57, Graphics.TOP | Graphics.LEFT);
					logoTop = null;
					g.setColor(0x9BA6AD);
					g.drawString("蓝海无线代理发行", 30, 95, Graphics.TOP | Graphics.LEFT);
				}
				else if (stateTimer == 18)
				{
					Level.loadBanks(this, 5, 7);
					g.setColor(0);
					g.fillRect(0, 0, 128, 128);
					logoTop = GameMIDlet.loadImage("/res/logo.bin", 3);
					g.drawImage(logoTop, 128 / 2, 50, Graphics.HCENTER | Graphics.TOP);
					logoTop = null;
					g.setColor(0xFFFF00);
					g.drawString("www.studio.example", 128 / 2, 82, Graphics.HCENTER | Graphics.TOP);
				}
				else if (stateTimer == 22)
				{
					Level.loadBanks(this, 7, 9);
					GameMIDlet.loadSaveData(0);
					GameMIDlet.loadSounds();
					// These three images are kept in fields because every frame after 22 redraws
					// them.
					logoTop = GameMIDlet.loadImage("/res/logo.bin", 4);
					logoMid = GameMIDlet.loadImage("/res/logo.bin", 5);
					logoBottom = GameMIDlet.loadImage("/res/logo.bin", 6);
					GameMIDlet.playSound(0, 1, 200);
				}
				else if (stateTimer > 22)
				{
					g.setClip(0, 0, 128, 128);
					g.setColor(0);
					g.fillRect(0, 0, 128, 128);
					g.drawImage(logoTop, 3, 4, Graphics.TOP | Graphics.LEFT);
					g.drawImage(logoMid, 38, 37, Graphics.TOP | Graphics.LEFT);
					g.drawImage(logoBottom, 34, 104, Graphics.TOP | Graphics.LEFT);
					g.setColor(0xF8A000);
					g.drawRect(22, 120, 84, 6);
					g.setColor(0x32170D);
					g.fillRect(23, 121, 83, 5);
					g.setColor(0xFF);
					// The bar grows half a pixel per frame, reaching 80 pixels of the 83-pixel
					// inner bar at frame 182.
					g.fillRect(24, 122, (stateTimer - 22) / 2, 3);
					// Frames 23 and 24 load banks 9-10 and 10-11, continuing the earlier batches.
					if (stateTimer < 25)
						Level.loadBanks(this, stateTimer - 14, stateTimer - 13);
					// After frame 182 the images are released and the menu is set up as a new-game
					// menu with row 1 highlighted.
					if (stateTimer > 182)
					{
						logoTop = null;
						logoMid = null;
						logoBottom = null;
						System.gc();
						levelIndex = 0;
						stateTimer = 0;
						levelStarted = false;
						selectedItem = 1;
						continueFlag = 1;
						itemCount = 7;
						keyMask = 0;
						state = STATE_MENU;
					}
				}
				break;
			
			case STATE_INIT_LEVEL:
				// Level loading is spread over six frames, with work at stateTimer 0, 3, 4 and 5;
				// frames 1 and 2 only draw the bar.
				switch (stateTimer)
				{
					case 0:
						// When a level was already played: moving to a later level unloads with
						// that level's default scroll values, replaying the same level keeps it
						// loaded, and going back to an earlier one unloads with zero scroll.
						if (levelStarted)
						{
							if (Level.currentLevel < levelIndex)
							{
								TileMap.setScroll(Level.defaults[Level.currentLevel][0], Level.defaults[Level.currentLevel][1]);
								Level.unload();
								break;
							}
							else if (Level.currentLevel == levelIndex)
							{
								TileMap.setScroll(1, 1);
								break;
							}
							TileMap.setScroll(0, 0);
							Level.unload();
						}
						break;
					
					case 3:
						// Replaying the loaded level only resets its flags instead of creating it
						// again.
						if (levelStarted && Level.currentLevel == levelIndex)
						{
							stage.clearFlags();
							break;
						}
						stage = Level.create(this, levelIndex);
						break;
					
					case 4:
						tileMap = Level.tileRenderer;
						break;
					
					case 5:
						initLevel();
						break;
				}
				g.setClip(0, 0, 128, 128);
				g.setColor(0xF8A000);
				g.drawRect(22, 114, 84, 6);
				g.setColor(0x32170D);
				g.fillRect(23, 115, 83, 5);
				g.setColor(0xFF);
				// Bar width is 16 pixels per step, so 80 at step 5 when play starts.
				g.fillRect(24, 116, stateTimer * 16, 2);
				g.setColor(0x88);
				g.drawLine(24, 118, 23 + stateTimer * 16, 118);
				if (stateTimer == 5)
				{
					levelStarted = true;
					stateTimer = 0;
					state = STATE_RUNNING;
				}
				else
					stateTimer++;
				break;
			
			case STATE_MENU:
				g.setClip(0, 0, 128, 128);
				g.setColor(0);
				g.fillRect(0, 0, 128, 128);
				// Seven rows when a saved level exists, six otherwise, with tighter spacing for
				// seven.
				itemCount = (GameMIDlet.saveData[0] > 0) ? 7 : 6;
				int yPos = 0;
				yPos = (itemCount == 7) ? 13 : 15;
				for (int i = 1; i <= itemCount; i++)
				{
					// With six rows, each row from 2 on maps to action id row+1, so the continue
					// action 2 disappears and exit stays last: row 6 maps to 7.
					menuOrder[i] = i;
					if (itemCount == 6 && i > 1)
						menuOrder[i] = i + 1;
					g.setColor(selectedItem == i ? 0xFFFF00 : 0xFFFFFF);
					// Row label index: action 1 uses continueFlag, the music row uses label 8
					// while saveData[1] is 0, and other rows use their action id.
					int itemIdx = (menuOrder[i] == 1) ? continueFlag : ((menuOrder[i] == 3 && GameMIDlet.saveData[1] == 0) ? 8 : menuOrder[i]);
					g.drawString(GameMIDlet.menuItem[itemIdx], screenWidth >> 1, 8 + i * yPos, Graphics.HCENTER | Graphics.TOP);
				}
				// Compared with ==, so two keys at once do nothing; keyMask is cleared after the
				// menu so each press moves one row, wrapping at both ends.
				if (keyMask == 4) // Up
				{
					if (--selectedItem < 1)
						selectedItem = itemCount;
				}
				else if (keyMask == 8) // Down
				{
					if (++selectedItem > itemCount)
						selectedItem = 1;
				}
				else if (keyMask == 16) // Fire - select
				{
					switch (menuOrder[selectedItem])
					{
						case 1: // Resume / New game
							// continueFlag 0 means the menu was opened over a running game, so
							// this row resumes it.
							if (continueFlag == 0)
							{ state = STATE_RUNNING; break; }
							levelIndex = 0;
							stateTimer = 0;
							keyMask = 0;
							GameMIDlet.loadSaveData(2);
							painting = false;
							state = STATE_INIT_LEVEL;
							// return skips the reset at the end of paint, so painting is cleared
							// here before leaving.
							return;
						case 2: // Continue from the saved level
							stateTimer = 0;
							levelIndex = GameMIDlet.saveData[0];
							painting = false;
							state = STATE_INIT_LEVEL;
							return;
						case 3: // Toggle music
							// Flips the music setting between 0 and 1; the row label follows on
							// the next frame.
							GameMIDlet.saveData[1] ^= 1;
							break;
						case 4: // Saved stats
							// Counters start at 0 so drawIntro counts them up.
							shownPower = 0;
							shownLives = 0;
							shownCombo = 0;
							introTimer = 0;
							state = STATE_HIGH_SCORE;
							break;
						case 5: // Paged text
							state = STATE_HELP;
							break;
						case 6: // Text page
							state = STATE_ABOUT;
							break;
						case 7: // Exit
							GameMIDlet.loadSaveData(1);
							midlet.notifyDestroyed();
							break;
					}
				}
				keyMask = 0;
				break;
			
			case STATE_HIGH_SCORE:
				// The first frame only discards pending input, so the key that opened this screen
				// does not also close it.
				if (stateTimer == 0)
				{
					keyMask = 0;
					stateTimer = 1;
				}
				drawIntro(g, 4);
				if (keyMask != 0)
				{
					keyMask = 0;
					stateTimer = 0;
					state = STATE_MENU;
				}
				break;
			
			case STATE_HELP:
				if (stateTimer == 0)
				{
					scrollOffset = 0;
					stateTimer = 1;
					GameMIDlet.loadStrings(1, 0, 0);
					keyMask = 0;
				}
				drawPanel(g, 0, 0, 128, 128, 0xF8A000, 0x32170D);
				g.setColor(0xFFFFFF);
				g.drawString("翻页", 10, 111, Graphics.TOP | Graphics.LEFT);
				g.drawString("返回", 116, 111, Graphics.TOP | Graphics.RIGHT);
				g.setColor(0xFFFF00);
				// Shows 8 lines of the loaded text starting at line scrollOffset.
				drawMultiline(g, Level.messages[6], 7, 5, 13, scrollOffset, 8);
				if (keyMask == 1 << 18) // Left soft key: next page
				{
					// Pages sit at offsets 0, 8, 16 and 24, then wrap to 0.
					scrollOffset += 8;
					if (scrollOffset > 24)
						scrollOffset = 0;
					keyMask = 0;
					break;
				}
				if (keyMask == 1 << 19) // Right soft key: back
				{
					state = STATE_MENU;
					keyMask = 0;
					stateTimer = 0;
					// Drops the page text to free memory; it is loaded again on the next visit.
					Level.messages[6] = null;
					System.gc();
				}
				break;
			
			case STATE_LEVEL_COMPLETE:
				if (stateTimer == 0)
				{
					// Runs once on entry: saves progress, then updates the best record if this run
					// beat it.
					GameMIDlet.playSound(1, 1, 200);
					keyMask = 0;
					// Stores the next level as the saved one, capped at 5, and power and
					// powerMilestone as high and low bytes, e.g. power 300 becomes 1 and 44.
					GameMIDlet.saveData[0] = (byte)Math.min(5, levelIndex + 1);
					GameMIDlet.saveData[6] = (byte)(player.power >> 8 & 0xFF);
					GameMIDlet.saveData[7] = (byte)(player.power & 0xFF);
					GameMIDlet.saveData[10] = (byte)(player.powerMilestone >> 8 & 0xFF);
					GameMIDlet.saveData[11] = (byte)(player.powerMilestone & 0xFF);
					GameMIDlet.saveData[9] = (byte)player.lives;
					// When the stored best power, read back as an unsigned 16-bit value, is below
					// the current power, the best record in slots 2 to 5 is replaced from the
					// current run's slots.
					if (((GameMIDlet.saveData[2] & 0xFF) << 8 | (GameMIDlet.saveData[3] & 0xFF)) < player.power)
					{
						GameMIDlet.saveData[2] = GameMIDlet.saveData[6];
						GameMIDlet.saveData[3] = GameMIDlet.saveData[7];
						GameMIDlet.saveData[5] = GameMIDlet.saveData[9];
						GameMIDlet.saveData[4] = GameMIDlet.saveData[8];
					}
					GameMIDlet.loadSaveData(1);
				}
				stateTimer++;
				drawIntro(g, 5);
				g.drawString(String.valueOf(levelIndex + 1), 53, 11, Graphics.HCENTER | Graphics.TOP);
				// Input is ignored until the sixth frame so a held key does not skip the screen;
				// after level index 5 the ending plays instead of another level.
				if (stateTimer > 5 && keyMask != 0)
				{
					if (levelIndex == 5)
						state = STATE_ENDING;
					else
					{
						levelIndex++;
						// Clears the prompt area before level loading begins.
						g.setClip(10, 110, 108, 14);
						g.setColor(0x32170D);
						g.fillRect(10, 110, 108, 14);
						state = STATE_INIT_LEVEL;
					}
					stateTimer = 0;
				}
				break;
			
			case STATE_RUNNING:
				stage.update();
				stage.paint(g);
				break;
			
			case STATE_KNOCKED_OUT:
				// With no lives left, the next frame goes to game over; the stage still advances
				// this frame.
				if (player.lives <= 0)
				{
					state = STATE_GAME_OVER;
					stage.update();
					stage.paint(g);
					break;
				}
				// Play resumes about 12 frames after a failure while lives is above 0.
				// Otherwise the game-over message is shown.
				if (stateTimer++ > 10)
				{
					player.loadFromBytes((byte[])null);
					state = STATE_RUNNING;
					stateTimer = 0;
				}
				stage.update();
				stage.paint(g);
				break;
			
			case STATE_GAME_OVER:
				drawPanel(g, 0, 0, 128, 128, 0xF8A000, 0x32170D);
				g.setColor(0xFFFF00);
				g.drawString(GameMIDlet.messages[17], 128 / 2, 56, Graphics.HCENTER | Graphics.TOP);
				// Shows the message for 17 frames, then reloads the save and opens the menu with
				// row 2 highlighted.
				if (stateTimer++ > 15)
				{
					GameMIDlet.loadSaveData(0);
					selectedItem = 2;
					continueFlag = 1;
					stateTimer = 0;
					keyMask = 0;
					state = STATE_MENU;
				}
				break;
			
			case STATE_MOVE_LIST:
				if (stateTimer == 0)
				{
					scrollOffset = 0;
					stateTimer = 1;
				}
				drawPanel(g, 0, 0, 128, 128, 0xF8A000, 0x32170D);
				g.setColor(0xF8A000);
				g.drawLine(1, 15, 125, 15);
				g.setColor(0xFFFF00);
				g.setColor(0xFFFFFF);
				g.drawString("翻页", 10, 111, Graphics.TOP | Graphics.LEFT);
				g.drawString("返回", 116, 111, Graphics.TOP | Graphics.RIGHT);
				g.setColor(0xFFFF00);
				g.drawString(GameMIDlet.messages[6], 128 / 2, 2, Graphics.HCENTER | Graphics.TOP);
				g.drawString(GameMIDlet.messages[7], 3, 18, Graphics.TOP | Graphics.LEFT);
				g.drawString(GameMIDlet.messages[8], 33, 18, Graphics.TOP | Graphics.LEFT);
				g.drawString(GameMIDlet.messages[9], 67, 18, Graphics.TOP | Graphics.LEFT);
				g.drawString(GameMIDlet.messages[10], 95, 18, Graphics.TOP | Graphics.LEFT);
				// The first page lists entries 0 to 5, the second entries 6 to 10; scrollOffset
				// steps 0, 6, then wraps.
				int rowCount = (scrollOffset == 0) ? 6 : 5;
				for (int i = 0; i < rowCount; i++)
				{
					g.setColor(0xFF00);
					g.drawString(GameMIDlet.moveNames[i + scrollOffset], 3, 32 + i * 13, Graphics.TOP | Graphics.LEFT);
					g.drawString(GameMIDlet.keyCodes[i + scrollOffset], 34, 32 + i * 13, Graphics.TOP | Graphics.LEFT);
					g.drawString(String.valueOf(PlayerShip.powerThresholds[i + scrollOffset]), 85, 32 + i * 13, Graphics.TOP | Graphics.RIGHT);
					// Marks each move whose power threshold the player has reached.
					if (player.power >= PlayerShip.powerThresholds[i + scrollOffset])
						g.drawString(GameMIDlet.messages[11], 100, 32 + i * 13, Graphics.TOP | Graphics.LEFT);
				}
				if (keyMask == 1 << 18) // Left soft key: next page
				{
					scrollOffset += 6;
					if (scrollOffset > 6)
						scrollOffset = 0;
					keyMask = 0;
					break;
				}
				if (keyMask == 1 << 19) // Right soft key: back
				{
					// Back returns straight to play, as keyPressed opens this screen only from the
					// running state.
					state = STATE_RUNNING;
					keyMask = 0;
					stateTimer = 0;
				}
				break;
			
			case STATE_ABOUT:
				if (stateTimer == 0)
				{
					GameMIDlet.loadStrings(2, 0, 0);
					stateTimer = 1;
					keyMask = 0;
				}
				drawPanel(g, 0, 0, 128, 128, 0xF8A000, 0x32170D);
				g.setColor(0xFFFF00);
				// Shows up to 9 lines of the loaded text with no paging; any key returns to the
				// menu.
				drawMultiline(g, Level.messages[6], 5, 3, 12, 0, 9);
				// The prompt blinks, shown on 3 frames of every 6.
				if (frameCount % 6 > 2)
					g.drawString(GameMIDlet.messages[0], 128 / 2, 112, Graphics.HCENTER | Graphics.TOP);
				if (keyMask != 0)
				{
					state = STATE_MENU;
					keyMask = 0;
					stateTimer = 0;
					Level.messages[6] = null;
					System.gc();
				}
				break;
			
			case STATE_ENDING:
				drawPanel(g, 0, 0, 128, 128, 0xF8A000, 0x32170D);
				g.setColor(0xFFFF00);
				stateTimer++;
				// About 40 frames of the first pair of messages, 10 of the next, then back to a
				// new-game menu.
				if (stateTimer < 40)
				{
					g.drawString(GameMIDlet.messages[13], 128 / 2, 50, Graphics.HCENTER | Graphics.TOP);
					g.drawString(GameMIDlet.messages[16], 128 / 2, 66, Graphics.HCENTER | Graphics.TOP);
				}
				else if (stateTimer < 50)
					g.drawString(GameMIDlet.messages[14], 128 / 2, 64, Graphics.HCENTER | Graphics.TOP);
				else
				{
					selectedItem = 1;
					continueFlag = 1;
					stateTimer = 0;
					keyMask = 0;
					state = STATE_MENU;
				}
				break;
		}
		painting = false;
	}
	
	/**
	 * Draws a stats screen: a panel with a title, an idle animation that after 10 frames plays one
	 * randomly chosen sequence of sprite frames, and three counters that count up. scrollOffset is
	 * reused here as the index of the chosen sequence.
	 */
	private void drawIntro(Graphics g, int title)
	{
		introTimer++;
		drawPanel(g, 0, 0, 128, 128, 0xF8A000, 0x32170D);
		g.setColor(0xFFFF00);
		g.drawString(GameMIDlet.messages[title], 128 / 2, 10, Graphics.HCENTER | Graphics.TOP);
		int[][] sequences = {{8,0,8},{9,10},{11},{12},{5,13,14,13,14},{15,12}};
		if (introTimer < 10)
		{
			scrollOffset = 0;
			spriteTick = spriteTick % 4;
			spriteFrame = 1;
		}
		else if (introTimer == 10)
		{
			seqIndex = 0;
			spriteTick = 0;
			scrollOffset = GameMIDlet.randomInt(sequences.length);
			spriteFrame = sequences[scrollOffset][seqIndex];
		}
		else if (spriteTick >= Level.spriteBanks[0].getCellPartCount(spriteFrame))
		{
			// The next frame of the sequence starts once spriteTick has passed all parts of the
			// current cell; after the last frame the timer restarts the idle phase.
			spriteTick = 0;
			seqIndex++;
			if (seqIndex < sequences[scrollOffset].length)
				spriteFrame = sequences[scrollOffset][seqIndex];
			else
			{
				scrollOffset = 0;
				introTimer = 0;
				spriteFrame = 1;
			}
		}
		// Sequence 4 is drawn 15 pixels higher than the others.
		Level.spriteBanks[0].draw(g, 64, (scrollOffset == 4) ? 50 : 65, spriteFrame, spriteTick++, 0, 0);
		int newPower, newLives, newCombo;
		if (title == 4) // Show saved stats
		{
			// title 4 reads the best record from save slots 2 to 5; other titles read the current
			// run.
			newPower = (GameMIDlet.saveData[2] & 0xFF) << 8 | GameMIDlet.saveData[3] & 0xFF;
			newLives = GameMIDlet.saveData[5];
			newCombo = GameMIDlet.saveData[4];
		}
		else // Show the current run's stats
		{
			newPower = player.power;
			newLives = GameMIDlet.saveData[9];
			newCombo = GameMIDlet.saveData[8];
		}
		newLives &= 0xFF;
		newPower &= 0xFFFF;
		newCombo &= 0xFF;
		g.drawString(GameMIDlet.messages[2], 15, 70, Graphics.TOP | Graphics.LEFT);
		g.drawString(GameMIDlet.messages[3], 15, 83, Graphics.TOP | Graphics.LEFT);
		g.drawString(GameMIDlet.messages[15], 15, 96, Graphics.TOP | Graphics.LEFT);
		// Counters count up towards the target values
		shownPower = Math.min(shownPower, newPower);
		shownLives = Math.min(shownLives, newLives);
		shownCombo = Math.min(shownCombo, newCombo);
		Level.drawNumber(g, 100, 73, shownPower);
		Level.drawNumber(g, 100, 86, shownLives);
		Level.drawNumber(g, 100, 99, shownCombo);
		// Each step adds a tenth of the target, at least 1, and the cap before drawing keeps the
		// shown value from passing it: a target of 250 shows 0, 25, 50 and so on.
		shownPower += Math.max(1, newPower / 10);
		shownLives += Math.max(1, newLives / 10);
		shownCombo += Math.max(1, newCombo / 10);
		if (frameCount % 6 > 2)
			g.drawString(GameMIDlet.messages[(title == 5 ? 1 : 0)], 128 / 2, 112, Graphics.HCENTER | Graphics.TOP);
	}
	
	/**
	 * Splits text at '\r' and skips the character after it too, so lines are expected to end with
	 * a two-character break. The first skipLines lines are passed over and at most maxLines are
	 * drawn, each lineHeight below the last.
	 */
	public final void drawMultiline(Graphics g, String text, int x, int y, int lineHeight, int skipLines, int maxLines)
	{
		int pos = 0;
		int line = 0;
		g.setColor(0xFF00);
		while (true)
		{
			int nextBreak = text.indexOf('\r', pos);
			if (line >= skipLines)
			{
				if (nextBreak == -1)
					g.drawString(text.substring(pos), x, y, Graphics.TOP | Graphics.LEFT);
				else
					g.drawString(text.substring(pos, nextBreak), x, y, Graphics.TOP | Graphics.LEFT);
				y += lineHeight;
				maxLines--;
			}
			pos = nextBreak + 2;
			line++;
			// Stops after the last line or when maxLines is used up; text without a break draws as
			// one line.
			if (nextBreak < 0 || maxLines <= 0)
				return;
		}
	}
	
	/**
	 * Draws a 114-pixel-wide speech box ending at anchorY, with an optional pointer, and wraps the
	 * text into lines of about 80 pixels.
	 */
	public final void drawTextBox(Graphics g, int anchorX, int anchorY, String text, int textMode)
	{
		Font font = g.getFont();
		int textWidth = font.substringWidth(text, 0, text.length());
		int textBottom = anchorY;
		int lineCount = 1;
		// Line count is the width over 96 rounded up: 200 pixels gives 3 lines and a box 3*14+14 =
		// 56 high.
		if (textWidth > 96)
			lineCount = textWidth / 96 + ((textWidth % 96 > 0) ? 1 : 0);
		
		int boxLeft = anchorX - 57;
		int boxHeight = lineCount * 14 + 14;
		int boxTop = textBottom - boxHeight;
		
		// The box is centred on anchorX, then kept 2 pixels inside the screen edges and no higher
		// than y 26.
		boxLeft = Math.max(2, boxLeft);
		boxLeft = Math.min(screenWidth - 114 - 2, boxLeft);
		boxTop = Math.max(24 + 2, boxTop);
		
		drawPanel(g, boxLeft, boxTop, 114, boxHeight, 0xF8A000, 0x32170D);
		
		if (textMode == 17) // Message box style
			SpriteSet.sheets[3].draw(g, anchorX, boxTop + 2, TileSheet.FLIP_Y | 0x1A, 0, 0);
		else if (textMode != 1 && textMode != 2 && textMode != 3) // Arrow style - small triangle pointing down
		{
			int flip = 0;
			int arrowX = anchorX;
			// Right of the box centre the pointer is mirrored and kept 11 pixels inside the right
			// edge.
			if (anchorX > boxLeft + 57)
			{
				flip = Integer.MIN_VALUE;
				arrowX = Math.min(anchorX, boxLeft + 114 - 11);
			}
			else
				arrowX = Math.max(anchorX, boxLeft);
			SpriteSet.sheets[3].draw(g, arrowX, boxTop + boxHeight - 2, flip | 0x1A, 0, 0);
		}
		
		g.setColor(0xFFFF00);
		g.setClip(0, 24, 176, 208);
		int clipY = boxTop + 7;
		int clipX = boxLeft + 7;
		
		// Word-wrap text
		int charStart = 0;
		while (charStart < text.length())
		{
			int charEnd = charStart + 1;
			// Grows the line one character at a time until its measured width reaches 80 pixels or
			// the text ends; each line is drawn 14 pixels below the previous one.
			for (int lineX = clipX; lineX < clipX + 96 - 16 && charEnd < text.length(); charEnd++)
				lineX = clipX + font.substringWidth(text, charStart, charEnd - charStart);
			g.drawSubstring(text, charStart, charEnd - charStart, clipX, clipY, Graphics.TOP | Graphics.LEFT);
			charStart = charEnd;
			clipY += 14;
		}
	}
	
	/**
	 * Fills a bordered panel with small squares in its corners, then resets the clip to the full
	 * 128x128 screen so drawing after it is not confined to the panel.
	 */
	public final void drawPanel(Graphics g, int x, int y, int w, int h, int borderColor, int innerColor)
	{
		g.setClip(x, y, w, h);
		g.setColor(0x0F8A5000);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(innerColor);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(borderColor);
		// Corner decorations
		g.drawRect(x + 1, y + 1, 3, 3);
		g.drawRect(x + 1, y + h - 5, 3, 3);
		g.drawRect(x + w - 5, y + 1, 3, 3);
		g.drawRect(x + w - 5, y + h - 5, 3, 3);
		g.setColor(borderColor);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		g.setClip(0, 0, 128, 128);
	}
	
	/**
	 * Maps a key code to one bit of keyMask: fire covers key 5 and codes -5, -6 and -7, keys 1, 3,
	 * 7 and 9 get bits 8, 9, 7 and 6, and unknown keys give 0.
	 */
	private int keyToMask(int keyCode)
	{
		int mask = 0;
		switch (keyCode)
		{
			case KEY_NUM5: case -5: case -6: case -7: mask = 1 << 4; break;
			// LEFT, UP, RIGHT and DOWN are the Canvas game-action values. Negative codes are device
			// arrow keys.
			case LEFT: case -3: case KEY_NUM4: mask = 1; break;
			case UP: case -1: case KEY_NUM2: mask = 1 << 2; break;
			case RIGHT: case -4: case KEY_NUM6: mask = 1 << 1; break;
			case DOWN: case -2: case KEY_NUM8: mask = 1 << 3; break;
			case KEY_NUM7: mask = 1 << 7; break;
			case KEY_NUM9: mask = 1 << 6; break;
			case KEY_NUM1: mask = 1 << 8; break;
			case KEY_NUM3: mask = 1 << 9; break;
		}
		return mask;
	}
	
	/**
	 * Soft keys are routed by state: during play the left one pauses to the menu in resume mode
	 * and the right one opens the move list, and on paged screens they set bits 18 and 19. The
	 * right soft key is ignored on the menu; other cases fall through to keyToMask, which treats
	 * them as fire.
	 */
	public final void keyPressed(int keyCode)
	{
		if (keyCode == -6) // Left soft key
		{
			if (state == STATE_RUNNING)
			{
				selectedItem = 1;
				continueFlag = 0;
				state = STATE_MENU;
				keyMask = 0;
				return;
			}
			else if (state == STATE_HELP || state == STATE_MOVE_LIST)
			{
				keyMask = 1 << 18;
				return;
			}
		}
		else if (keyCode == -7) // Right soft key
		{
			if (state == STATE_RUNNING)
			{
				state = STATE_MOVE_LIST;
				keyMask = 0;
				return;
			}
			else if (state == STATE_HELP || state == STATE_MOVE_LIST)
			{
				keyMask = 1 << 19;
				return;
			}
			else if (state == STATE_MENU)
				return;
		}
		// Replaces rather than ORs, so only the last pressed key is held.
		keyMask = keyToMask(keyCode);
	}
	
	/**
	 * Releasing any key clears all input, not just that key's bit.
	 */
	public final void keyReleased(int keyCode)
	{
		keyMask = 0;
	}
	
	/**
	 * Hiding the canvas during play drops into the pause menu with the resume row highlighted.
	 */
	public final void hideNotify()
	{
		if (state == STATE_RUNNING)
		{
			selectedItem = 1;
			continueFlag = 0;
			keyMask = 0;
			state = STATE_MENU;
		}
	}
}
