package unnamed;

// Integer 2D point in world units, with pooled temporaries.
public final class Vec2 {
	public int x;
	public int y;

	public static final void initPool (int size) {
		ObjectPool.register(1, Vec2.class, size);
	}

	public static final Vec2 obtain () {
		return (Vec2) ObjectPool.obtain(1);
	}

	public static final void release (Vec2 o) {
		ObjectPool.release(1);
	}

	public Vec2 () {}

	public final void set (int x, int y) {
		this.x = x;
		this.y = y;
	}
}
