package unnamed;

/**
 * A smooth path through its points (Catmull-Rom): the parameter runs 1024 per segment and
 * sample(k * 1024) gives point k exactly. A plain path is clamped to its ends; a looping one wraps
 * from the last point back to the first, for any parameter including negative ones.
 */
public final class Slider
{
	private int count;
	private boolean loop;
	private int duration;
	// x, y, z per point
	private int[] points = new int[0];
	// Tangent per point, filled by build
	private int[] tangents = new int[0];

	public Slider(int duration, boolean loop)
	{
		this.duration = duration;
		this.loop = loop;
	}

	public final void setCount(int count)
	{
		this.count = count;

		if(points.length < count * 3)
		{
			points = new int[count * 3];
			tangents = new int[count * 3];
		}
	}

	public final void setLoop(boolean loop)
	{
		this.loop = loop;
	}

	// Kept with the path; sampling is by parameter and does not depend on it.
	public final void setDuration(int duration)
	{
		this.duration = duration;
	}

	public final void setPoint(int i, int x, int y, int z)
	{
		int o = i * 3;
		points[o + 0] = x;
		points[o + 1] = y;
		points[o + 2] = z;
	}

	// Tangents: half the span between the neighbours; an open path's ends use their one segment,
	// so a two-point path is a straight line.
	public final void build()
	{
		int n = this.count;

		for(int i = 0; i < n; i++)
		{
			int prev = i - 1;
			int next = i + 1;
			int shift = 1;

			if(this.loop)
			{
				prev = (prev + n) % n;
				next = next % n;
			}
			else
			{
				if(prev < 0)
				{
					prev = i;
					shift = 0;
				}
				if(next >= n)
				{
					next = i;
					shift = 0;
				}
			}

			for(int c = 0; c < 3; c++)
				this.tangents[i * 3 + c] = this.points[next * 3 + c] - this.points[prev * 3 + c] >> shift;
		}
	}

	public final void sample(int t, Vec3 out)
	{
		int n = this.count;

		if(n <= 0)
			return;

		int i;
		int j;

		if(this.loop)
		{
			int period = n << 10;
			t %= period;
			if(t < 0)
				t += period;

			i = t >> 10;
			j = (i + 1) % n;
		}
		else
		{
			t = GameScreen2.clamp(t, 0, n - 1 << 10);

			i = t >> 10;
			j = Math.min(i + 1, n - 1);
		}

		// Hermite weights out of 1024; at f = 0 only h00 is non-zero, so the point is exact.
		long f = t & 1023;
		long f2 = f * f >> 10;
		long f3 = f2 * f >> 10;
		long h00 = 2 * f3 - 3 * f2 + 1024;
		long h10 = f3 - 2 * f2 + f;
		long h01 = 3 * f2 - 2 * f3;
		long h11 = f3 - f2;

		int a = i * 3;
		int b = j * 3;
		int[] p = this.points;
		int[] m = this.tangents;

		out.x = (int) (p[a + 0] * h00 + m[a + 0] * h10 + p[b + 0] * h01 + m[b + 0] * h11 >> 10);
		out.y = (int) (p[a + 1] * h00 + m[a + 1] * h10 + p[b + 1] * h01 + m[b + 1] * h11 >> 10);
		out.z = (int) (p[a + 2] * h00 + m[a + 2] * h10 + p[b + 2] * h01 + m[b + 2] * h11 >> 10);
	}
}
