package unnamed;

// Per-id stacks of reusable objects. obtain hands out the next free object and release takes back
// the most recently obtained one, so obtain and release must nest. Ids: 0 = Vec3, 1 = Vec2,
// 2 = Transform2.
public final class ObjectPool {
	private static final Object[][] stacks = new Object[3][];
	private static final int[] tops = new int[3];

	// Fill the stack for id with size new instances of its class; registering again starts a
	// fresh stack.
	public static final void register (int id, Class cls, int size) {
		Object[] stack = new Object[size];
		for (int i = 0; i < size; i++) {
			stack[i] = create(id);
		}
		stacks[id] = stack;
		tops[id] = 0;
	}

	public static final Object obtain (int id) {
		Object[] stack = stacks[id];
		int top = tops[id];
		// An exhausted stack doubles and makes new instances as they are needed, so a missing
		// release costs memory but never fails.
		if (top == stack.length) {
			Object[] grown = new Object[top * 2 + 1];
			System.arraycopy(stack, 0, grown, 0, top);
			stacks[id] = stack = grown;
		}
		Object o = stack[top];
		if (o == null) {
			o = stack[top] = create(id);
		}
		tops[id] = top + 1;
		return o;
	}

	// Give back the most recently obtained object of id.
	public static final void release (int id) {
		tops[id]--;
	}

	// Made without reflection: the emulator's MIDlet class loader can refuse Class.newInstance.
	private static Object create (int id) {
		return id == 0 ? (Object) new Vec3() : id == 1 ? (Object) new Vec2() : new Transform2();
	}
}
