/*
 * Stand-in for the JSR-184 (M3G) API: a renderer that keeps what is set and draws nothing.
 * Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class Sprite3D extends Node {
	private final boolean scaled;
	private final Image2D image;
	private Appearance appearance;
	private int cropX;
	private int cropY;
	private int cropWidth;
	private int cropHeight;

	// As in M3G, a sprite needs an image.
	public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
		if (image == null) {
			throw new NullPointerException();
		}
		this.scaled = scaled;
		this.image = image;
		this.appearance = appearance;
	}

	public void setCrop(int cropX, int cropY, int width, int height) {
		this.cropX = cropX;
		this.cropY = cropY;
		cropWidth = width;
		cropHeight = height;
	}

	public void setAppearance(Appearance appearance) {
		this.appearance = appearance;
	}
}
