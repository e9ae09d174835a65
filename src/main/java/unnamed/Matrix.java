package unnamed;

/**
 * Holds nine public int entries named by row and column digits, with no methods.
 */
public final class Matrix {
	public int m00;
	public int m01;
	public int m02;
	public int m10;
	public int m11;
	public int m12;
	public int m20;
	public int m21;
	public int m22;
}
