/*
 * Stand-in for the JSR-184 (M3G) API: a renderer that keeps what is set and draws nothing.
 * Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {
	private int layer;
	private CompositingMode compositingMode;
	private PolygonMode polygonMode;
	// One texture unit.
	private final Texture2D[] textures = new Texture2D[1];

	public int getLayer() {
		return layer;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}

	public CompositingMode getCompositingMode() {
		return compositingMode;
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}

	public void setPolygonMode(PolygonMode polygonMode) {
		this.polygonMode = polygonMode;
	}

	public Texture2D getTexture(int index) {
		return textures[index];
	}

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}
}
