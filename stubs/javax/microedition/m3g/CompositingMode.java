/*
 * Stand-in for the JSR-184 (M3G) API: a renderer that keeps what is set and draws nothing.
 * Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
	// 68 is REPLACE.
	private int blending = 68;
	private boolean depthWriteEnabled = true;
	private boolean alphaWriteEnabled = true;

	public void setBlending(int mode) {
		blending = mode;
	}

	public int getBlending() {
		return blending;
	}

	public void setDepthWriteEnable(boolean enable) {
		depthWriteEnabled = enable;
	}

	public boolean isDepthWriteEnabled() {
		return depthWriteEnabled;
	}

	public void setAlphaWriteEnable(boolean enable) {
		alphaWriteEnabled = enable;
	}
}
