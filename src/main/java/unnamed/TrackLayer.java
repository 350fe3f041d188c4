package unnamed;

/**
 * The collision surface of one track layer (ground or upper), built from the same table the scene
 * draws the track with, plus a profile table that gives each track mesh its surface line.
 *
 * Track table (load's table; a geometry table, one row per piece, in increasing x):
 *   c[meshColumn]        mesh index of the piece (the key into the profile table)
 *   c[meshColumn+1..+3]  piece position x, y, z (tiles = render units)
 *   c[meshColumn+4..+6]  piece rotation, Euler angles, 1024 per turn (as Transform2.readRow)
 * Profile table (load's profileTable, 471), one row per mesh that has a surface:
 *   c[profileKeyColumn]  mesh index
 *   c[profileColumn]     n, the number of surface points (2 or more)
 *   c[profileColumn+1..] x0, y0, x1, y1, ... x(n-1), y(n-1): the surface line in the mesh's own
 *                        units, left to right, scaled by load's scale/1024; y grows upwards.
 * Each piece whose mesh has a profile row becomes one segment (at most 64). On the continuous
 * (ground) layer the pieces should meet end to end, since the probe walks from one to the next.
 *
 * Coordinates are world units (tiles << 5 when the layer reads tiles); bounds are in tiles.
 */
public final class TrackLayer
{
	public int segmentCount;
	// Ground layer: one run of neighbouring segments walked by the probe
	public boolean continuous;
	// 4 per segment in tiles: first x, lowest y, end x (exclusive), highest y
	public int[] bounds;
	// 1 = solid below the surface (probes are pushed up), -1 = solid above
	public int direction;
	// x, y per surface point
	public int[] points;
	// Unit normal (1024) per point, of the edge from that point to the next; it faces the free
	// side
	public int[] normals;
	// 2 per segment: first point, point count
	public int[] indices;

	private final boolean tiles;

	// tiles: the tables give tiles, which are turned into world units
	public TrackLayer(boolean tiles)
	{
		this.tiles = tiles;
	}

	// faceUp: the surfaces are solid below (direction 1), otherwise above (-1). Replaces all
	// earlier state.
	public final void load(int table, int meshColumn, int scale, int profileTable, int profileKeyColumn, int profileColumn, boolean faceUp, boolean continuous)
	{
		this.continuous = continuous;
		this.direction = faceUp ? 1 : -1;

		int rows = Bits.rowCount(table);
		int segments = 0;
		int total = 0;

		for(int r = 0; r < rows && segments < 64; r++)
		{
			int profile = Bits.findRow(profileTable, profileKeyColumn, Bits.get(table, r, meshColumn));
			int n;

			if(profile >= 0 && (n = Bits.get(profileTable, profile, profileColumn)) >= 2)
			{
				segments++;
				total += n;
			}
		}

		int[] points = new int[total << 1];
		int[] normals = new int[total << 1];
		int[] indices = new int[segments << 1];
		int[] bounds = new int[segments << 2];

		Transform2 rot = Transform2.obtain();
		Vec3 v = Vec3.obtain();
		int segment = 0;
		int k = 0;

		for(int r = 0; r < rows && segment < segments; r++)
		{
			int profile = Bits.findRow(profileTable, profileKeyColumn, Bits.get(table, r, meshColumn));
			int n;

			if(profile < 0 || (n = Bits.get(profileTable, profile, profileColumn)) < 2)
				continue;

			int x = Bits.get(table, r, meshColumn + 1);
			int y = Bits.get(table, r, meshColumn + 2);
			rot.readRow(table, r, meshColumn + 4);

			int first = k;

			for(int i = 0; i < n; i++)
			{
				int c = profileColumn + 1 + (i << 1);
				v.set(Bits.get(profileTable, profile, c) * scale >> 10, Bits.get(profileTable, profile, c + 1) * scale >> 10, 0);
				rot.rotate(v);
				v.addComponents(x, y, 0);

				if(this.tiles)
					v.shiftLeft(5);

				points[k << 1] = v.x;
				points[(k << 1) + 1] = v.y;
				k++;
			}

			// A rotation that turned the line around leaves it right to left; it is reversed.
			if(points[first << 1] > points[(k - 1) << 1])
			{
				for(int a = first, b = k - 1; a < b; a++, b--)
				{
					int t = points[a << 1];
					points[a << 1] = points[b << 1];
					points[b << 1] = t;
					t = points[(a << 1) + 1];
					points[(a << 1) + 1] = points[(b << 1) + 1];
					points[(b << 1) + 1] = t;
				}
			}

			int minY = Integer.MAX_VALUE;
			int maxY = Integer.MIN_VALUE;

			for(int i = first; i < k; i++)
			{
				int py = points[(i << 1) + 1];
				minY = Math.min(minY, py);
				maxY = Math.max(maxY, py);

				if(i < k - 1)
				{
					// The left normal of the edge points up for a line running left to right
					v.set(points[(i << 1) + 1] - points[(i << 1) + 3], points[(i << 1) + 2] - points[i << 1], 0);
					v.normalize();

					normals[i << 1] = v.x * this.direction;
					normals[(i << 1) + 1] = v.y * this.direction;
				}
			}

			indices[segment << 1] = first;
			indices[(segment << 1) + 1] = n;

			int b = segment << 2;
			bounds[b + 0] = points[first << 1] >> 5;
			bounds[b + 1] = minY >> 5;
			bounds[b + 2] = (points[(k - 1) << 1] >> 5) + 1;
			bounds[b + 3] = maxY >> 5;

			segment++;
		}

		Vec3.release(v);
		Transform2.release(rot);

		this.points = points;
		this.normals = normals;
		this.indices = indices;
		this.bounds = bounds;
		this.segmentCount = segments;
	}

	// Surface y of the segment at x (world units); beyond its ends the end heights hold.
	public final int heightAt(int segment, int x)
	{
		return surfaceY(edgeAt(segment, x), x);
	}

	/**
	 * Pushes probe (world units) out of the segment's solid side across the surface, by scale/1024
	 * of its depth, and puts the push into result. Returns minus the depth, or 0 with no contact.
	 * The fourth argument is not used.
	 */
	public final int collide(int segment, Vec2 probe, Vec2 result, Vec2 unused, int scale)
	{
		int edge = edgeAt(segment, probe.x);

		// Depth measured straight up (or down), then across the surface
		int below = (surfaceY(edge, probe.x) - probe.y) * this.direction;

		if(below <= 0)
		{
			result.set(0, 0);
			return 0;
		}

		int nx = this.normals[edge << 1];
		int ny = this.normals[(edge << 1) + 1];
		int depth = (int) ((long) below * Math.abs(ny) >> 10);
		int push = (int) ((long) depth * scale >> 10);
		int dx = (int) ((long) nx * push >> 10);
		int dy = (int) ((long) ny * push >> 10);

		probe.x += dx;
		probe.y += dy;
		result.set(dx, dy);

		return -depth;
	}

	// First point of the segment's edge that spans x (the first or last edge beyond its ends)
	private int edgeAt(int segment, int x)
	{
		int e = this.indices[segment << 1];
		int last = e + this.indices[(segment << 1) + 1] - 2;
		int[] points = this.points;

		while(e < last && x > points[(e + 1) << 1])
			e++;

		return e;
	}

	private int surfaceY(int edge, int x)
	{
		int[] points = this.points;
		int o = edge << 1;
		int x0 = points[o];
		int y0 = points[o + 1];
		int x1 = points[o + 2];
		int y1 = points[o + 3];

		if(x <= x0)
			return y0;
		if(x >= x1)
			return y1;

		return y0 + (int) ((long) (y1 - y0) * (x - x0) / (x1 - x0));
	}
}
