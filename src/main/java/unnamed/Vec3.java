/*
 * Holds three int components in fixed point, with 1024 as one, and works on them in place.
 * Mutators overwrite this vector, and products are shifted right by 10 to return to that scale.
 * Pooled temporaries use ObjectPool id 0, which initPool registers. The shared reference vectors
 * stay intact only if they are passed as inputs and never as the target of a mutator.
 */
package unnamed;

// Fixed-point 3D vector (1024 = 1.0) with pooled temporaries.
public final class Vec3 {
	public int x;
	public int y;
	public int z;

	/**
	 * size is the capacity registered for pool id 0.
	 */
	public static final void initPool (int size) {
		ObjectPool.register(0, new Vec3().getClass(), size);
	}
	
	public static final Vec3 obtain () {
		return (Vec3) ObjectPool.obtain(0);
	}

	public static final Vec3 obtainWith (int x, int y, int z) {
		Vec3 v = (Vec3) ObjectPool.obtain(0);
		v.set (x, y, z);
		return v;
	}
	
	public static final void release (Vec3 o) {
		ObjectPool.release(0);
	}

	// Reference vectors
	public static final Vec3 zero = new Vec3 (0, 0, 0);
	public static final Vec3 unitX = new Vec3 (1024, 0, 0);
	public static final Vec3 unitY = new Vec3 (0, 1024, 0);
	public static final Vec3 unitZ = new Vec3 (0, 0, 1024);
	public static final Vec3 negUnitX = new Vec3 (-1024, 0, 0);
	public static final Vec3 negUnitY = new Vec3 (0, -1024, 0);
	public static final Vec3 negUnitZ = new Vec3 (0, 0, -1024);

	static {
		new Vec3 ();
		new Vec3 ();
		new Vec3 ();
		new Vec3 ();
		new Vec3 ();
		new Vec3 ();
		new Vec3 ();
	}

	// Construct a blank vector
	public Vec3 () {}

	// Construct vectors of different kinds
	public Vec3 (Vec3 from) { copyFrom (from); }
	public Vec3 (int x, int y, int z) { set (x, y, z); }

	public final String toString () {
		return null;
	}

	// Set vector
	public final void set (int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	// Read vector from an int array
	public final void readFrom(int[] stream, int offset) {
		// Reads three consecutive ints, so the array needs room up to offset + 2.
		this.x = stream [offset++];
		this.y = stream [offset++];
		this.z = stream [offset];
	}

	// Set vector from data fields 1-3 of an entry
	public final void setFromPacked (int table, int range) {
		this.x = Bits.getValue(table, 1);
		this.y = Bits.getValue(table, 2);
		this.z = Bits.getValue(table, 3);
	}

	// Set vector from three consecutive table columns
	public final void readRow (int table, int row, int column) {
		// Reads columns column, column + 1 and column + 2 of the same row.
		this.x = Bits.get(table, row, column++);
		this.y = Bits.get(table, row, column++);
		this.z = Bits.get(table, row, column);
	}

	// Set vector from another vector
	public final void copyFrom (Vec3 from) {
		this.x = from.x;
		this.y = from.y;
		this.z = from.z;
	}

	// Write vector to an int array
	public final int writeTo (int out[], int offset) {
		// Returns offset + 3, so consecutive calls can pack several vectors into one array.
		out [offset++] = this.x;
		out [offset++] = this.y;
		out [offset++] = this.z;
		return offset;
	}

	// Set vector to difference of two vectors
	public final void setDifference (Vec3 left, Vec3 right) {
		x = left.x - right.x;
		y = left.y - right.y;
		z = left.z - right.z;
	}
	
	// Set vector to lerp of current vector and input vector
	public final void setLerp (Vec3 left, int t) {
		// t is in 1024ths: 0 leaves the vector unchanged and 1024 copies left. With x 0, left.x
		// 1000 and t 256, x becomes (0 * 768 + 1000 * 256) >> 10 = 250.
		if (t == 0) return;
		if (t == 1024) {
			x = left.x;
			y = left.y;
			z = left.z;
			return;
		}
		long s = t;
		long a = 1024 - t;
		x = (int) (((x * a) + (left.x * s)) >> 10);
		y = (int) (((y * a) + (left.y * s)) >> 10);
		z = (int) (((z * a) + (left.z * s)) >> 10);
	}
	
	// Set vector to lerp between two vectors
	public final void setInterpolated (Vec3 from, Vec3 to, int t) {
		// Same weighting as setLerp, but both end points are given, so this vector's old value is
		// not used.
		if (t == 0) {
			x = from.x;
			y = from.y;
			z = from.z;
		} else if (t == 1024) {
			x = to.x;
			y = to.y;
			z = to.z;
		} else {
			long a = 1024 - t;
			long s = t;
			long _x = ((from.x * a) + (to.x * s)) >> 10;
			long _y = ((from.y * a) + (to.y * s)) >> 10;
			long _z = ((from.z * a) + (to.z * s)) >> 10;
			x = (int) _x; y = (int) _y; z = (int) _z;
		}
	}
	
	// Return dot product with input vector
	public final int dot (Vec3 from) {
		// Long products keep large components from overflowing before the shift; unitX dotted with
		// itself gives 1024.
		return (int)(((long)x * from.x + (long)y * from.y + (long)z * from.z) >> 10);
	}

	// Return dot product with raw components
	public final int dotComponents (int x, int y, int z) {
		return (int)(((long)this.x * x + (long)this.y * y + (long)this.z * z) >> 10);
	}

	// Set vector to cross product of two vectors
	public final void cross (Vec3 left, Vec3 right) {
		// unitX crossed with unitY gives (0, 0, 1024 * 1024 >> 10), which is unitZ.
		x = (int)((((long)left.y * right.z - (long)left.z * right.y)) >> 10);
		y = (int)((((long)left.z * right.x - (long)left.x * right.z)) >> 10);
		z = (int)((((long)left.x * right.y - (long)left.y * right.x)) >> 10);
	}

	// Normalize vector
	public final void normalize() {
		// Components are scaled into a range where the squared sum fits in an int. For (3, 4, 0),
		// max 4 is below 500, so each component is multiplied by 256 to give (768, 1024, 0); each
		// is then multiplied by 1024 and divided by the length.
		int max = Math.max (Math.max (Math.abs (x), Math.abs (y)), Math.abs (z));
		if (max == 0) return;
		
		if (max < 500) {
			// Scale up
			int a_scale = 1024 / max;
			x *= a_scale;
			y *= a_scale;
			z *= a_scale;
		}
		
		if (max > 26000) {
			// Scale down
			int a_scale = 1 + (max / 26000);
			x /= a_scale;
			y /= a_scale;
			z /= a_scale;
		}
		
		int len = GameScreen2.sqrtScaled ((x * x + y * y + z * z) >> 10);
		// A zero length is forced to 1 so the divisions below cannot divide by zero.
		if (len == 0) len = 1;

		x <<= 10; x /= len;
		y <<= 10; y /= len;
		z <<= 10; z /= len;
	}

	// Add vector
	public final void add (Vec3 other) {
		x += other.x;
		y += other.y;
		z += other.z;
	}

	// Add scaled vector
	public final void addScaled (Vec3 other, int scale) {
		// Adds other times scale / 1024, so a scale of 512 adds half of other; the product is
		// computed in int.
		x += (other.x * scale) >> 10;
		y += (other.y * scale) >> 10;
		z += (other.z * scale) >> 10;
	}

	// Add vector of components
	public final void addComponents (int x, int y, int z) {
		this.x += x;
		this.y += y;
		this.z += z;
	}

	// Subtract vector
	public final void subtract (Vec3 other) {
		x -= other.x;
		y -= other.y;
		z -= other.z;
	}

	public final void subtractComponents(int x, int y, int z) {
		this.x -= x;
		this.y -= y;
		this.z -= z;
	}
	
	// Scale vector
	public final void scale (int scale) {
		// 1024 is one, so the vector is left as is; 512 halves it with a shift, which gives the
		// same result as the general path.
		if (scale == 1024) return;

		if (scale == 512) {
			x >>= 1;
			y >>= 1;
			z >>= 1;
		} else {
			long s = scale;
			long _v_x = x, _v_y = y, _v_z = z;
			x = (int) ((_v_x * s) >> 10);
			y = (int) ((_v_y * s) >> 10);
			z = (int) ((_v_z * s) >> 10);
		}
	}

	// Shift left
	public final void shiftLeft(int amount) {
		x <<= amount;
		y <<= amount;
		z <<= amount;
	}

	// Shift right
	public final void shiftRight (int rightAmount) {
		// The shift is arithmetic, so negative components round toward negative infinity: -3 >> 1
		// is -2.
		x >>= rightAmount;
		y >>= rightAmount;
		z >>= rightAmount;
	}

	// Return length
	public final int length() {
		long _v_x = x, _v_y = y, _v_z = z;
		return GameScreen2.sqrtScaled ((int) (((_v_x * _v_x) + (_v_y * _v_y) + (_v_z * _v_z)) >> 10));
	}

	public final void setLength (int length) {
		int len = length ();
		if (len == 0 || len == length) return;
		// The factor is the target over the current length in 1024ths: a length of 2048 with a
		// target of 1024 gives 512, which halves the vector. Zero vectors are left alone because
		// they have no direction.
		scale ((int)(((long) length << 10) / len));
	}

	/**
	 * The result is divided by 1024 like distanceSquared, so unitX gives 1024 and comparisons
	 * against r * r >> 10 work.
	 */
	public final long lengthSquared() {
		long _v_x = x, _v_y = y, _v_z = z;
		return ((_v_x * _v_x) + (_v_y * _v_y) + (_v_z * _v_z)) >> 10;
	}

	/**
	 * Differences are taken as b minus a and squared in long before the shift.
	 */
	public static final int distanceSquared (Vec3 a, Vec3 b) {
		long dx = b.x - a.x;
		long dy = b.y - a.y;
		long dz = b.z - a.z;
		return (int) (((dx * dx) + (dy * dy) + (dz * dz)) >> 10);
	}

	public static final int distance (Vec3 a, Vec3 b) {
		return GameScreen2.sqrtScaled (distanceSquared (a, b));
	}

	// Compare equality
	public final boolean isEqualTo (Vec3 other) {
		// A null argument gives false; otherwise the vectors are equal only if all three
		// components match.
		if (other == null) return false;
		if (this.x != other.x) return false;
		if (this.y != other.y) return false;
		if (this.z != other.z) return false;
		return true;
	}
}
