package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilTest {

	/**
	 * Distance between two angles on the 4096-step turn, 0 to 2048. For example, turnDiff(4095, 1)
	 * = 4096 - 4094 = 2.
	 */
	private static int turnDiff(int a, int b) {
		int d = (a - b) & 0xFFF;
		return d > 2048 ? 4096 - d : d;
	}

	@Test
	public void angleZeroPointsAlongYAndTurnsTowardsX() {
		// cos gives the x part and sin the y part, at length 256. Angle 0 points along y and 1024
		// (a quarter turn) along x. At 512 (45 degrees), 256 * 0.7071 = 181.
		assertEquals(0, MathUtil.cos(0));
		assertEquals(256, MathUtil.sin(0));
		assertEquals(256, MathUtil.cos(1024));
		assertEquals(0, MathUtil.sin(1024));
		assertEquals(-256, MathUtil.sin(2048));
		assertEquals(-256, MathUtil.cos(3072));
		assertEquals(181, MathUtil.cos(512));
		assertEquals(181, MathUtil.sin(512));
		// any int is taken modulo a turn, negative ones too
		assertEquals(MathUtil.cos(4096 - 300), MathUtil.cos(-300));
		assertEquals(MathUtil.sin(4096 + 77), MathUtil.sin(77));
	}

	@Test
	public void angleInvertsCosAndSinAcrossTheWrap() {
		// angle takes (x, y) and returns 0..4095. The zero vector gives 0.
		assertEquals(0, MathUtil.angle(0, 256));
		assertEquals(1024, MathUtil.angle(256, 0));
		assertEquals(2048, MathUtil.angle(0, -256));
		assertEquals(3072, MathUtil.angle(-256, 0));
		assertEquals(0, MathUtil.angle(0, 0));
		// The range runs past a full turn on both sides, so negative angles and angles over 4095
		// wrap to a turn.
		for (int a = -4100; a < 4200; a++) {
			int r = MathUtil.angle(MathUtil.cos(a), MathUtil.sin(a));
			assertTrue(r >= 0 && r < 4096);
			// x256 components only resolve about 2.5 steps
			assertTrue("angle " + a + " gave " + r, turnDiff(r, a) <= 2);
			// long vectors give the exact angle back
			int x = (int) Math.round(Math.sin(a * Math.PI / 2048) * 40000);
			int y = (int) Math.round(Math.cos(a * Math.PI / 2048) * 40000);
			assertEquals(a & 0xFFF, MathUtil.angle(x, y));
		}
		// half angle a ball diameter subtends at twice its distance is 30 degrees
		assertTrue(turnDiff(MathUtil.angle(2000, (int) (2000 * Math.sqrt(3))), 341) <= 1);
	}

	@Test
	public void squareRootsOfLargeAndNegativeValues() {
		// argument is a squared length already shifted down by 8
		assertEquals(2000, MathUtil.sqrt(2000 * 2000 >> 8));
		assertEquals(0, MathUtil.sqrt(0));
		assertEquals(40000, MathUtil.sqrt((int) (40000L * 40000L >> 8)));
		// Integer.MAX_VALUE << 8 has the root 741455.2, the largest result sqrt can give.
		int big = MathUtil.sqrt(Integer.MAX_VALUE);
		assertEquals(741455, big);
		// a negative discriminant is no root: huge, so no collision time comes out of it
		assertEquals(Integer.MAX_VALUE, MathUtil.sqrt(-1));
		assertEquals(Integer.MAX_VALUE, MathUtil.sqrt(Integer.MIN_VALUE));
	}

	@Test
	public void normalizeZeroAndLongVectors() {
		// A zero vector stays zero rather than dividing by its length.
		Vec2 v = new Vec2();
		v.normalize();
		assertEquals(0, v.x);
		assertEquals(0, v.y);
		assertEquals(0, v.z);
		v.set(27000, 43000, 0);
		v.normalize();
		long len = MathUtil.lsqrt((long) v.x * v.x + (long) v.y * v.y + (long) v.z * v.z);
		// Normalizing scales to length 256, with one step of rounding allowed.
		assertTrue(len >= 255 && len <= 256);
		assertTrue(v.x > 0 && v.y > v.x);
		// A short vector is scaled up to full length with its sign kept.
		v.set(0, 0, -3);
		v.normalize();
		assertEquals(-256, v.z);
	}

	@Test
	public void randomStaysInRange() {
		for (int i = 0; i < 2000; i++) {
			// random(n, false) stays in 0..n-1 and random(n, true) in 0..n, so random(1, false) is
			// always 0.
			int r = MathUtil.random(10, false);
			assertTrue(r >= 0 && r < 10);
			assertTrue(MathUtil.random(1, false) == 0);
			r = MathUtil.random(6, true);
			assertTrue(r >= 0 && r <= 6);
		}
	}
}
