package game;

// Simple rectangle helper used by maps, viewport logic, and collision checks.
class Rect
{
	// Top-left corner coordinates.
	public short x;
	public short y;
	// Width and height of the rectangle.
	public short w;
	public short h;

	public Rect()
	{
	}

	public Rect(short tx, short ty, short ww, short wh)
	{
		x = tx;
		y = ty;
		w = ww;
		h = wh;
	}

	/**
	 * A box touching the right or bottom edge overlaps, but one touching the left or top edge does
	 * not.
	 */
	public final boolean overlaps(short rx, short ry, short rw, short rh)
	{
		if (rx + rw <= x) { return false; }
		if (x + w < rx) { return false; }
		if (ry + rh <= y) { return false; }
		if (y + h < ry) { return false; }
		return true;
	}

	/**
	 * Strict bounds: edges are outside. For example, Rect(0,0,10,10) does not contain (10,5).
	 */
	public final boolean contains(short tx, short ty)
	{
		return (tx > x && tx < x + w && ty > y && ty < y + h);
	}
}
