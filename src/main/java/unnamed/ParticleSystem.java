/*
 * Stores particles in parallel per-slot arrays and fills them from a per-kind shape table. emit
 * writes the position, previous position, kind, damping, lifetime, randomized gravity and spread
 * into consecutive slots, overwriting the oldest slots once it wraps. clear marks every slot
 * unused.
 */
package unnamed;

// Ring buffer of 64 particles; spawn parameters come from a table with 12 ints per kind.
public final class ParticleSystem {
	/**
	 * Field offsets used within a kind's entry: 1 is the count, 3 damping, 4 lifetime, 8 and 9 the
	 * gravity range, 10 and 11 the speed range.
	 */
	private static final int SLOT_STRUCT_SIZE = 12;

	public Vec3[] positions;
	public Vec3[] previous;
	public byte[] kinds;
	public int[] damping;
	public int[] timeLeft;
	public int[] gravity;
	public Vec3 velocity = new Vec3();
	private int nextSlot;
	public int activeCount;
	public int[] spriteData;
	public int[] shapes;
	public static int blendScale;
	public int[] output = new int[7];
	public int readIndex;

	/**
	 * Both arguments are Bits data ids; the arrays are filled once here and reused by every emit.
	 */
	public ParticleSystem (int spriteTable, int shapeTable) {
		positions = new Vec3[64];
		previous = new Vec3[64];
		for (int i = 0; i < 64; i++) {
			positions [i] = new Vec3();
			previous [i] = new Vec3();
		}
		damping = new int[64];
		timeLeft = new int[64];
		kinds = new byte[64];
		gravity = new int[64];
		shapes = Bits.getData(shapeTable);
		spriteData = Bits.getData(spriteTable);
		clear();
	}

	/**
	 * A lifetime of -1 marks a slot as unused; the constructor calls this so every slot starts out
	 * unused.
	 */
	public final void clear() {
		for (int i = 0; i < 64; i++) {
			timeLeft[i] = -1;
		}
	}
	
	public final void emit (int kind, Vec3 center, Vec3 offset) {
		int offsetBase = kind * SLOT_STRUCT_SIZE;
		int baseCount;
		// The magnitude is the number of particles to emit, and the sign picks the spread pattern.
		int absCount = Math.abs(baseCount = shapes[offsetBase + 1]);
		
		for (int i = 0; i < absCount; i++) {
			// Emitting more than 64 particles in one call wraps around and overwrites slots from
			// the same burst.
			int idx = nextSlot++;
			if (nextSlot >= 64) nextSlot = 0;
			
			Vec3 position = positions [idx];
			Vec3 prev = previous [idx];
			
			kinds [idx] = (byte) kind;
			damping [idx] = shapes[offsetBase + 3];
			timeLeft [idx] = shapes[offsetBase + 4];

			gravity [idx] = GameScreen2.randomRange(shapes[offsetBase + 8], shapes[offsetBase + 9]);
			int speed = GameScreen2.randomRange (shapes[offsetBase + 10], shapes[offsetBase + 11]);
			position.copyFrom (center);
			// The previous position starts at center minus offset, so the first step moves by
			// offset before any spread is added.
			prev.copyFrom (center);
			prev.subtract(offset);
			
			// Positive count = evenly spread ring burst, negative = random upward scatter
			if (baseCount > 1) {
				// Angles are evenly spaced, so a count of 4 gives 0, 256, 512 and 768. A count of
				// exactly 1 matches neither branch and gets no spread.
				int ang = 1024 / baseCount * i;
				int c = GameScreen2.cosLookup (ang);
				int s = GameScreen2.sinLookup (ang);
				prev.x -= (s * speed) >> 10;
				prev.y -= (c * speed) >> 10;
			} else if (baseCount < 0) {
				// The angle is drawn from the range -256 to 512; the speed products are shifted
				// right by 10 to return to Vec3's fixed-point scale.
				int ang = GameScreen2.randomRange(-256, 512);
				int ca = GameScreen2.cosLookup (ang);
				int sa = GameScreen2.sinLookup (ang);
				prev.x -= (sa * speed) >> 10;
				prev.y -= (ca * speed) >> 10;
			}
		}
	}
}
