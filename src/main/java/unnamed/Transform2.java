package unnamed;

/**
 * Orientation frame plus translation, fixed point (1024 = 1.0), angles 1024 per turn. side, up and
 * forward are the local x, y and z axes (orthonormal, right-handed: side = up x forward); forward
 * is the view direction. rotate(v) takes local to world: v.x * side + v.y * up + v.z * forward.
 * The axis vectors are the storage, so callers may write their components directly.
 * "A then B" means B is applied to the result of A.
 */
public final class Transform2 {
	public final Vec3 side = new Vec3 (1024, 0, 0);
	public final Vec3 up = new Vec3 (0, 1024, 0);
	public final Vec3 forward = new Vec3 (0, 0, 1024);
	public final Vec3 translation = new Vec3 ();

	// Input directions for recompute: limitA becomes forward, limitB the up hint.
	public final Limit limitA = new Limit ();
	public final Limit limitB = new Limit ();

	// Shared identity; only ever read.
	public static final Transform2 identity = new Transform2 ();

	public Transform2 () {}

	public static final void initPool (int size) {
		ObjectPool.register(2, Transform2.class, size);
	}

	// A pooled frame reset to identity with zero translation
	public static final Transform2 obtain () {
		Transform2 t = (Transform2) ObjectPool.obtain(2);
		t.setIdentity();
		return t;
	}

	// A pooled copy of from
	public static final Transform2 obtain (Transform2 from) {
		Transform2 t = (Transform2) ObjectPool.obtain(2);
		t.copyFrom(from);
		return t;
	}

	public static final void release (Transform2 o) {
		ObjectPool.release(2);
	}

	public final void setIdentity () {
		side.set(1024, 0, 0);
		up.set(0, 1024, 0);
		forward.set(0, 0, 1024);
		translation.set(0, 0, 0);
	}

	// Copies the axes and the translation; the limits are not copied.
	public final void copyFrom (Transform2 from) {
		side.copyFrom(from.side);
		up.copyFrom(from.up);
		forward.copyFrom(from.forward);
		translation.copyFrom(from.translation);
	}

	public final Vec3 getAxis (int i) {
		return i == 0 ? side : i == 1 ? up : forward;
	}

	// Look from eye toward target: forward = target - eye, side = upHint x forward, up = forward x
	// side. No argument is changed; target == eye leaves the frame as it is.
	public final void setTransform (Vec3 eye, Vec3 upHint, Vec3 target) {
		aim(target.x - eye.x, target.y - eye.y, target.z - eye.z, upHint);
	}

	// Frame of the 2D direction (x, y): forward = (x, y, 0), up = +z, side = (-y, x, 0).
	public final void setDirection (int x, int y) {
		aim(x, y, 0, Vec3.unitZ);
	}

	// Orthonormal frame from the limits, the same way as setTransform; translation is kept.
	public final void recompute () {
		Vec3 d = limitA.direction;
		aim(d.x, d.y, d.z, limitB.direction);
	}

	private void aim (int x, int y, int z, Vec3 upHint) {
		if (x == 0 && y == 0 && z == 0) return;
		forward.set(x, y, z);
		forward.normalize();
		side.cross(upHint, forward);
		side.normalize();
		up.cross(forward, side);
	}

	// Rotation about world z by angle; translation is kept.
	public final void setRotation (int angle) {
		int c = GameScreen2.cosLookup(angle);
		int s = GameScreen2.sinLookup(angle);
		side.set(c, s, 0);
		up.set(-s, c, 0);
		forward.set(0, 0, 1024);
	}

	// Rotation from Euler angles: about x by ax, then about y by ay, then about z by az (world
	// axes). setRotation(0, 0, a) equals setRotation(a). Translation is kept.
	public final void setRotation (int ax, int ay, int az) {
		int cx = GameScreen2.cosLookup(ax), sx = GameScreen2.sinLookup(ax);
		int cy = GameScreen2.cosLookup(ay), sy = GameScreen2.sinLookup(ay);
		int cz = GameScreen2.cosLookup(az), sz = GameScreen2.sinLookup(az);
		int sysx = sy * sx >> 10;
		int sycx = sy * cx >> 10;
		side.set(cz * cy >> 10, sz * cy >> 10, -sy);
		up.set((cz * sysx - sz * cx) >> 10, (sz * sysx + cz * cx) >> 10, cy * sx >> 10);
		forward.set((cz * sycx + sz * sx) >> 10, (sz * sycx - cz * sx) >> 10, cy * cx >> 10);
	}

	// Rotation from table cells (row, col .. col + 2) read as Euler angles; translation is kept.
	public final void readRow (int table, int row, int col) {
		setRotation(Bits.get(table, row, col), Bits.get(table, row, col + 1), Bits.get(table, row, col + 2));
	}

	// This, then a rotation about world z by angle.
	public final void rotateBy (int angle) {
		int c = GameScreen2.cosLookup(angle);
		int s = GameScreen2.sinLookup(angle);
		turnZ(side, c, s);
		turnZ(up, c, s);
		turnZ(forward, c, s);
		turnZ(translation, c, s);
	}

	private static void turnZ (Vec3 v, int c, int s) {
		long x = v.x, y = v.y;
		v.x = (int) ((x * c - y * s) >> 10);
		v.y = (int) ((x * s + y * c) >> 10);
	}

	// In place, local to world without translation.
	public final void rotate (Vec3 v) {
		long x = v.x, y = v.y, z = v.z;
		v.x = (int) ((x * side.x + y * up.x + z * forward.x) >> 10);
		v.y = (int) ((x * side.y + y * up.y + z * forward.y) >> 10);
		v.z = (int) ((x * side.z + y * up.z + z * forward.z) >> 10);
	}

	// In place, local to world: rotate, then add the translation.
	public final void transform (Vec3 v) {
		rotate(v);
		v.add(translation);
	}

	// In place: rotate, then add pivot (which is not changed).
	public final void rotateAround (Vec3 v, Vec3 pivot) {
		rotate(v);
		v.add(pivot);
	}

	// Turns v in place from world into local axes (v.side, v.up, v.forward), the inverse of
	// rotate. The frame itself is unchanged.
	public final void toLocal (Vec3 v) {
		long x = v.x, y = v.y, z = v.z;
		v.x = (int) ((x * side.x + y * side.y + z * side.z) >> 10);
		v.y = (int) ((x * up.x + y * up.y + z * up.z) >> 10);
		v.z = (int) ((x * forward.x + y * forward.y + z * forward.z) >> 10);
	}

	// Re-expresses this frame in o's local space (o's inverse applied after this).
	public final void multiply (Transform2 o) {
		o.toLocal(side);
		o.toLocal(up);
		o.toLocal(forward);
		translation.subtract(o.translation);
		o.toLocal(translation);
	}

	// This, then o.
	public final void concat (Transform2 o) {
		o.rotate(side);
		o.rotate(up);
		o.rotate(forward);
		o.transform(translation);
	}

	// o, then this.
	public final void compose (Transform2 o) {
		Transform2 t = Transform2.obtain(this);
		side.copyFrom(o.side);
		t.rotate(side);
		up.copyFrom(o.up);
		t.rotate(up);
		forward.copyFrom(o.forward);
		t.rotate(forward);
		translation.copyFrom(o.translation);
		t.transform(translation);
		Transform2.release(t);
	}

	// Rigid inverse: the axes are transposed and the translation turned back and negated.
	public final void invert () {
		int t = side.y; side.y = up.x; up.x = t;
		t = side.z; side.z = forward.x; forward.x = t;
		t = up.z; up.z = forward.y; forward.y = t;
		rotate(translation);
		translation.set(-translation.x, -translation.y, -translation.z);
	}

	// Moves toward o by weight w out of 1024 (0 keeps this, 1024 copies o exactly); the axes are
	// made orthonormal again in between.
	public final void blend (Transform2 o, int w) {
		side.setLerp(o.side, w);
		up.setLerp(o.up, w);
		forward.setLerp(o.forward, w);
		translation.setLerp(o.translation, w);
		if (w > 0 && w < 1024) {
			aim(forward.x, forward.y, forward.z, up);
		}
	}

	// A direction that recompute turns into an axis.
	public static final class Limit {
		public final Vec3 direction = new Vec3 ();

		// direction = head - tail
		public final void apply (Vec3 head, Vec3 tail) {
			direction.setDifference(head, tail);
		}

		// direction = a copy of axis (the presets are shared constants)
		public final void setAxis (Vec3 axis) {
			direction.copyFrom(axis);
		}
	}
}
