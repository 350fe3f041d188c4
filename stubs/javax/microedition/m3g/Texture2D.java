/*
 * Stand-in for the JSR-184 (M3G) API: a renderer that keeps what is set and draws nothing.
 * Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable {
	private final Image2D image;
	// 208 is FILTER_BASE_LEVEL, 210 FILTER_NEAREST, 241 WRAP_REPEAT, 227 FUNC_MODULATE.
	private int levelFilter = 208;
	private int imageFilter = 210;
	private int wrapS = 241;
	private int wrapT = 241;
	private int blending = 227;

	// As in M3G, a texture needs an image.
	public Texture2D(Image2D image) {
		if (image == null) {
			throw new NullPointerException();
		}
		this.image = image;
	}

	public Image2D getImage() {
		return image;
	}

	public void setFiltering(int levelFilter, int imageFilter) {
		this.levelFilter = levelFilter;
		this.imageFilter = imageFilter;
	}

	public void setWrapping(int wrapS, int wrapT) {
		this.wrapS = wrapS;
		this.wrapT = wrapT;
	}

	public void setBlending(int func) {
		blending = func;
	}

	public int getBlending() {
		return blending;
	}
}
