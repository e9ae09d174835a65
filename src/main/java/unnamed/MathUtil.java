package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed point maths: angles have 4096 steps per turn, angle 0 points along +y,
 * cos gives the x part and sin the y part, results are x256.
 */
public final class MathUtil {

	/** Quarter turn of the sine, x65536. */
	private static final int[] quarter = new int[1025];

	/** Spin values (perpendicular, parallel, spin, unused) per aim cell: 7 modes x 7 x 7 cells. */
	public static int[] table;

	private static final Random rnd = new Random();

	static {
		for (int i = 0; i <= 1024; i++) {
			quarter[i] = (int) (Math.sin(i * Math.PI / 2048.0) * 65536.0 + 0.5);
		}
	}

	private static int fine(int a) {
		a &= 0xFFF;
		if (a < 1024) {
			return quarter[a];
		}
		if (a < 2048) {
			return quarter[2048 - a];
		}
		if (a < 3072) {
			return -quarter[a - 2048];
		}
		return -quarter[4096 - a];
	}

	private static int round(int v) {
		return v < 0 ? -((-v + 128) >> 8) : (v + 128) >> 8;
	}

	public static int cos(int a) {
		return round(fine(a));
	}

	public static int sin(int a) {
		return round(fine(a + 1024));
	}

	/** Angle 0..4095 of the direction (x, y). */
	public static int angle(int x, int y) {
		long ax = x < 0 ? -(long) x : x;
		long ay = y < 0 ? -(long) y : y;
		int lo = 0;
		int hi = 1024;
		while (lo < hi) {
			int mid = (lo + hi) >> 1;
			if (quarter[mid] * ay - quarter[1024 - mid] * ax >= 0L) {
				hi = mid;
			} else {
				lo = mid + 1;
			}
		}
		int r = lo;
		if (r > 0) {
			long above = quarter[r] * ay - quarter[1024 - r] * ax;
			long below = quarter[1025 - r] * ax - quarter[r - 1] * ay;
			if (below < above) {
				r--;
			}
		}
		if (x >= 0) {
			return (y >= 0 ? r : 2048 - r) & 0xFFF;
		}
		return (y < 0 ? 2048 + r : 4096 - r) & 0xFFF;
	}

	static long lsqrt(long v) {
		long r = 0L;
		long bit = 1L << 62;
		while (bit > v) {
			bit >>= 2;
		}
		while (bit != 0L) {
			if (v >= r + bit) {
				v -= r + bit;
				r = (r >> 1) + bit;
			} else {
				r >>= 1;
			}
			bit >>= 2;
		}
		return r;
	}

	/** Length from a squared length already shifted down by 8; a negative square has no root. */
	public static int sqrt(int v) {
		if (v < 0) {
			return Integer.MAX_VALUE;
		}
		return (int) lsqrt((long) v << 8);
	}

	/** Pocket 0..5 nearest to a point on a pocket jaw. */
	public static int nearestIndex(Vec2 p) {
		int ax = p.x < 0 ? -p.x : p.x;
		int ay = p.y < 0 ? -p.y : p.y;
		int index = ay * 2 > ax ? (p.y < 0 ? 0 : 2) : 1;
		return p.x < 0 ? index : index + 3;
	}

	/** Random number in [0, n), or [0, n] when inclusive. */
	public static int random(int n, boolean inclusive) {
		if (inclusive) {
			n++;
		}
		return (rnd.nextInt() >>> 1) % n;
	}

	public static boolean isReady() {
		return table != null;
	}

	/** Builds the spin table: R side curve (elevated cue only), G follow/draw, B side spin. */
	public static void prepare() {
		int[] t = new int[7 * 49 * 4];
		for (int mode = 0; mode < 7; mode++) {
			for (int cy = -3; cy <= 3; cy++) {
				for (int cx = -3; cx <= 3; cx++) {
					int i = (cx + 3 + (cy + 3) * 7 + mode * 49) * 4;
					t[i] = cx * mode * 6;
					t[i + 1] = -cy * 64;
					t[i + 2] = cx * 32;
				}
			}
		}
		table = t;
	}

	public static void reset() {
	}

	public static int getPadding() {
		return 8;
	}

	public static int unit() {
		return 5;
	}

	/** Filled arrow with its tip at (x, y), pointing 1 left, 2 up, 3 right, 4 down. */
	public static void drawArrow(Graphics g, int x, int y, int dir, int size, int rgb) {
		g.setColor(rgb);
		switch (dir) {
		case 1:
			g.fillTriangle(x, y, x + size, y - size, x + size, y + size);
			break;
		case 2:
			g.fillTriangle(x, y, x - size, y + size, x + size, y + size);
			break;
		case 3:
			g.fillTriangle(x, y, x - size, y - size, x - size, y + size);
			break;
		case 4:
			g.fillTriangle(x, y, x - size, y - size, x + size, y - size);
			break;
		}
	}
}
