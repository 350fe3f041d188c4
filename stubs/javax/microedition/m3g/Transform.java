/*
 * Stand-in for the JSR-184 (M3G) API: a renderer that keeps what is set and draws nothing.
 * Only the members the game calls are here.
 */
package javax.microedition.m3g;

/**
 * A 4x4 matrix, row-major, identity when created.
 */
public class Transform {
	final float[] matrix = new float[16];

	public Transform() {
		matrix[0] = matrix[5] = matrix[10] = matrix[15] = 1.0f;
	}

	public void set(float[] matrix) {
		System.arraycopy(matrix, 0, this.matrix, 0, 16);
	}
}
