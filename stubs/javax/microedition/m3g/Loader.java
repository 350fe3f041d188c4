/*
 * Stand-in for the JSR-184 (M3G) API: a renderer that keeps what is set and draws nothing.
 * Only the members the game calls are here.
 */
package javax.microedition.m3g;

import java.io.IOException;

/**
 * Reads no file: every name gives a blank placeholder, one Mesh with an empty vertex buffer
 * and one empty triangle strip array, no appearance and the default scope.
 */
public class Loader {
	private Loader() {
	}

	public static Object3D[] load(String name) throws IOException {
		return new Object3D[] { new Mesh(new VertexBuffer(), new TriangleStripArray(), null) };
	}
}
