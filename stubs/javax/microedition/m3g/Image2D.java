/*
 * Stand-in for the JSR-184 (M3G) API: a renderer that keeps what is set and draws nothing.
 * Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D {
	private final int format;
	// The source image is kept as given; no pixels are copied.
	private final Object image;

	public Image2D(int format, Object image) {
		this.format = format;
		this.image = image;
	}
}
