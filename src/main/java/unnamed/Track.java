/*
 * Holds an id, two vectors, a status bit set and spin values.
 */
package unnamed;

public final class Track
{

	public int id;
	public Vec2 primary;
	public Vec2 secondary;
	public int bits;
	public int spin;
	public int spinX;
	public int spinY;

	public Track(int i)
	{
		id = i;
		primary = new Vec2();
		secondary = new Vec2();
		bits = 0;
		spin = 0;
		spinX = 0;
		spinY = 0;
	}

	/**
	 * True when bits 1 to 3 are all set, ignoring bit 0: 0xF and 0xE qualify, 0x6 does not.
	 */
	public final boolean isDone()
	{
		if((bits & 0xe) == 14)
			return true;

		return false;
	}
}
