/*
 * Stand-in for the JSR-184 (M3G) API: a renderer that keeps what is set and draws nothing.
 * Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
	private boolean perspectiveCorrectionEnabled;
	// 160 is CULL_BACK, 165 SHADE_SMOOTH.
	private int culling = 160;
	private int shading = 165;

	public void setPerspectiveCorrectionEnable(boolean enable) {
		perspectiveCorrectionEnabled = enable;
	}

	public void setCulling(int mode) {
		culling = mode;
	}

	public void setShading(int mode) {
		shading = mode;
	}
}
