/*
 * Stand-in for the JSR-184 (M3G) API: a renderer that keeps what is set and draws nothing.
 * Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class World extends Group {
	private Camera activeCamera;
	private Background background;

	public void setActiveCamera(Camera camera) {
		activeCamera = camera;
	}

	public void setBackground(Background background) {
		this.background = background;
	}
}
