/*
 * Stand-in for the JSR-184 (M3G) API: a renderer that keeps what is set and draws nothing.
 * Only the members the game calls are here.
 */
package javax.microedition.m3g;

/**
 * Binding, viewport and render calls are accepted; nothing is drawn.
 */
public class Graphics3D {
	private static Graphics3D instance;
	private Object target;
	private int viewportX;
	private int viewportY;
	private int viewportWidth;
	private int viewportHeight;

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints) {
		this.target = target;
	}

	public void setViewport(int x, int y, int width, int height) {
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
	}

	public void render(World world) {
	}

	public void releaseTarget() {
		target = null;
	}
}
