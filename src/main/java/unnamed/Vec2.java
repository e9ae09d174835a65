package unnamed;

/**
 * Mutable three-component integer vector in x256 fixed point, with a small static pool of reusable
 * instances. scale, dot and normalize shift by 8 so results stay at the x256 scale; dot and
 * normalize compute in long. obtain pops a pooled instance or allocates one, and release pushes
 * one back while fewer than 32 are held.
 */
public final class Vec2 {
	public int x;
	public int y;
	public int z;

	private static Vec2[] pool = new Vec2[32];
	private static int poolCount;

	public Vec2() {
	}

	public Vec2(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void set(Vec2 v) {
		set(v.x, v.y, v.z);
	}

	public final void set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void add(Vec2 v) {
		add(v, this);
	}

	public final void add(Vec2 v, Vec2 out) {
		out.x = this.x + v.x;
		out.y = this.y + v.y;
		out.z = this.z + v.z;
	}

	public final void subtract(Vec2 v) {
		subtract(v, this);
	}

	public final void subtract(Vec2 v, Vec2 out) {
		out.x = this.x - v.x;
		out.y = this.y - v.y;
		out.z = this.z - v.z;
	}

	public final void scale(int s) {
		scaleInto(s, this);
	}

	public final void scaleInto(int s, Vec2 out) {
		out.x = this.x * s >> 8;
		out.y = this.y * s >> 8;
		out.z = this.z * s >> 8;
	}

	public final int dot(Vec2 v) {
		return (int) ((long) this.x * v.x + (long) this.y * v.y + (long) this.z * v.z >> 8);
	}

	public final void normalize() {
		long lenSq = (long) this.x * this.x + (long) this.y * this.y + (long) this.z * this.z;
		if (lenSq == 0L) {
			return;
		}
		long len = MathUtil.lsqrt(lenSq);
		if (len == 0L) {
			len = 1L;
		}
		// The extra shift by 8 gives a result of length about 256; e.g. (3, 4, 0) has lenSq 25 and
		// len 5, giving (153, 204, 0).
		this.x = (int) (((long) this.x << 8) / len);
		this.y = (int) (((long) this.y << 8) / len);
		this.z = (int) (((long) this.z << 8) / len);
	}

	public static Vec2 obtain() {
		if (poolCount > 0) {
			Vec2 v = pool[--poolCount];
			// Clears the slot so the pool keeps no reference to a vector now in use.
			pool[poolCount] = null;
			return v;
		}
		return new Vec2();
	}

	public static void release(Vec2 v) {
		// Once 32 are held, further releases are simply dropped.
		if (poolCount < pool.length) {
			pool[poolCount++] = v;
		}
	}

	public static void resetPool() {
		for (int i = 0; i < poolCount; i++) {
			pool[i] = null;
		}
		poolCount = 0;
	}
}
