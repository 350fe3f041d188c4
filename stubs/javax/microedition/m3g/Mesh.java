/*
 * Stand-in for the JSR-184 (M3G) API: a renderer that keeps what is set and draws nothing.
 * Only the members the game calls are here.
 */
package javax.microedition.m3g;

/**
 * Null buffers and appearance are accepted; nothing is drawn from them.
 */
public class Mesh extends Node {
	private final VertexBuffer vertices;
	private final IndexBuffer[] submeshes;
	private final Appearance[] appearances;

	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
		this.vertices = vertices;
		this.submeshes = new IndexBuffer[] { submesh };
		this.appearances = new Appearance[] { appearance };
	}

	public int getSubmeshCount() {
		return submeshes.length;
	}

	public VertexBuffer getVertexBuffer() {
		return vertices;
	}

	public IndexBuffer getIndexBuffer(int index) {
		return submeshes[index];
	}
}
