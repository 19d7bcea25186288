package game;

// Live pickup instance (weapon carryables, effects, etc.).
class Pickup
{
	// Lifecycle flag: 0 = free, any other state = active behavior.
	byte state;
	// Hit target: 0 = actors on the map, 1 = the player.
	short targetMode;
	// Height offset applied when rendering.
	short heightOffset;
	// Set to handle special pickups & behaviors/scripting events.
	byte kind;
	// Direction
	byte direction;
	// Pickup variant.
	byte variant = 0;
	// Current animation frame.
	byte frame = 0;
	// Frame delay in ms (0 = static frame).
	short frameDelay = 0;

	// Next animation frame time
	long nextFrameAt = 0;
	// World coordinates in level space.
	short x, y;
	/**
	 * A null sheet makes drawPickup use the shared misc sheet for kinds below 3 and draw nothing
	 * otherwise.
	 */
	SpriteSheet sheet = null;
	ListNode drawEntity = new ListNode();
	

	public Pickup()
	{
		
		// Always 1 here; spawn stores the slot number in drawEntity.count.
		drawEntity.index = 1;
	}
}
