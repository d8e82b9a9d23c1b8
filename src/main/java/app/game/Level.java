/*
 * Loads one stage from a packed resource record and runs it each frame. create fills static tables
 * from the record: trigger records, fixed-actor templates, a per-screen list of triggers, and the
 * fixed slots to collect. load resets the actor slots, and update then runs a small state machine
 * (gameplay, wait, notice, wait-for-event, screen flashes) before gathering live sprites, updating
 * them and scrolling the map. A trigger fires once the player overlaps its box, and stays fired
 * until clearFlags runs. Sprite banks and pools sit in statics that unload leaves alone, while
 * per-stage tables are dropped.
 */
package app.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Level
{
	/**
	 * Counters read and changed only through adjustCount; spawnWave adds one to tickA for each
	 * ship it places.
	 */
	private int tickA;
	private int tickB;

	/**
	 * Indexed by bank id; loadBank and loadGroup fill these, and unload does not clear them.
	 */
	public static boolean[] bankLoaded = new boolean[23];
	public static SpriteSet[] spriteBanks = new SpriteSet[23];
	public static Sprite[][] actorPools = new Sprite[23][];

	/**
	 * The first firstDynamicSlot entries of slots hold fixed actors built from actorTemplates, and
	 * the 30 after them take dynamically spawned sprites.
	 */
	public static boolean[] slotUsed;
	public static Sprite[] slots;
	/**
	 * Rebuilt on every frame that redraws, from zone slots first and then dynamic slots.
	 */
	public static Sprite[] activeActors = new Sprite[40];

	public static int activeCount;
	/**
	 * Entries 0-2 hold enemy types, 3 the base row, 4 the ships still to spawn, 5 a behaviour code
	 * and 6 a direction.
	 */
	public static int[] spawnParams = new int[7];
	public static TileMap tileRenderer;
	public static int firstDynamicSlot;
	/**
	 * A 17-byte spawn record built by spawnWave and handed to Sprite.loadFromBytes.
	 */
	public static byte[] spawnBuffer = new byte[17];
	public int count;
	public static String[] messages = new String[7];
	public static String message;
	public static int currentLevel = -1;

	public boolean waitingSpawn;

	public int spawnTimer;

	public int messageIndex;

	/**
	 * Trigger records: byte 0 holds the kind, bytes 2-9 a box as four 2-byte values, and
	 * parameters start at byte 18.
	 */
	public static byte[][] actorData;

	public static byte[][] actorTemplates;
	/**
	 * One entry per screen-sized tile, each listing actorData indices; it is null when that screen
	 * has no triggers.
	 */
	public static byte[][] spawnTable;
	public int currentTile;

	/**
	 * Slot indices of fixed actors; load allocates them and update collects them.
	 */
	public static byte[] zones;
	public int state;
	public int prevState;
	public Enemy2 hitTarget;
	public int colorA;
	public int colorB;
	public int timeout;
	private int stateTimer;
	private int noticeX;
	private int noticeY;
	public int lastAction;
	public int action;
	public int event;
	public int nextState;
	public int idleTime;
	public int timeUsed;
	public boolean scripted;
	public boolean redraw;
	public boolean isBonusLevel;
	public static int flashA;
	public static int flashB;

	private Level()
	{
	}
	/**
	 * Reads record i of /res/s.bin in a fixed field order, so any change to the file layout must
	 * be mirrored here. Pool 0 must already exist, because the player is taken from
	 * actorPools[0][0]. Any exception is swallowed, leaving a partly filled level that is still
	 * returned.
	 */
	public static final Level create(MainCanvas canvas, int i)
	{
		Level level = new Level();
		canvas.stage = level;
		level.canvas = canvas;
		currentLevel = i;
		byte b = 0;
		int scrollMode = 0;
		try {
			DataInputStream input = GameMIDlet.openResourceAt("/res/s.bin", i);
			level.tileWidth = GameMIDlet.readShort(input);
			level.tileHeight = GameMIDlet.readShort(input);
			scrollMode = input.read();
			// Two extra bytes are present only in scroll mode 2, and only the second one is kept.
			if (scrollMode == 2) { GameMIDlet.readByte(input); b = GameMIDlet.readByte(input); }
			GameMIDlet.readByte(input);        // skipped
			byte snapY = GameMIDlet.readByte(input);
			// Create the level's tile map
			tileRenderer = new TileMap(MainCanvas.screenWidth, MainCanvas.screenHeight);
			tileRenderer.init(snapY, b, scrollMode);
			for(int k = 0, n = input.read(); k < n; k++) // skipped triples
			{
				GameMIDlet.readByte(input);
				GameMIDlet.readByte(input);
				GameMIDlet.readByte(input);
			}
			actorData = new byte[GameMIDlet.readByte(input)][];
			loaded = new boolean[actorData.length];
			for(int n = 0; n < actorData.length; n++)
			{
				int len = GameMIDlet.readByte(input);
				// Each record carries an 18-byte header ahead of its len parameter bytes.
				actorData[n] = new byte[len + 18];
				input.readFully(actorData[n]);
			}
			firstDynamicSlot = input.read();
			// Thirty dynamic slots follow the fixed ones.
			slots = new Sprite[firstDynamicSlot + 30];
			actorTemplates = new byte[firstDynamicSlot][];
			slotUsed = new boolean[firstDynamicSlot];
			for(int n = 0; n < firstDynamicSlot; n++)
			{
				int len = GameMIDlet.readByte(input);
				actorTemplates[n] = new byte[len + 7];
				input.readFully(actorTemplates[n]);
			}
			// One spawn list per screen. For example, a 512x256 map with 128x128 screens gives 2*4
			// = 8 entries.
			level.tileCount = (tileRenderer.getHeight() / level.tileHeight) * (tileRenderer.getWidth() / level.tileWidth);
			spawnTable = new byte[level.tileCount][];
			for(int n = 0; n < spawnTable.length; n++)
			{
				int idx = GameMIDlet.readByte(input);
				if (idx > 0)
				{
					spawnTable[n] = new byte[idx];
					input.readFully(spawnTable[n]);
				}
			}
			level.zoneCount = GameMIDlet.readByte(input);
			zones = new byte[level.zoneCount];
			input.readFully(zones);
			input.close();
			canvas.player = (PlayerShip) Level.actorPools[0][0];
			// Each zoneBounds pair starts where the previous one ends (0+6=6, 6+4=10, and so on).
			GameMIDlet.loadStrings(0, zoneBounds[i][0], zoneBounds[i][1]);
		}
		catch (Exception ex) {}
		return level;
	}
	/**
	 * Lets every trigger fire again.
	 */
	public final void clearFlags() { for (int i = 0; i < loaded.length; ++i) { loaded[i] = false; } }

	public final void update()
	{
		redraw = true;
		// prevState keeps the state this frame began in, and checkSpawn reads it.
		switch (prevState = state)
		{
		case 0: // normal gameplay
			if (waitingSpawn && spawnParams[4] > 0)
			{
				int count = 0;

				if (spawnParams[5] > 19)
				{
					// The check uses the value before the increment, so ships come on the frame it
					// reads 31: two ships about every 32 frames.
					if (spawnTimer++ > 30)
					{
						count = 2;
						spawnTimer = 0;
					}
				}
				else if (spawnParams[5] > 9 && spawnParams[5] < 20)
				{
					// adjustCount(1, 0) only reads counter A (clamping a negative value to zero). Three
					// spawn at once only while no wave ship has been counted.
					if (adjustCount(1, 0) == 0)
					{
						count = 3;
					}
				}

				// Never spawn more ships than are still owed.
				if (spawnParams[4] < count)
				{
					count = spawnParams[4];
				}
				for (int i = 0; i < count; i++)
				{
					// The behaviour is reduced back to its base code, so 22 becomes 2. The type
					// index comes from randomInt(3).
					spawnWave(spawnParams[GameMIDlet.randomInt(3)], 1, spawnParams[5] - (spawnParams[5] > 19 ? 20 : 10), spawnParams[3], spawnParams[6]);
				}

				spawnParams[4] -= count;

				if (spawnParams[4] <= 0)
				{
					waitingSpawn = false;
				}
			}
			// The hint resets while a wave is pending, the stage is scripted, or wave ships are
			// still counted. Once none of these holds, the hint is armed for 8 blink frames and
			// scrolling opens to the full map width.
			if (waitingSpawn || !scripted || adjustCount(1, 0) != 0)
			{
				hintTimer = -10;
			}
			else
			{
				if (hintTimer == -10)
				{
					hintTimer = 8;
				}
				scrollMaxX = canvas.mapWidth;
			}
			break;
		case 1: // wait for ticks
			// adjustCount(3, 0) sums both counters, each clamped to at least zero, so idleTime
			// must reach at least 1. idleTime is zeroed every frame here, so it has to rise
			// elsewhere between frames.
			if (idleTime >= (adjustCount(3, 0) + 1) && !canvas.scrolling)
			{
				state = nextState;
				prevState = nextState;
			}
			idleTime = 0;
			break;
		case 2: // notice visible
			if (--timeout > 0)
			{
				break;
			}
			// Maps the notice's action through actionTable. For example, action 9 gives -11 and
			// fires event 11. Values 8, 12 and 18 match no case, so the state stays 2.
			switch (lastAction = actionTable[action])
			{
			case 0:
				triggerEvent(101);
				break;
			case -1:
				state = 0;
				break;
			case -2:
				canvas.state = MainCanvas.STATE_LEVEL_COMPLETE;
				break;
			case -11:
				triggerEvent(11);
				break;
			case -21:
				triggerEvent(21);
				break;
			case -31:
				triggerEvent(31);
				break;
			}
			message = null;
			System.gc();
			break;
		case 3: // waiting for clear
			if (event == 3 || event == 4 || event == 5)
			{
				state = 0;
				break;
			}
			if (event == 51)
			{
				// Positions use 10-bit fixed point, so 40960 is 40 px below the top of the view.
				showMessage(17, MainCanvas.cameraX + MainCanvas.viewWidth / 2, MainCanvas.cameraY + 40960);
			}
			break;
		case 4: // timed screen flash
			if (--stateTimer < 0)
			{
				state = 0;
			}
			break;
		case 5: // blinking screen flash
			// Frames where frameCount % 4 is 2 or 3 skip the whole world update.
			if (canvas.frameCount % 4 > 1)
			{
				redraw = false;
			}
			break;
		}
		if (redraw)
		{
			activeCount = 0;
			// Triggers of the current screen are re-offered on every frame; the loaded flags stop
			// repeats.
			if (spawnTable[currentTile] != null)
			{
				for (int n = 0; n < spawnTable[currentTile].length; n++)
				{
					activateSpawn(spawnTable[currentTile][n]);
				}
			}
			int i;
			for (i = 0; i < zones.length; i++)
			{
				int idx = zones[i];
				if (slots[idx] != null && slots[idx].active)
				{
					activeActors[activeCount++] = slots[idx];
				}
			}
			for (i = firstDynamicSlot; i < slots.length; i++)
			{
				if (slots[i] != null && slots[i].active)
				{
					activeActors[activeCount++] = slots[i];
				}
			}
			// Every sprite is updated before any of them gets onTick.
			for (i = 0; i < activeCount; i++)
			{
				activeActors[i].update();
			}
			for (i = 0; i < activeCount; i++)
			{
				activeActors[i].onTick();
			}

			int px = 0;
			int py = 0;
			if (isBonusLevel)
			{
				// keep the player inside the view
				if (canvas.player.posX < MainCanvas.cameraX + 10240)
				{
					canvas.player.posX = MainCanvas.cameraX + 10240;
				}
				else if (canvas.player.posX > MainCanvas.cameraX + MainCanvas.viewWidth - 10240)
				{
					canvas.player.posX = MainCanvas.cameraX + MainCanvas.viewWidth - 10240;
				}

				px = scrollX;
				py = scrollY;

				// The bonus level scrolls itself 10 px per frame instead of following the camera.
				scrollX += 10;
			}
			else
			{
				canvas.updateCamera();
				px = MainCanvas.cameraX >> 10;
				py = MainCanvas.cameraY >> 10;
				// Screen index is row times columns plus column. For example, with 128 px screens
				// on a 512 px map, camera (300,130) gives 1*4+2 = 6.
				int ts = (py / tileHeight) * (tileRenderer.getWidth() / tileWidth) + px / tileWidth;
				if (ts != currentTile)
				{
					currentTile = ts;
				}
			}
			tileRenderer.scrollTo(px, py);
			return;
		}
	}
	public final void paint(Graphics g)
	{
		int lx = MainCanvas.cameraX >> 10;
		int ly = MainCanvas.cameraY >> 10;
		if (state == 5 || state == 4)
		{
			// Flash states replace the map and swap colours every 3 frames.
			g.setColor(canvas.frameCount % 6 > 2 ? colorB : colorA);
			g.setClip(0, 0, 128, 128);
			g.fillRect(0, 0, 128, 128);
		}
		else
		{
			tileRenderer.paint(g);
		}
		// Selection sort by homeY for draw order
		for (int n = 0; n < activeCount - 1; n++)
		{
			int max = n;
			for (int m = n + 1; m < activeCount; m++)
			{
				if (activeActors[m].homeY < activeActors[max].homeY)
				{
					max = m;
				}
			}
			if (n != max)
			{
				Sprite temp = activeActors[n];
				activeActors[n] = activeActors[max];
				activeActors[max] = temp;
			}
		}
		for (int n = 0; n < activeCount; n++)
		{
			activeActors[n].paint(g, lx, ly);
		}
		if (state == 2 && message != null)
		{
			canvas.drawTextBox(g, noticeX, noticeY, message, action);
		}
		PlayerShip player = canvas.player;
		g.setClip(0, 0, 128, 128);
		for (int n = 0; n < PlayerShip.trailEntries.length; n++)
		{
			// [0] is an age drawn for 6 frames, [1] and [2] a position, [3] a value; each drawn
			// entry rises 20 px per frame.
			if (PlayerShip.trailEntries[n][0] < 6)
			{
				g.setColor(0xf8a000);
				PlayerShip.trailEntries[n][0]++;
				drawNumber(g, PlayerShip.trailEntries[n][1] - 5, PlayerShip.trailEntries[n][2], PlayerShip.trailEntries[n][3]);
				SpriteSet.sheets[3].draw(g, PlayerShip.trailEntries[n][1] + 5, PlayerShip.trailEntries[n][2], 23, 0, 0);
				PlayerShip.trailEntries[n][2] -= 20;
			}
		}
		canvas.drawPanel(g, 0, 0, 128, 25, 0xf8a000, 0x32170d);
		g.setColor(0xf8a000);
		g.drawLine(27, 7, 87, 7);
		g.drawLine(26, 1, 26, 23);
		g.drawLine(88, 1, 88, 23);
		int health = Math.max(0, player.health);
		// 20 health fills 59 px, so health 10 gives 29 px.
		int l = health * 59 / 20;
		if (l > 0)
		{
			g.setColor(0xff0000);
			g.fillRect(28, 3, l, 3);
			g.setColor(0x880000);
			g.drawLine(28, 5, 28 + l, 5);
		}
		for (int n = 0; n < 4; n++)
		{
			if (PlayerShip.slotAvailable[n] > 0)
			{
				SpriteSet.sheets[3].draw(g, 33 + n * 14, 11, 8 + n, 0, 0);
			}
		}
		SpriteSet.sheets[3].draw(g, 11, 6, 12, 0, 0);
		g.setColor(0x00ff00);
		// 14 px spacing matches the four slot icons above.
		g.drawRect(31 + player.summonSlot * 14, 10, 10, 10);
		g.setColor(0xf8a000);
		drawNumber(g, 115, 3, player.power);
		// blinks while the flash counter runs
		if (flashA <= 0 || --flashA > 0 && (flashA & 1) == 0)
		{
			drawNumber(g, 96, 13, count);
			SpriteSet.sheets[3].draw(g, 104, 13, 23, 0, 0);
		}
		if (flashB <= 0 || --flashB > 0 && (flashB & 1) == 0)
		{
			drawNumber(g, 5, 8, Math.max(0, player.lives));
		}
		SpriteSet.sheets[3].draw(g, 2, 116, 27, 0, 0);
		SpriteSet.sheets[3].draw(g, 116, 116, 27, 0, 0);
		SpriteSet.sheets[3].draw(g, 118, 118, 28, 0, 0);
		if (canvas.frameCount % 6 > 2)
		{
			g.drawRect(1, 115, 12, 12);
			g.drawRect(115, 115, 12, 12);
			// hintTimer counts down only on the visible blink frames.
			if (hintTimer > 0)
			{
				--hintTimer;
				SpriteSet.sheets[3].draw(g, 105, 38, 24, 0, 0);
				SpriteSet.sheets[3].draw(g, 105, 47, 25, 0, 0);
			}
		}
		if (hitTarget != null)
		{
			// A bar 5/3 as wide as the max hp. For example, max 30 gives width 50, and hp 15 fills
			// 25 px.
			int width = Enemy2.hpTable[hitTarget.type - 5] * 5 / 3;
			g.setClip(0, 0, 128, 128);
			g.drawRect(22, 118, width + 3, 6);
			g.setColor(0x32170d);
			g.fillRect(23, 119, width + 2, 5);
			g.setColor(0xff0000);
			l = Math.max(0, hitTarget.hp) * width / Enemy2.hpTable[hitTarget.type - 5];
			if (l > 0)
			{
				g.fillRect(24, 120, l, 2);
				g.setColor(0x880000);
				g.drawLine(24, 122, 23 + l, 122);
			}
		}
	}
	/**
	 * Draws digits right to left, 6 px apart, using frames 13+digit, and returns the x of the
	 * leftmost digit. For example, 123 draws 3 at x, 2 at x-6 and 1 at x-12, then returns x-12.
	 * Only the lowest five digits show, and n <= 0 draws frame 13 alone.
	 */
	public static final int drawNumber(Graphics g, int x, int y, int n)
	{
		int remain = 0;
		if (n <= 0)
		{
			SpriteSet.sheets[3].draw(g, x, y, 13, 0, 0);
			return x;
		}
		for (int n1 = 0; n1 < 5; n1++)
		{
			remain = n % 10;
			SpriteSet.sheets[3].draw(g, x, y, 13 + remain, 0, 0);
			n /= 10;
			if (n == 0)
			{
				return x;
			}
			x -= 6;
		}
		return x;
	}
	public final void startTransition(int cA, int cB, int n, int stateId)
	{
		// A first colour of 0x111111 cancels a running flash instead of starting one.
		if (cA == 0x111111)
		{
			if (state == 4 || state == 5)
			{
				state = 0;
			}
			return;
		}
		else
		{
			colorA = cA;
			colorB = cB;
			stateTimer = n;
			state = stateId;
		}
	}
	public final void showMessage(int idx, int x, int y)
	{
		if (idx >= 0)
		{
			// Strings are taken in stored order whatever idx is; idx becomes the action looked up
			// in actionTable when the notice ends.
			message = messages[messageIndex];
			++messageIndex;
			action = idx;
			timeout = 40;
			// Subtraction binds tighter than the shift, so this gives screen pixels relative to
			// the camera.
			noticeX = x - MainCanvas.cameraX >> 10;
			noticeY = y - MainCanvas.cameraY >> 10;
			idleTime = 0;
			// Waits in state 1 before the notice shows in state 2.
			nextState = 2;
			state = 1;
			canvas.keyMask = 0;
		}
	}
	public final void triggerEvent(int idx)
	{
		event = idx;
		if (event == -1)
		{
			state = 0;
			return;
		}
		if (event == -2)
		{
			canvas.state = MainCanvas.STATE_LEVEL_COMPLETE;
			return;
		}
		// Any other event waits in state 1, then state 3 reacts to it.
		idleTime = 0;
		state = 1;
		nextState = 3;
	}
	/**
	 * The position is in pixels and picks the starting screen, whose triggers fire at once. Every
	 * pooled sprite is deactivated before zone actors are reallocated, so fixed slots get free
	 * sprites.
	 */
	public final void load(int px, int py)
	{
		tickB = 0;
		tickA = 0;
		messageIndex = 0;
		message = null;
		hitTarget = null;
		int sx = px / tileWidth;
		int sy = py / tileHeight;
		int ts = sy * (tileRenderer.getWidth() / tileWidth) + sx;
		for (int i = 0; i < actorPools.length; i++)
		{
			if (actorPools[i] != null)
			{
				for (int j = 0; j < actorPools[i].length; j++)
				{
					actorPools[i][j].active = false;
				}
			}
		}
		for (int i = 0; i < slots.length; i++)
		{
			slots[i] = null;
		}
		for (int n = 0; n < slotUsed.length; n++)
		{
			slotUsed[n] = false;
		}
		for (int i = 0; i < zones.length; i++)
		{
			int idx = zones[i];
			// A type of -1 makes allocActor read the pool type from the slot's template.
			allocActor(-1, idx);
		}
		scrollX = 0;
		scrollY = 0;
		hintTimer = 0;
		scrollMinX = 0;
		timeout = 0;
		stateTimer = 0;
		timeUsed = 0;
		waitingSpawn = false;
		scripted = true;
		canvas.scrolling = false;
		isBonusLevel = currentLevel == 3;
		currentTile = ts;
		scrollMaxX = canvas.mapWidth;
		state = 0;
		if (spawnTable[ts] != null)
		{
			for (int n = 0; n < spawnTable[ts].length; n++)
			{
				activateSpawn(spawnTable[ts][n]);
			}
		}
	}
	public final void activateSpawn(byte idx)
	{
		// A trigger that has already fired is skipped.
		if (loaded[idx])
		{
			return;
		}

		int a = GameMIDlet.bytesToInt(actorData[idx], 2, 2);
		int b = GameMIDlet.bytesToInt(actorData[idx], 4, 2);
		int c = GameMIDlet.bytesToInt(actorData[idx], 6, 2);
		int d = GameMIDlet.bytesToInt(actorData[idx], 8, 2);
		// Nothing fires, or is marked, until the player overlaps the box.
		if (canvas.player.overlaps(a, b, c, d))
		{
			loaded[idx] = true;
		}
		else
		{
			return;
		}

		int type = GameMIDlet.bytesToInt(actorData[idx], 0, 1);
		switch (type)
		{
		case 0: // enemy wave
			spawnParams[0] = GameMIDlet.bytesToInt(actorData[idx], 18, 1);
			spawnParams[1] = GameMIDlet.bytesToInt(actorData[idx], 19, 1);
			spawnParams[2] = GameMIDlet.bytesToInt(actorData[idx], 20, 1);
			spawnParams[3] = tileRenderer.minY + 5;
			spawnParams[4] = GameMIDlet.bytesToInt(actorData[idx], 21, 1);
			spawnParams[5] = GameMIDlet.bytesToInt(actorData[idx], 22, 1);
			spawnParams[6] = GameMIDlet.bytesToInt(actorData[idx], 23, 1);
			// Codes below 10 spawn every non-zero type at once; codes of 10 and up are paced by
			// update.
			if (spawnParams[5] < 10)
			{
				for (int n = 0; n < 3; n++)
				{
					if (spawnParams[n] != 0)
					{
						spawnWave(spawnParams[n], spawnParams[4], spawnParams[5], spawnParams[3], spawnParams[6]);
					}
				}
			}
			else
			{
				waitingSpawn = true;
				spawnTimer = 0;
			}
			// Locks scrolling around the current view; 0x8000 is 32 px behind it.
			scrollMinX = MainCanvas.cameraX - 0x8000;
			scrollMaxX = MainCanvas.cameraX + MainCanvas.viewWidth;
			break;
		case 1: // stage state trigger
			scripted = false;
			event = GameMIDlet.bytesToInt(actorData[idx], 18, 1);
			// The box's third value, shifted into fixed point, becomes the right scroll limit, and
			// the left limit sits one view width before it.
			scrollMaxX = GameMIDlet.bytesToInt(actorData[idx], 6, 2);
			scrollMaxX = scrollMaxX << 10;
			scrollMinX = scrollMaxX - MainCanvas.viewWidth;
			triggerEvent(event);
			break;
		case 2: // message
			int n = GameMIDlet.bytesToInt(actorData[idx], 18, 1);
			int x = 0;
			int y = 0;
			// These message ids are centred 30 px below the view top; others sit 40 px above the
			// player.
			if (n == 1 || n == 2 || n == 3 || n == 17)
			{
				x = MainCanvas.cameraX + MainCanvas.viewWidth / 2;
				y = MainCanvas.cameraY + 30720;
			}
			else
			{
				x = canvas.player.posX;
				y = canvas.player.homeY - 40960;
			}
			showMessage(n, x, y);
			break;
		}
	}
	/**
	 * For a fixed slot it loads that slot's template, and a failed load returns null without
	 * activating. Otherwise it takes the first empty dynamic slot. Returns null when no sprite or
	 * slot is free, and actorPools[type] must exist.
	 */
	public final Sprite allocActor(int type, int slotIdx)
	{
		Sprite r = null;
		if (type < 0)
		{
			type = actorTemplates[slotIdx][0];
		}
		for (int n = 0; n < actorPools[type].length; n++)
		{
			r = actorPools[type][n];
			if (!r.active)
			{
				if (slotIdx >= 0)
				{
					r.slot = slotIdx;
					if (!r.loadFromBytes(actorTemplates[slotIdx]))
					{
						return null;
					}
					r.slot = slotIdx;
					r.active = true;
					slots[slotIdx] = r;
					return r;
				}
				for (int m = firstDynamicSlot; m < slots.length; m++)
				{
					if (slots[m] == null)
					{
						r.slot = m;
						r.active = true;
						slots[m] = r;
						return r;
					}
				}
			}
		}
		return null;
	}
	public final void spawnWave(int type, int count, int behavior, int y, int dir)
	{
		Enemy2 ship = null;
		int x = 0;

		for (int n = 0; n < count; n++)
		{
			if ((ship = (Enemy2) allocActor(type, -1)) == null)
			{
				continue;
			}
			// Ships land on a random row inside the map's vertical band, offset from the base y.
			int row = GameMIDlet.randomInt(tileRenderer.maxY - tileRenderer.minY - 10);
			int offset = GameMIDlet.randomInt(30) << 10;
			int shipY = (row + y) << 10;
			switch (behavior)
			{
			// Behaviours 0 and 1 start up to 30 px off the left or right edge. Behaviour 2 picks a
			// side by row parity, and behaviour 3 appears inside the view with an effect from pool
			// 10.
			case 0:
				x = MainCanvas.cameraX - offset;
				break;
			case 1:
				x = MainCanvas.cameraX + MainCanvas.viewWidth + offset;
				break;
			case 2:
				if (row % 2 == 0)
				{
					x = MainCanvas.cameraX - offset;
				}
				else
				{
					x = MainCanvas.cameraX + MainCanvas.viewWidth + offset;
				}
				break;
			case 3:
				x = MainCanvas.cameraX + (GameMIDlet.randomInt(150) + 10 << 10);
				Enemy explosion = null;
				if ((explosion = (Enemy) allocActor(10, -1)) != null)
				{
					explosion.spawn(3, x, shipY, shipY + 1024, 0);
				}
				break;
			}
			// Packed as little-endian pixel coordinates; y is written twice, and byte 15 carries
			// the direction.
			x >>= 10;
			shipY >>= 10;
			spawnBuffer[0] = (byte) type;
			spawnBuffer[1] = (byte) x;
			spawnBuffer[2] = (byte) (x >> 8);
			spawnBuffer[3] = (byte) shipY;
			spawnBuffer[4] = (byte) (shipY >> 8);
			spawnBuffer[5] = (byte) 0;
			spawnBuffer[6] = (byte) 0;
			spawnBuffer[7] = (byte) shipY;
			spawnBuffer[8] = (byte) (shipY >> 8);
			spawnBuffer[9] = (byte) 0;
			spawnBuffer[10] = (byte) 0;
			spawnBuffer[11] = (byte) 0;
			spawnBuffer[12] = (byte) 0;
			spawnBuffer[13] = (byte) 0;
			spawnBuffer[14] = (byte) 0;
			spawnBuffer[15] = (byte) dir;
			spawnBuffer[16] = (byte) 1;
			ship.loadFromBytes(spawnBuffer);
			adjustCount(1, 1);
		}
	}
	/**
	 * Bit 1 selects counter A and bit 2 counter B; each selected counter is clamped up to zero,
	 * increased by value, and added to the result. For example, tickA = -2 with adjustCount(1, 1)
	 * returns 1.
	 */
	public final int adjustCount(int mono, int value)
	{
		int total = 0;
		int mask = 1;
		if ((mask & mono) != 0)
		{
			if (tickA < 0)
			{
				tickA = 0;
			}
			tickA += value;
			total = tickA;
		}
		mask = 2;
		if ((mask & mono) != 0)
		{
			if (tickB < 0)
			{
				tickB = 0;
			}
			tickB += value;
			total = total + tickB;
		}
		return total;
	}
	/**
	 * Only unscripted stages allow it. An enemy whose type matches bossTypes[subtype] becomes the
	 * boss-bar target. During gameplay the left scroll limit moves back 128 px (131072) and true
	 * is returned.
	 */
	public final boolean canActivate(Enemy2 enemy)
	{
		if (!scripted)
		{
			int idx = bossTypes[enemy.subtype];
			if (enemy.type == idx)
			{
				hitTarget = enemy;
			}
			if (state == 0)
			{
				scrollMinX -= 131072;
				return true;
			}
		}
		return false;
	}
	public final void checkSpawn()
	{
		// Only when the frame began in gameplay and no wave ships are counted; spawns two ships of
		// type randomInt(4)+1.
		if (prevState == 0 && adjustCount(1, 0) == 0)
		{
			int n = tileRenderer.minY + 5;
			int k = GameMIDlet.randomInt(4);
			canvas.stage.spawnWave(k + 1, 2, 2, n, 4);
		}
	}
	/**
	 * Drops per-stage tables and the tile map; banks and pools stay loaded for reuse.
	 */
	public static final void unload()
	{
		for (int n = 0; n < Level.slots.length; n++)
		{
			Level.slots[n] = null;
		}
		Level.slots = null;
		for (int n = 0; n < actorTemplates.length; n++)
		{
			actorTemplates[n] = null;
		}
		actorTemplates = null;
		for (int n = 0; n < actorData.length; n++)
		{
			actorData[n] = null;
		}
		actorData = null;
		loaded = null;
		Level.zones = null;
		messages[0] = null;
		messages[1] = null;
		messages[2] = null;
		messages[3] = null;
		messages[4] = null;
		messages[5] = null;
		messages[6] = null;
		message = null;
		tileRenderer.release();
		tileRenderer = null;
		MainCanvas.instance.tileMap = null;
		MainCanvas.instance.stage = null;
		System.gc();
	}
	public static final void loadGroup(MainCanvas canvas, int idx, int n)
	{
		// A pool is built once, and later calls ignore n.
		if (actorPools[idx] != null)
		{
			return;
		}

		actorPools[idx] = new Sprite[n];
		for (int n1 = 0; n1 < n; n1++)
		{
			actorPools[idx][n1] = canvas.createActor(idx, spriteBanks[idx]);
		}
	}
	public static final void loadBank(int imgLoadIndex)
	{
		if (spriteBanks[imgLoadIndex] == null)
		{
			spriteBanks[imgLoadIndex] = SpriteSet.load(imgLoadIndex);
		}
		bankLoaded[imgLoadIndex] = true;
		SpriteSet.sheetLoaded[SpriteSet.sheetIds[imgLoadIndex]] = true;
	}
	public static final void loadBanks(MainCanvas canvas, int first, int last)
	{
		// Pairs of bank id and pool size, loaded for indices from first up to but not including
		// last. For example, index 7 gives bank 10 with 30 sprites.
		int[][] arr = {
				{1, 4}, {2, 4}, {3, 4}, {4, 4}, {6, 1}, {5, 1},
				{7, 1}, {10, 30}, {8, 6}, {9, 5}, {0, 1}
		};
		for (int n = first; n < last; n++)
		{
			loadBank(arr[n][0]);
			loadGroup(canvas, arr[n][0], arr[n][1]);
		}
	}

	private static boolean[] loaded;

	private int tileWidth;

	private int tileHeight;

	private int tileCount;

	private int zoneCount;

	private int scrollX;

	private int scrollY;

	public static final int[][] zoneBounds = {{0, 6}, {6, 4}, {10, 3}, {13, 1}, {14, 2}, {16, 3}};

	public int hintTimer;

	public int scrollMinX;

	public int scrollMaxX;

	/**
	 * Indexed by a notice's action; update handles 0 and the negative entries.
	 */
	public static final int[] actionTable = {-1, -1, -1, -1, 0, -1, -1, 8, -1, -11, -1, 12, -21, -31, -1, -2, -1, 18, -2};

	/**
	 * Indexed by enemy subtype and compared with its type in canActivate.
	 */
	private static final int[] bossTypes = {5, 7, 7, 7, 6, 7};

	public static final byte[][] defaults = {{1, 1}, {0, 0}, {0, 0}, {0, 1}, {0, 0}, {0, 0}};

	MainCanvas canvas;
}
