/*
 * Base for game objects, holding a body transform and a position vector.
 */
package unnamed;

public abstract class Actor {
	public Transform2 body = new Transform2();
	public Vec3 position = new Vec3();
}
