/*
 * Stand-in for the JSR-184 (M3G) API: a renderer that keeps what is set and draws nothing.
 * Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
	// Opaque white.
	private int defaultColor = 0xFFFFFFFF;

	public void setDefaultColor(int argb) {
		defaultColor = argb;
	}
}
