/*
 * Stand-in for the JSR-184 (M3G) API: a renderer that keeps what is set and draws nothing.
 * Only the members the game calls are here.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {
	private boolean renderingEnabled = true;
	// -1 matches every camera scope.
	private int scope = -1;

	public void setRenderingEnable(boolean enable) {
		renderingEnabled = enable;
	}

	public int getScope() {
		return scope;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}
}
