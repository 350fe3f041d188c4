/*
 * Stand-in for the JSR-184 (M3G) API: a renderer that keeps what is set and draws nothing.
 * Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class Background extends Object3D {
	private boolean depthClearEnabled = true;

	public void setDepthClearEnable(boolean enable) {
		depthClearEnabled = enable;
	}
}
