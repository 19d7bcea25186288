package game;

// Lightweight screen point.
class Point
{
	// Screen X coordinate.
	public short x = 0;
	// Screen Y coordinate.
	public short y = 0;

	/**
	 * Coordinates are shorts, so toScreenPoint results wrap outside the short range.
	 */
	public Point()
	{
	}
}
