/*
 * Stand-in for the JSR-184 (M3G) API: a renderer that keeps what is set and draws nothing.
 * Only the members the game calls are here.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
	private float tx;
	private float ty;
	private float tz;
	private float sx = 1.0f;
	private float sy = 1.0f;
	private float sz = 1.0f;
	// A copy of the last matrix set, as M3G keeps no reference to the caller's Transform.
	private final Transform transform = new Transform();

	public void setTranslation(float tx, float ty, float tz) {
		this.tx = tx;
		this.ty = ty;
		this.tz = tz;
	}

	public void setScale(float sx, float sy, float sz) {
		this.sx = sx;
		this.sy = sy;
		this.sz = sz;
	}

	public void setTransform(Transform transform) {
		this.transform.set(transform.matrix);
	}
}
