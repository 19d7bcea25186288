/*
 * Loads a level from a resource data file into a flat object table, draws it through a scrolling
 * viewport, and answers bounds and blocker queries for movement. loadLevel must run first: it
 * fills the objects, sheets and blockers arrays that drawLevel, canMoveTo and unload read, and it
 * also sets the spawn point and spawns pickups. The first tileRows*tileCols objects form a
 * row-major grid of 32-pixel cells that is culled against the viewport, and objects after them are
 * drawn every frame. followTarget moves the viewport after the player, and toScreenPoint uses that
 * viewport to turn world positions into screen positions.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

class Level
{
	// Level dimensions and scroll window
	// Geometry and spawn state.
	public short width;
	public short height;
	public short tileCols;		// width / 32 (computed in loadLevel)
	public short tileRows;		// height / 32
	public short playerX;
	public short playerY;
	public byte levelIndex = -1;  // Current level index loaded via loadLevel
	// Camera viewport moving with the player.
	public Rect viewport = new Rect((short) 0, (short) 0, (short) GameManager.screenWidth, (short) GameManager.screenHeight);
	public byte followMode = 0; // Set to 1 to use followOffset as an X offset when the viewport tracks the player.
	
	// Internal object catalog and helper state.
	byte sheetCount = 0;
	short objectCount = 0;
	/**
	 * Grid cells first, indexed as row*tileCols+col by drawLevel, then free sprites.
	 */
	SpriteData[] objects = null;
	/**
	 * Indexed by SpriteData.kind; sheet K comes from /lvlN/K.png.
	 */
	SpriteSheet[] sheets = null;
	long nextTickTime = 0L;
	/**
	 * True for a single drawLevel call at most every 50 ms of paused time, and only then do
	 * animations step.
	 */
	boolean tick = false;
	/**
	 * canMoveTo tests the blocker rectangles only while this is 0.
	 */
	byte checkBlockers = 0;
	int reserved = 0;
	Rect[] blockers = null;
	int blockerCount = 0;
	/**
	 * Smallest y that isInsideBounds accepts.
	 */
	short minY;
	/**
	 * Smallest y that canMoveTo accepts.
	 */
	short minYLimit;
	short originX = 0;
	short originY = 0;
	short startTileX = 0;
	short startTileY = 0;
	short followOffset = 0;
	long animClock = 0L;
	boolean dirty = false;
	/**
	 * Index of the object with frame code 16, or -1. PickupManager reads its direction, and on
	 * level 0 its animation skips its last frame.
	 */
	int markedObject = -1;

	
	// Upper limit for the viewport's y position.
	short topClamp;

	String title = "";
	String subtitle = "";

	public Level()
	{
	}

	/**
	 * All three arrays must exist, so this requires a prior loadLevel. Each loaded sheet is
	 * released before its slot is cleared.
	 */
	public final void unload()
	{
		int i;
		for (i = 0; i < objects.length; i++)
		{
			objects[i] = null;
		}
		objects = null;
		System.gc();
		for (i = 0; i < sheets.length; i++)
		{
			if (sheets[i] != null) { sheets[i].release(); }
			sheets[i] = null;
		}
		sheets = null;
		System.gc();
		for (i = 0; i < blockers.length; i++)
		{
			blockers[i] = null;
		}
		blockers = null;
		System.gc();

	}

	public final void setSpawnPoint(short sx, short sy)
	{
		playerX = sx;
		playerY = sy;
	}

	public final void loadLevel(byte index) {
		try {
			levelIndex = index;
                        // Default spawn, replaced by an object with frame code 6 if the level has
                        // one.
                        playerX = 16; playerY = 160;
			GameManager.sprites.frozen = false;
			int i = 0;
			int co = 0;
			int cs = 0;

			{
				String esPath = "/lvl" + index + "/" + index + ".dat";
				byte eb[] = GameManager.saveManager.readResource(esPath);
				ByteArrayInputStream ebs = new ByteArrayInputStream(eb);
				DataInputStream eds = new DataInputStream(ebs);
				// Each string is a 16-bit length followed by one byte per character, each widened
				// to a char.
				short b1 = eds.readShort();
				String name = "";
				for (cs = 0; cs < b1; cs++)
				{
					name = name + (char) (eds.readByte());
				}
				title = name;
				b1 = eds.readShort();
				name = "";
				for (cs = 0; cs < b1; cs++)
				{
					name = name + (char) (eds.readByte());
				}
				subtitle = name;
				width = eds.readShort();
				height = eds.readShort();
				viewport.x = eds.readShort();
				viewport.y = eds.readShort();
				sheetCount = (byte)(eds.readByte());
				objectCount = eds.readShort();
				objects = new SpriteData[objectCount];
				for (i = 0; i < objectCount; i++)
				{
					SpriteData sd = new SpriteData();
					sd.kind = eds.readByte();
					sd.x = eds.readShort();
					sd.y = eds.readShort();
					sd.w = (short)(eds.readByte());
					sd.h = (short)(eds.readByte());
					// A stored height of 200 reads back as -56, and adding 256 restores 200, so
					// heights reach 255.
					if (sd.h < 0) { sd.h += 256; }

					sd.frame = eds.readByte();
					sd.state = eds.readByte();
					sd.flags = eds.readByte();
					sd.direction = eds.readByte();
					sd.speed = eds.readByte();
					sd.extraA = eds.readByte();
					sd.extraB = eds.readByte();
					objects[i] = sd;
				}
				minYLimit = eds.readShort();
				minY = eds.readShort();
				blockerCount = eds.readShort();
				blockers = new Rect[blockerCount];
				for (i = 0; i < blockerCount; i++)
				{
					Rect r = new Rect();
					r.x = eds.readShort();
					r.y = eds.readShort();
					r.w = eds.readShort();
					r.h = eds.readShort();
					blockers[i] = r;
				}
				// Integer division drops a partial column: a width of 1000 gives 31 columns.
				tileCols = (short) (width / 32);
				tileRows = (short) (height / 32);
				sheets = new SpriteSheet[sheetCount];
				for (co = 0; co < sheetCount; co++)
				{
					sheets[co] = new SpriteSheet();
					sheets[co].loadImage("/lvl" + index + "/" + co + ".png");
				}
				// Setup objects
				for (i = 0; i < objectCount; i++)
				{
					SpriteData sp = objects[i];
					if (sp != null)
					{
						// state holds the frame count, and above 1 the object is animated, with
						// its sheet split into that many columns.
						if (sp.state > 1)
						{
							if (sheets[sp.kind] == null) { continue; }
							sheets[sp.kind].setFrameGrid(sp.state, (byte)1);
							// direction becomes ticks per frame step. Codes 0, 4 and 5 map to 1,
							// which drawLevel treats as not animating. Codes 6 and 7 map to 2,
							// codes 8 to 10 map to 3, and other codes are kept.
							switch(sp.direction)
							{
							case 0: sp.direction = 1; break;
							case 4: case 5: sp.direction = 1; break;
							case 6: case 7: sp.direction = 2; break;
							case 8: case 9: case 10: sp.direction = 3; break;
							}
							// extraC is the countdown of ticks until the next frame.
							sp.extraC = sp.direction;
						}
						switch(sp.frame)
						{
						case 6:
							// The spawn is the object's bottom-left corner, y plus h.
							playerX = sp.x; playerY = (short)(sp.y + sp.h);
							sp.visible = false;
							break;
						case 16:
							markedObject = i;
							GameManager.pickupManager.spawn((byte)1, (byte)1, (byte)15, (short)(sp.x + 15), (short)(sp.y-8 + sp.h), null);
							break;
						case 17:
							// Centers the pickup under one frame: with w 128 and state 4, frames
							// are 32 wide, so x is offset by 16.
							GameManager.pickupManager.spawn((byte)1, (byte)1, (byte)16, (short)(sp.x + ((sp.w / sp.state) / 2)), (short)(sp.y + sp.h), sheets[sp.kind]);
							sp.visible = false;
							break;
						case 99:
							sp.visible = false;
							break;
						}
					}
				}



			}
		} catch (Exception e) {
			// Any read or image-load failure ends in fatalError with the exception message.
			GameManager.fatalError(e.getMessage());
		}
	}

	public final void drawLevel(Graphics bm)
	{
		if (nextTickTime < GameManager.getPausedTime())
		{
			tick = true;
			nextTickTime = GameManager.getPausedTime() + 50;
		}
		else { tick = false; }
		int col1 = 0;
		int sx = 0;
		int sy = 0;
		int i = 0;
		bm.setClip(0, 0, GameManager.screenWidth, GameManager.screenHeight);
		// The bounds are inclusive, so a partly visible extra row and column are drawn. For
		// example, viewport.x 40 on a 240-wide screen covers columns 1 to 8. Rows and columns
		// outside the grid, which a view larger than the level reaches, are skipped.
		for (i = viewport.y / 32; i <= (viewport.y + GameManager.screenHeight) / 32; i++)
		{
			for (col1 = viewport.x / 32; col1 <= (viewport.x + GameManager.screenWidth) / 32; col1++)
			{
				int realx = col1;
				// Column tileCols wraps to column 0: with 10 columns, column 10 draws cell 0 of
				// the row.
				if (realx >= tileCols) { realx -= tileCols; }
				int item = (i * tileCols + realx);
				// Cells outside the grid or past the object count are skipped.
				if (i >= 0 && i < tileRows && realx >= 0 && item < objectCount)
				{
					SpriteData s = objects[item];
					if (s.visible)
					{
						// Sprite
						if (s.direction != 1 && tick)
						{
							(s.extraC)--;
							// With direction 3, the frame changes every third tick, which is about
							// 150 ms.
							if (s.extraC < 1)
							{
								s.extraC = s.direction;
								(s.speed)++;
								// On level 0 the marked object cycles through only state-1 frames.
								if (markedObject == item && levelIndex == 0) { s.speed %= (s.state - 1); }
								else { s.speed %= (s.state); }
							}
						}
						if (item >= 0)
						{
							short ax = s.x;
							short ay = s.y;
							short atx = s.w;
							short aty = s.h;
							sx = ax - viewport.x;
							sy = ay - viewport.y;
							if (s.state > 1)
							{
								// Animated
								// Clip to the current frame
								bm.setClip(sx, sy, s.flags, s.h);
								// The clip is one frame wide (flags), and the sheet is shifted
								// left by speed*flags. For example, speed 2 and flags 32 draw the
								// image at sx-64, so its third frame fills the clip.
								bm.drawImage(sheets[s.kind].image, (int) (sx - (int) (s.speed) * (int) (s.flags)), (int) (sy), 0);
								// Restores the full-screen clip so later draws are not cut to this
								// frame.
								bm.setClip(0, 0, GameManager.screenWidth, GameManager.screenHeight);
							}
							else { bm.drawImage(sheets[s.kind].image, (int) (sx - (int) (s.speed) * (int) (s.flags)), (int) (sy), 0); }
						}
					}
				}
			}
		}
		// Draw remaining non-tiled sprites
		for (i = (tileRows * tileCols); i < objectCount; i++)
		{
			// Objects past the grid get the same animation but no viewport culling.
			SpriteData s = objects[i];
			if (s.visible)
			{
				// Sprite
				if (s.direction != 1 && tick)
				{
					(s.extraC)--;
					if (s.extraC < 1)
					{
						s.extraC = s.direction;
						(s.speed)++;
						if (markedObject == i && levelIndex == 0) { s.speed %= (s.state - 1); }
						else { s.speed %= (s.state); }
					}
				}
				if (i >= 0)
				{
					short ax = s.x; short ay = s.y;
					short atx = s.w; short aty = s.h;
					sx = ax - viewport.x;
					sy = ay - viewport.y;
					if (s.state > 1)
					{
						// Animated
						// Clip to the current frame
						bm.setClip(sx, sy, s.flags, s.h);
						bm.drawImage(sheets[s.kind].image, (int) (sx - (int) (s.speed) * (int) (s.flags)), (int) (sy), 0);
						bm.setClip(0, 0, GameManager.screenWidth, GameManager.screenHeight);
					}
					else { bm.drawImage(sheets[s.kind].image, (int) (sx - (int) (s.speed) * (int) (s.flags)), (int) (sy), 0); }
				}
			}
		}
	}

	/**
	 * Edges are inclusive, and the y limit is minY rather than minYLimit.
	 */
	final boolean isInsideBounds(short px, short py) {
		if (py < minY) { return false; }
		if (py > height) { return false; }
		if (px < 0) { return false; }
		if (px > width) { return false; }
		return true;
	}

	public final boolean canMoveTo(short px, short py)
	{
		// Collision
		if (py < minYLimit) { return false; }
		if (py > height) { return false; }
		if (px < 0) { return false; }
		if (px > width) { return false; }
		int i = 0;
		// Check for blocking rectangles
		if (checkBlockers == 0) {
			for (i = 0; i < blockers.length; i++)
			{
				// Rect.contains is strict, so a point exactly on a blocker edge is allowed.
				if (blockers[i].contains(px, py)) { return false; }
			}
		}
		return true;
	}

	final boolean overlapsViewport(short px, short py, byte size)
	{
		// Tests a size-by-size square at the point against the viewport.
		return viewport.overlaps(px, py, (short)size, (short) size);
	}

	final short toScreenX(short wx)
	{
		return (short) (wx - viewport.x);
	}

	// Convert world coordinates into screen coordinates.
	final Point toScreenPoint(short wx, short wy)
	{
		Point p = new Point();
		p.y = (short) (wy - viewport.y);
		p.x = (short) (wx - viewport.x);
		return p;
	}

	// Update viewport to follow the player while enforcing boundaries.
	public final void followTarget(short px, short py, short maxHSpeed)
	{
		// The target puts the player at the screen center.
		short tx = (short)(px - GameManager.centerX);
		short oy = (short)(py - GameManager.centerY);
		if (followMode == 1) { tx -= followOffset; }
		// The view moves only to stay within maxHSpeed of the target. With tx 100 and maxHSpeed
		// 10, a viewport.x of 80 becomes 90, and 95 is left as is.
		if (viewport.x < tx - maxHSpeed)
			viewport.x = (short) (tx - maxHSpeed);
		else if (viewport.x > tx + maxHSpeed)
			viewport.x = (short) (tx + maxHSpeed);
		// Vertical tracking is exact, with no lag.
		viewport.y = oy;
		clampView();
	}

	private void clampView()
	{
		// The later right and bottom clamps win, so a level 200 wide on a 240-wide screen gives
		// viewport.x -40.
		if (viewport.y < topClamp) { viewport.y = topClamp; }
		if (viewport.y > (height - GameManager.screenHeight)) { viewport.y = (short)(height - GameManager.screenHeight); }
		if (viewport.x < 0) { viewport.x = 0; }
		if (viewport.x > (width - GameManager.screenWidth)) { viewport.x = (short)(width - GameManager.screenWidth); }
	}

}
