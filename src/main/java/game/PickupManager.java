package game;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed pool of 17 slots, created on first use and reused while state is 0. Updates treat state 1
 * as moving, 2 as the hit animation and 3 as a waiting collectible.
 */
class PickupManager
{
	// Pickup slots and bookkeeping counters for projectiles + collectibles.
	private final static byte MAX_EFFECTS = 17;

	// Cached sprite sheets used to render each weapon in world space.
	SpriteSheet miscSheets[] = new SpriteSheet[3];
	Pickup[] pickups = new Pickup[MAX_EFFECTS];

	/**
	 * remove decrements one of these counters based on the freed slot's kind.
	 */
	byte activeKindTwo = 0;
	byte activeOtherKinds = 0;
	long nextUpdate = 0;

	PickupManager()
	{
	}

	// Clears all slots and loads the shared misc sheets.
	public final boolean loadSheets()
	{
		clearAll();
		for (int i = 0; i < 3; i++)
		{
			miscSheets[i] = new SpriteSheet();
			miscSheets[i].loadImage("/misc/" + i + ".png");
		}
		miscSheets[2].setFrameGrid((byte)4, (byte)1);
		return true;
	}

	/**
	 * Always 5 whatever the kind. It serves as the damage amount.
	 */
	final private byte shotDamage(byte kind)
	{
		return (byte)5;
	}

	/**
	 * Requires a non-null sheet whose released count is above 0, since the frame wraps modulo that
	 * count.
	 */
	final private void advanceAnim(Pickup p)
	{
		if (p.frameDelay != 0 && p.nextFrameAt < GameManager.getPausedTime())
		{
			p.nextFrameAt = GameManager.getPausedTime() + p.frameDelay;
			p.frame = (byte)((p.frame + 1) % (p.sheet.frameCols));
		}
	}

	// Advances all active effects and taps into collision helpers.
	public final void updateAll()
	{
		// Horizontal steps are twice the vertical ones. For example, frameDelta 40 moves 10 px
		// across or 5 px vertically, and a delta below 4 does not move at all.
		int i;
		// Per-frame movement steps.
		short qstep = (short)(GameManager.frameDelta / 4);
		short estep = (short)(GameManager.frameDelta / 8);

		for (i = 0; i < MAX_EFFECTS; i++)
		{
			if (pickups[i] != null)
			{
				if (pickups[i].state == 1)
				{
					// Check for collision and/or pickup
					if (pickups[i].targetMode == 0)
					{
						// Check if projectile hit an actor
						short projIndex = GameManager.map.findActorNear(pickups[i].x, pickups[i].y, (short)16);
						if (projIndex != -1)
						{
							// Projectile hit actor
							pickups[i].state = 2;
							GameManager.map.damageActor(projIndex, (byte)shotDamage(pickups[i].kind));
						}
						else
						{
							// Check if projectile left the level bounds
							if (!GameManager.level.isInsideBounds(pickups[i].x, pickups[i].y))
							{
								// Projectile hit world
								pickups[i].state = 2;
							}
						}
					}
					else if (pickups[i].targetMode == 1)
					{
						// Check if projectile hit the player
						if (GameManager.sprites.isNear(pickups[i].x, pickups[i].y, (short)16))
						{
							pickups[i].state = 2;
							// changeHealth takes a signed amount: a hit passes -5, and health
							// passes +5.
							GameManager.sprites.changeHealth(-shotDamage(pickups[i].kind));
						}
					}
				}
				// Frame animation
				if (pickups[i].frameDelay != 0) { advanceAnim(pickups[i]); }
				// Collectibles are drawn every update. Kind 16 is drawn but never collected here.
				if (pickups[i].state == 3)
				{

					// Render, no need to check for collision
					pickups[i].drawEntity.y = pickups[i].y;
					GameManager.fxManager.insertSorted(pickups[i].drawEntity);
					// Check player collision
					if (pickups[i].kind != 16)
					{

						if (GameManager.sprites.isNear(pickups[i].x, pickups[i].y, (short)16))
						{
							// Handle pickups
							switch (pickups[i].kind)
							{
							case 0: GameManager.getGameScreen().showMessage("Got Health", 0); GameManager.sprites.changeHealth(5); break;
							case 1: 
								switch(pickups[i].variant)
								{
								case 0:
									GameManager.getGameScreen().showMessage("Got Naquadria", 0); 
									GameManager.map.startPhase(3000);
									break;
									case 1: GameManager.map.startPhase(20); break;
								}
								remove(i);
								continue;
							// The slot is not freed here, so this runs again on every update while
							// the player stays near.
							case 15:
								if (GameManager.level.markedObject == -1 || (GameManager.level.objects[GameManager.level.markedObject].direction != 1))
								{
									GameManager.scriptRunner.holdTimer();
								}
								else
								{
									continue;
								}
								continue;
							}
							// Kinds not handled above go to the player and free the slot.
							GameManager.sprites.collect(pickups[i].kind);
							remove(i);
							continue;
						}
					}
				}
				else
				{
					// Moving shots are freed once their 20-px box no longer overlaps the viewport.
					if (pickups[i].state == 1)
					{
						switch (pickups[i].direction)
						{
						case 0:
							// Move left
							pickups[i].x -= qstep;
							break;
						case 1:
							// Move right
							pickups[i].x += qstep;
							break;
						case 2:
							// Move up
							pickups[i].y -= estep;
							break;
						case 3:
							// Move down
							pickups[i].y += estep;
							break;
						case 4:
							// Move right-up
							pickups[i].x += qstep;
							pickups[i].y -= estep;
							break;
						case 5:
							// Move right-down
							pickups[i].x += qstep;
							pickups[i].y += estep;
							break;
						case 6:
							// Move left-up
							pickups[i].x -= qstep;
							pickups[i].y -= estep;
							break;
						case 7:
							// Move left-down
							pickups[i].x -= qstep;
							pickups[i].y += estep;
							break;

						}
						// Check if boundaries
						if (!GameManager.level.overlapsViewport(pickups[i].x, pickups[i].y, (byte) 20))
						{
							// Shot went off screen
							remove(i);
							continue;
						}
					}
					else if (pickups[i].state == 2)
					{
						// Hit animation, removed after the last frame
						int frames = 4;
						// Indexes miscSheets by kind, so this requires kind below 3. Five-frame
						// sheets play frames 1 to 3 and four-frame sheets play 0 to 3.
						if (miscSheets[pickups[i].kind].frameCols == 5)
						{
							// Five-frame sheets skip the first frame
							if (pickups[i].frame == 0) { pickups[i].frame++; }
						}
						// Hit frames step on the shared 110 ms clock, not on frameDelay.
						if (nextUpdate < GameManager.getPausedTime())
						{
							pickups[i].frame++;
	if (pickups[i].frame > frames - 1)
							{
								remove(i);
							}
						}
						// Frame animation
						if (pickups[i].frameDelay != 0) { advanceAnim(pickups[i]); }
					}
					// Freed slots (state 0) are skipped here.
					if (pickups[i].state != 0)
					{
						// Render, no need to check for collision
						pickups[i].drawEntity.y = pickups[i].y;
						GameManager.fxManager.insertSorted(pickups[i].drawEntity);
					}
				}
			}
		}
		// Refreshed after the loop so every slot in this pass sees the same gate.
		if (nextUpdate < GameManager.getPausedTime())
		{
			nextUpdate = GameManager.getPausedTime() + 110L;
		}
	}

	/**
	 * Frees every slot and zeroes both counters; the slot objects are kept for reuse.
	 */
	public final void clearAll()
	{
		for (int i = 0; i < MAX_EFFECTS; i++)
		{
			if (pickups[i] != null)
			{
				pickups[i].state = 0;
				if (pickups[i].sheet != null) { pickups[i].sheet = null; }
			}
		}
		activeKindTwo = 0;
		activeOtherKinds = 0;
		System.gc();
	}

	public final void removeKind(byte kind)
	{
		for (int i = 0; i < MAX_EFFECTS; i++)
		{
			if (pickups[i] != null)
			{
				if (pickups[i].kind == kind)
				{
					remove(i);
				}
			}
		}
	}

	/**
	 * An empty or already freed slot is ignored.
	 */
	public final void remove(int id)
	{
		// Free the slot if in use
		if (pickups[id] == null || pickups[id].state == 0) { return; }
		pickups[id].state = 0;
		switch (pickups[id].kind)
		{
		case 2: activeKindTwo--; break;
		default: activeOtherKinds--; break;
		}
	}

	public final void drawPickup(Graphics g, byte index)
	{
		if (pickups[index] == null) { return; }
		Point s = GameManager.level.toScreenPoint(pickups[index].x, pickups[index].y);
		if (pickups[index].sheet != null)
		{
			// Frame animation
			advanceAnim(pickups[index]);
			pickups[index].sheet.drawFrame(g, s.x, s.y - pickups[index].heightOffset, (byte)pickups[index].frame, (byte)0, true);
		} else if (pickups[index].kind < 3)
		{
			// Fall back to the shared misc sheets
			miscSheets[pickups[index].kind].drawFrame(g, s.x, s.y - pickups[index].heightOffset, (byte)pickups[index].frame, (byte)0, true);
		}
	}

	public final void offsetPickup(int id, short hf)
	{
		if (pickups[id] == null) { return; }
		pickups[id].heightOffset += hf;
		pickups[id].y += hf;
	}

	public final void setFrame(int id, byte frame)
	{
		if (pickups[id] == null) { return; }
		pickups[id].frame = frame;
	}

	public final void setVariant(int id, byte variant)
	{
		if (pickups[id] == null) { return; }
		pickups[id].variant = variant;
	}

	/**
	 * Takes the first free slot and returns its index, or -1 when none is free or a limit refuses.
	 * fromPlayer becomes targetMode.
	 */
	public final int spawn(byte direction, byte fromPlayer, byte kind, short x, short y, SpriteSheet loadSheet)
	{
		short fx = x, fy = y;
		int out = -1;
		united:
		{
			// Find list slot (allocate if necessary)
			for (int i = 0; i < MAX_EFFECTS; i++)
			{
				if (pickups[i] == null)
				{
					pickups[i] = new Pickup();
					pickups[i].drawEntity.count = (byte)i;
				}
				// The fields below are reset before the limits are checked, so a refused slot
				// stays at state 0.
				if (pickups[i].state == 0)
				{
					// Found free slot
					out = i;
					pickups[i].frame = 0;
					pickups[i].frameDelay = 0;
					pickups[i].nextFrameAt = 0;
					pickups[i].variant = 0;
					switch (kind)
					{
					case 2:
					{
						// Kind 2 has a limit
						if (activeKindTwo > 5) { out = -1; break united; }
						activeKindTwo++;
						pickups[i].state = 1;
						// Drawn raised above its position
						pickups[i].heightOffset = (short)15;
						if (fromPlayer == 0)
						{
							// Play a sound for target mode 0
							Music.playTrack(Music.TRACK_0);
						}

					}
						break;
					default:
					{
						// Kinds 1, 15 and 16 ignore the limit. Other kinds are accepted only while
						// fewer than seven are counted.
						if (kind == (byte) 1 || kind == (byte) 16 || activeOtherKinds <= 5 || kind == (byte) 15)
						{
							activeOtherKinds++;
							// Do effect immediately
							pickups[i].state = 3;
							pickups[i].heightOffset = (short)0;
						}
						else { out = -1; break united; }
					}
						break;
					}
					pickups[i].targetMode = (short)fromPlayer;
					pickups[i].direction = direction;
					pickups[i].x = fx;
					pickups[i].y = fy;
					pickups[i].drawEntity.y = fy;
					pickups[i].kind = kind;
					// A supplied sheet wins. Otherwise kinds below 3 share a misc sheet.
					if (loadSheet != null)
					{
						// Use custom sheet
						pickups[i].sheet = loadSheet;
					}
					else
					{
						// Default sheet
						if (pickups[i].kind < 3)
						{
							pickups[i].sheet = miscSheets[pickups[i].kind];
						}
						else
						{
							pickups[i].sheet = null;
						}
					}
					switch(pickups[i].kind)
					{
					case 16: pickups[i].state = 3; break;
					}
					// Done
					break united;
				}
			}
		}
		return out;
	}
}
