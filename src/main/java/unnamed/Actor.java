package unnamed;

/**
 * Each actor owns its own body node and position vector.
 */
public abstract class Actor {
	public Node2 body = new Node2();
	public Vec3 position = new Vec3();
}
