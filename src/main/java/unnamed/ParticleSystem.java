package unnamed;

// Ring buffer of 64 particles; spawn parameters come from a table with 12 ints per kind.
public final class ParticleSystem {
	private static final int SLOT_STRUCT_SIZE = 12;

	public Vec3[] positions;
	public Vec3[] velocities;
	public byte[] kinds;
	public int[] lifetimes;
	public int[] owners;
	public int[] colors;
	public Vec3 velocity = new Vec3();
	private int nextSlot;
	public int activeCount;
	public int[] angles;
	public int[] shapes;
	public static int globalCounter;
	public int[] output = new int[7];
	public int burstCount;

	public ParticleSystem (int childCount, int length) {
		positions = new Vec3[64];
		velocities = new Vec3[64];
		for (int i = 0; i < 64; i++) {
			positions [i] = new Vec3();
			velocities [i] = new Vec3();
		}
		lifetimes = new int[64];
		owners = new int[64];
		kinds = new byte[64];
		colors = new int[64];
		shapes = Bits.getData(469);
		angles = Bits.getData(433);
		clearOwners();
	}

	public final void clearOwners() {
		int[] ownerIds = owners;
		for (int i = 0; i < 64; i++) {
			ownerIds[i] = -1;
		}
	}
	
	public final void emit (int kind, Vec3 center, Vec3 offset) {
		int offsetBase = kind * SLOT_STRUCT_SIZE;
		int baseCount;
		// The sign of column 1 picks the spread and its absolute value the number spawned.
		int absCount = Math.abs(baseCount = shapes[offsetBase + 1]);
		
		for (int i = 0; i < absCount; i++) {
			int idx = nextSlot++;
			// Slots wrap at 64, so a large burst overwrites the oldest particles.
			if (nextSlot >= 64) nextSlot = 0;
			
			Vec3 position = positions [idx];
			Vec3 k = velocities [idx];
			
			kinds [idx] = (byte) kind;
			lifetimes [idx] = shapes[offsetBase + 3];
			owners [idx] = shapes[offsetBase + 4];

			int relic = shapes[offsetBase + 8];
			int state = shapes[offsetBase + 9];

			colors [idx] = GameScreen2.randomRange(relic, state);
			int wU = GameScreen2.randomRange (shapes[offsetBase + 10], shapes[offsetBase + 11]);
			position.copyFrom (center);
			// Velocity starts as center minus offset before any spread is added.
			k.copyFrom (center);
			k.subtract(offset);
			
			// Positive count = evenly spread ring burst, negative = random upward scatter
			if (baseCount > 1) {
				// The circle has 1024 steps: a count of 4 gives angles 0, 256, 512 and 768.
				int ang = 1024 / baseCount * i;
				int c = GameScreen2.cosLookup (ang);
				int s = GameScreen2.sinLookup (ang);
				k.x -= (s * wU) >> 10;
				k.y -= (c * wU) >> 10;
			} else if (baseCount < 0) {
				int ang = GameScreen2.randomRange(-256, 512);
				int ca = GameScreen2.cosLookup (ang);
				int sa = GameScreen2.sinLookup (ang);
				k.x -= (sa * wU) >> 10;
				k.y -= (ca * wU) >> 10;
			}
		}
	}
}
