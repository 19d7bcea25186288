/*
 * Holds the player character's state: position, health, ammo, score, held-key flags and sprite
 * animation. GameCanvas feeds keyDown and keyUp, which set keys and direction. update moves the
 * player by frameDelta/15 per held key, undoes moves the level rejects, scrolls the view and
 * inserts drawNode into the effects draw list. draw picks a frame range from animState and
 * direction and steps frame on a timer. fire spawns shots through pickupManager, and a lethal
 * changeHealth switches the canvas to mode 9.
 */
package game;

import javax.microedition.lcdui.Graphics;

class Player2 {
	public short shotDelay = 0;
	public short ammo = 100;
	
	public short maxAmmo = 250;
	public short ammoRegen = 100;
	public byte team = 2;
	
	
	
	short x;
	short y;
	public int health;
	byte clipFlag = 0;
	public byte mode = 0;
	ListNode drawNode = new ListNode();
	public SpriteSheet sprite = null;
	public short civilianDeaths = 0;
	/**
	 * Indexes 0 up, 1 down, 2 left, 3 right, 4 fire.
	 */
	public boolean[] keys = new boolean[5];
	/**
	 * 0 left, 1 right, 2 up, 3 down, as set by keyDown.
	 */
	public byte direction = 1;
	/**
	 * Last horizontal direction (0 or 1); it faces the sprite and aims shots while moving
	 * vertically.
	 */
	public byte lastDirection = 1;
	public byte animState = 0;
	public byte result = 0;
	public int startHealth = 100;

	public int initialAmmo = 100;

	public boolean active = false;
	public boolean frozen = false;
	private short frameInterval = 150;
	long lastInput = 0;
	/**
	 * Paused time after death when the summary appears and any key leaves the game.
	 */
	long endTime = 0;
	long nextFireTime = 0;
	long reloadUntil = 0;
	/**
	 * Paused time of the next frame step; markDirty sets it to 1 so the next draw steps at once.
	 */
	long nextStepAt = 0;
	int score = 0;
	int shotCount = 0;
	int countR = 0;
	int countT = 0;
	int frame = 0;
	int frameStart = 0;
	int frameSpan = 0;

	/**
	 * Healing stops at this value, and it is also the width in pixels of the health bar outline.
	 */
	private static int maxHealth = 50;

	public Player2() {
		this.drawNode.index = 0;
	}

	public final void loadSprite() {
		this.sprite = new SpriteSheet();
		this.sprite.loadFrames("/chars/jack.png", 10, 1);
	}

	public final void reset() {
		this.ammo = 100;
		this.ammoRegen = 100;
		this.frameInterval = 150;
		this.reloadUntil = 0L;
		 short shots = 0;
		this.score = shots;
		this.shotCount = shots;
		this.countT = 0;
		this.countR = 0;
		// Starting health equals maxHealth, so the bar starts full.
		this.health = 50;
		this.result = 0;
		this.civilianDeaths = 0;
	}

	public final void clearKeys() {
		for (int i = 0; i < keys.length; ++i)
			this.keys[i] = false;

		markDirty();
		this.animState = 0;
	}

	public final void reload() {
		// too many shots fired.. reload needed
		if (reloadUntil != 0)
			return; // already reloading
		
		GameManager.getGameScreen().showMessage("Reloading...", 2000);
		reloadUntil = GameManager.getPausedTime() + 2000;
	}
	
	public final void fire() {
		// shotDelay enforces a minimum gap between shots; with no ammo, a reload starts instead.
		if (nextFireTime > GameManager.getPausedTime())
			return;
		else if (this.ammo < 1) {
			reload();
			return;
		}
		if (GameManager.level == null)
			return;
		nextFireTime = GameManager.getPausedTime() + shotDelay;
		++this.shotCount;
		this.ammo = (short) (this.ammo - 1);
		byte prevDirection = this.direction;

		// An x of 10000 is treated as no target. Within 16 the player only turns to face the
		// target, then fires as below.
		Point p = GameManager.map.nearestTarget(this.x, this.y, (short) 16);
		if (p.x != 10000 && GameManager.level.overlapsViewport ((short) (this.x + p.x), this.y, (byte) 30)) {
			if (p.x > 0)
				this.direction = 1;
			else
				this.direction = 0;
		} else {
			p = GameManager.map.nearestTarget(this.x, this.y, (short) 80);
			if (p.x != 10000 && GameManager.level.overlapsViewport ((short) (this.x + p.x), this.y, (byte) 0)) {
				// A target within 80 gets shot kinds 4 to 7, chosen by its side and whether p.y is
				// negative. This returns early and skips the markDirty check.
				if (p.x > 0) {
					this.direction = 1;
					if (p.y < 0)
						GameManager.pickupManager.spawn( (byte) 4, (byte) 0,
								this.team, this.x, this.y, null);
					else
						GameManager.pickupManager.spawn( (byte) 5, (byte) 0,
								this.team, this.x, this.y, null);
					return;
				}
				this.direction = 0;
				if (p.y < 0)
					GameManager.pickupManager.spawn( (byte) 6, (byte) 0,
							this.team, this.x, this.y, null);
				else
					GameManager.pickupManager.spawn( (byte) 7, (byte) 0,
							this.team, this.x, this.y, null);
				return;
			}
		}

		// Vertical directions are swapped for the last horizontal one, so the kind spawned here is
		// only 0 or 1.
		if ( (this.direction == 2) || (this.direction == 3)) {
			this.direction = this.lastDirection;
		}
		GameManager.pickupManager.spawn(this.direction, (byte) 0,
				this.team, this.x, this.y, null);

		if (prevDirection != this.direction) {
			markDirty();
		}
	}

	/**
	 * Plays the range once and holds the last frame; e.g. start 4, span 3 gives 4, 5, 6 and then
	 * stays on 6.
	 */
	public final void advanceFrame() {
		if (nextStepAt < GameManager.getPausedTime()) {
			if (frame + 1 == frameStart + frameSpan)
				return;
			frame = ( (frame + 1 - frameStart) % frameSpan) + frameStart;

			nextStepAt = GameManager.getPausedTime() + frameInterval;
		}
	}

	public final void advanceFrameLoop() {
		if (nextStepAt < GameManager.getPausedTime()) {
			// Wraps within the range; e.g. start 2, span 2 alternates 2, 3, 2. abs pulls a frame
			// below frameStart back in: frame 0 gives 3.
			frame = Math.abs( (frame + 1 - frameStart) % frameSpan)
					+ frameStart;

			nextStepAt = GameManager.getPausedTime() + frameInterval;
		}
	}

	public final void update() {
		if (GameManager.level == null)
			return;

		// When a reload's deadline passes, ammo is refilled and the reload state cleared.
		if ( (reloadUntil != 0) && (reloadUntil < GameManager.getPausedTime ())) {
			regenAmmo();
			reloadUntil = 0;
		}

		short toX = this.x;
		short toY = this.y;
		int num = 15;
		

		if (this.mode == 0) {
			if (this.keys[0]) {
				// Step is frameDelta/15 pixels, e.g. 60 gives 4; a frameDelta under 15 moves
				// nothing.
				this.y = (short) (this.y - (GameManager.frameDelta / num));
			}
			if (this.keys[1]) {
				this.y = (short) (this.y + (GameManager.frameDelta / num));
			}
			if (this.keys[2]) {
				this.x = (short) (this.x - (GameManager.frameDelta / num));
			}
			if (this.keys[3]) {
				this.x = (short) (this.x + (GameManager.frameDelta / num));
			}
		}

		// movement hack for map 0
		if ( (GameManager.level.levelIndex == 0) && (x > 664) && ( (y <= 114) || (y >= 123)))
			y = 118;

		// The whole move, both axes together, is undone when the level rejects the new spot.
		if (!GameManager.level.canMoveTo(x, y)) {
			x = toX;
			y = toY;
		}

		
		
		// keep viewport visible
		GameManager.level.followTarget(x, (short) (y-32), (short) 0);
		drawNode.y = y;
		// Draw node is inserted keyed by y so the player sorts with other depth-ordered drawables.
		GameManager.fxManager.insertSorted(drawNode);
	}

	public final void markDirty() {
		this.nextStepAt = 1;
	}

	public final void draw(Graphics g) {
		if (GameManager.level == null)
			return;

		if (this.mode == 2)
			return;

		// Any held movement key switches to walking and restarts the frame timer.
		if ( (this.keys[0]) || (this.keys[1]) || (this.keys[2]) || (this.keys[3])) {
			if (this.animState != 1) {
				markDirty();
				this.animState = 1;
			}
		}

		// Walking uses two-frame ranges (right 0-1, left 2-3) at 150 ms; idle uses a single frame
		// (0 or 2). animState 3 matches no case, so the death range from startDeath is kept.
		switch (this.animState) {
		case 1:
			this.frameInterval = 150;
      switch (this.direction) {
       case 0:
        this.frameSpan = 2;
        this.frameStart = 2;
        break;
       case 1:
        this.frameSpan = 2;
        this.frameStart = 0;
        break;
       case 2:
       case 3:
        if (this.lastDirection == 0) {
         this.frameSpan = 2;
         this.frameStart = 2;
        } else {
         this.frameSpan = 2;
         this.frameStart = 0;
        } 
        break;
      } 
      break;
		case 0:
			this.frameInterval = 400;
			switch (this.direction) {
			case 2:
			case 3:
				this.frameSpan = 1;
				if (this.lastDirection == 0) {
					this.frameStart = 2;
				} else {
					this.frameStart = 0;
				}
				break;
			case 0:
				this.frameSpan = 1;
				this.frameStart = 2;
				break;
			case 1:
				this.frameSpan = 1;
				this.frameStart = 0;
				break;
			}

		}

		// Only the death animation plays once; all others loop.
		switch (this.animState) {
		case 3:
			advanceFrame();
			break;
		default:
			advanceFrameLoop();
		}

		Point p = GameManager.level.toScreenPoint(this.x, this.y);
		sprite.drawFrame(g, p.x, p.y, this.frame, 0, true);
	}

	public final void drawHud(Graphics g) {
		g.setClip(0, 0, GameManager.screenWidth, GameManager.screenHeight);
		g.setColor(200, 0, 0);
		// Bar width equals health in pixels, drawn inside a maxHealth-wide outline.
		g.fillRect(3, 3, health, 6);
		g.setColor(255, 0, 0);
		g.drawRect(3, 3, maxHealth, 6);
		if (GameManager.level.levelIndex == 4)
			g.setColor(255, 255, 0);
		else
			g.setColor(255, 255, 255);

		g.drawString(ammo + "",
				GameManager.screenWidth - 23, 2, Graphics.TOP | Graphics.LEFT);
	}

	public final void changeHealth(int damage) {
		if (this.mode == 2)
			return;
		// A dead player ignores further changes, so extra hits cannot restart the death.
		if (this.health <= 0)
			return;
		this.health = (this.health + damage);
		if (damage < 0) {
			// Lethal damage, e.g. health 10 with damage -15 giving -5, clamps health to 0, starts
			// the death animation and puts the canvas in mode 9 with a summary 2600 ms later.
			if (this.health < 1) {
				this.health = 0;
				clearKeys();
				startDeath();
				GameCanvas gc = GameManager.getGameScreen();
				GameManager.clearCommands(gc);
				GameManager.setupCommands(9, gc, gc);
				gc.setMode((byte) 9);
				this.endTime = (GameManager.getPausedTime() + 2600);
				this.frameInterval = 500;
				this.nextStepAt = (GameManager.getPausedTime() + this.frameInterval);
				return;
			}
			switch (GameManager.randomInt(3)) {
			case 0:
				GameManager.getGameScreen().showMessage("Ouch!", 0);
				break;
			case 1:
				GameManager.getGameScreen().showMessage("Ahhh!", 0);
				break;
			case 2:
				GameManager.getGameScreen().showMessage("Urgh!", 0);
			}

			GameManager.handleKey(200);
		} else if (this.health > maxHealth) {
			this.health = maxHealth;
		}
	}

	public final void incrementCountR() {
		++this.countR;
	}

	public final void incrementCountT() {
		++this.countT;
	}

	/**
	 * Runs update at once so the view and draw list follow the new position; keys still held also
	 * move it.
	 */
	public final void setPosition(short x, short y) {
		this.x = x;
		this.y = y;
		update();
	}

	public final void setX(short x) {
		this.x = x;
	}

	public final void activate() {
		this.active = true;
	}

	/**
	 * x is compared in screen coordinates and y in world coordinates; both differences must be
	 * strictly below tolerance.
	 */
	final boolean isNear(short x, short y, short tolerance) {
		short posX = (short) Math.abs(GameManager.level.toScreenX(x)
				- GameManager.level.toScreenX(this.x));
		short posY = (short) Math.abs(y - this.y);
		return ( (posX < tolerance) && (posY < tolerance));
	}

	/**
	 * Facing left or down uses frames 7-9; otherwise 4-6.
	 */
	private final void startDeath() {
		this.animState = 3;
		this.frameSpan = 3;
		switch (this.direction) {
		case 0:
		case 3:
			this.frameStart = 7;
			break;
		case 1:
		case 2:
			this.frameStart = 4;
			break;
		default:
			this.frameStart = 4;
		}
		this.frame = this.frameStart;
		markDirty();
	}

	public final void regenAmmo() {
		// Capped, e.g. 200 plus 100 exceeds 250, so ammo becomes 250.
		if (this.ammo + this.ammoRegen > this.maxAmmo)
			this.ammo = this.maxAmmo;
		else
			this.ammo = (short) (this.ammo + this.ammoRegen);
	}

	public final void resetInputTime() {
		this.lastInput = GameManager.getPausedTime();
	}

	public final void resetState() {
		this.direction = 1;
		this.lastDirection = 1;
		this.animState = 0;
		nextFireTime = 0;
		this.active = false;
		this.mode = 0;
		resetInputTime();
		clearKeys();
	}

	public final void collect(byte kind) {
	}

	public final void keyDown(int key) {
		// lastInput is updated even when the key is then ignored.
		this.lastInput = GameManager.getPausedTime();
		if (this.mode != 0)
			return;

		// After death, any key once endTime has passed ends the game and returns to the stargate
		// screen.
		if (GameManager.mode == 9) {
			if (this.endTime < GameManager.getPausedTime()) {
				GameManager.shutdown();
				GameManager.getGameScreen().cancelTimer();
				GameManager.stargate.showScreen(20, GameManager.mission);
				Music.playTrack(Music.STARGATE);
			}
			return;
		}
		switch (key) {
		case 1:
			this.keys[0] = true;
			this.direction = 2;
			break;
		case 2:
			this.keys[2] = true;
			this.direction = 0;
			this.lastDirection = this.direction;
			break;
		case 6:
			this.keys[1] = true;
			this.direction = 3;
			break;
		case 5:
			this.keys[3] = true;
			this.direction = 1;
			this.lastDirection = this.direction;
			break;
		case 8:
			this.keys[4] = true;
			fire();
		}
	}

	public final void keyUp(int key) {
		switch (key) {
		case 1:
			this.keys[0] = false;
			updateDirection();
			break;
		case 2:
			this.keys[2] = false;
			updateDirection();
			break;
		case 6:
			this.keys[1] = false;
			updateDirection();
			break;
		case 5:
			this.keys[3] = false;
			updateDirection();
			break;
		case 8:
			// Releasing fire leaves direction and animation unchanged.
			this.keys[4] = false;
		}
	}

	/**
	 * Held keys set direction in the order up, down, left, right. With none held, it switches to
	 * idle and restarts the frame timer.
	 */
	public final void updateDirection() {
		if (this.keys[0]) {
			this.direction = 2;
		} else if (this.keys[1]) {
			this.direction = 3;
		} else if (this.keys[2]) {
			this.direction = 0;
		} else if (this.keys[3]) {
			this.direction = 1;
		} else if (this.animState != 0) {
			markDirty();
			this.animState = 0;
		}
	}
}
