package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The numbered resource store, read once from the data file /data.txt (its format is described at
 * the top of that file). One id space covers int tables (kind 4), images (kind 1), meshes (kind
 * 2) and sounds (kind 3); an id may also carry a bounds record and animation keys. Tables are flat
 * row-major int arrays, so cells are data[row * columns + column]. Also holds the varint decoding
 * of animation keys and a plain bit set.
 */
public final class Bits {
	/**
	 * Resource kinds as getType answers them; 0 means the id is not in the data file.
	 */
	static final int IMAGE = 1;
	static final int MESH = 2;
	static final int SOUND = 3;
	static final int TABLE = 4;

	private static int[] kinds = new int[0];
	private static int[][] tables = new int[0][];
	private static int[] columns = new int[0];
	private static short[][] shortTables = new short[0][];
	private static String[] paths = new String[0];
	private static int[][] bounds = new int[0][];
	private static byte[][] anims = new byte[0][];

	static {
		read();
	}

	private Bits() {
	}

	/**
	 * Cell (r, c) of table t.
	 */
	public static int get(int t, int r, int c) {
		return tables[t][r * columns[t] + c];
	}

	/**
	 * Writes cell (r, c) of table t in memory; getData hands out the same array, so the new value
	 * is seen there too.
	 */
	public static void setCell(int t, int r, int c, int v) {
		tables[t][r * columns[t] + c] = v;
	}

	/**
	 * Rows of table t, 0 for an id that holds no table.
	 */
	public static int rowCount(int t) {
		int cols;
		if ((cols = columnCount(t)) == 0) {
			return 0;
		}
		return tables[t].length / cols;
	}

	/**
	 * Columns of table t, 0 for an id that holds no table.
	 */
	public static int columnCount(int t) {
		if (t < 0 || t >= tables.length || tables[t] == null) {
			return 0;
		}
		return columns[t];
	}

	/**
	 * The whole table, row-major; the stored array itself, not a copy.
	 */
	public static int[] getData(int t) {
		return tables[t];
	}

	/**
	 * Table t narrowed to shorts, made on first use and kept.
	 */
	public static short[] getShortArray(int t) {
		short[] s;
		if ((s = shortTables[t]) == null) {
			int[] a = tables[t];
			s = new short[a.length];
			for (int i = 0; i < a.length; i++) {
				s[i] = (short) a[i];
			}
			shortTables[t] = s;
		}
		return s;
	}

	/**
	 * The n-th int of table t counted over all rows.
	 */
	public static int getValue(int t, int n) {
		return tables[t][n];
	}

	/**
	 * First row of t whose column c holds v, or -1.
	 */
	public static int findRow(int t, int c, int v) {
		int rows = rowCount(t);
		for (int r = 0; r < rows; r++) {
			if (get(t, r, c) == v) {
				return r;
			}
		}
		return -1;
	}

	public static boolean exists(int id) {
		return getType(id) != 0;
	}

	/**
	 * 1 image, 2 mesh, 3 sound, 4 int table; 0 when the data file does not have the id.
	 */
	public static int getType(int id) {
		if (id < 0 || id >= kinds.length) {
			return 0;
		}
		return kinds[id];
	}

	/**
	 * The jar path of an image, mesh or sound, or null (a blank image has none).
	 */
	public static String getPath(int id) {
		if (id < 0 || id >= paths.length) {
			return null;
		}
		return paths[id];
	}

	/**
	 * The bounds record of id: minX, minY, minZ, maxX, maxY, maxZ. A blank image's record is 0, 0,
	 * 0, width, height, 0.
	 */
	public static int[] getBounds(int id) {
		if (id < 0 || id >= bounds.length) {
			return null;
		}
		return bounds[id];
	}

	/**
	 * Entry n of the bounds record of id (3 is maxX, the extent from the origin along x); 0 when
	 * id has no bounds.
	 */
	public static int getSize(int id, int n) {
		int[] b;
		if ((b = getBounds(id)) == null) {
			return 0;
		}
		return b[n];
	}

	/**
	 * Makes sure resource id is in memory. The data file is read whole when this class loads, so
	 * there is nothing left to read.
	 */
	public static void load(int id) {
	}

	/**
	 * Key bytes of animation id: per key one raw frame byte, a varint mask, then varints for the
	 * rotations and positions the mask names (see Animator.readKey).
	 */
	public static byte[] animData(int id) {
		return anims[id];
	}

	public static int animLength(int id) {
		return anims[id].length;
	}

	/**
	 * Signed varint at pos: 7 bits per byte, lowest group first, high bit set on all but the last
	 * byte; the value is zig-zag coded, so 0, -1, 1, -2 are stored as 0, 1, 2, 3.
	 */
	public static int decode(byte[] d, int pos) {
		int v = 0;
		int shift = 0;
		int b;
		do {
			b = d[pos++];
			v |= (b & 0x7f) << shift;
			shift += 7;
		} while ((b & 0x80) != 0);
		return (v >>> 1) ^ -(v & 1);
	}

	/**
	 * Bytes taken by the varint at pos.
	 */
	public static int length(byte[] d, int pos) {
		int n = 1;
		while ((d[pos++] & 0x80) != 0) {
			n++;
		}
		return n;
	}

	/**
	 * A bit set of n bits, 32 to an int, all set to fill.
	 */
	public static int[] newBits(int n, boolean fill) {
		int[] bits = new int[(n + 31) >> 5];
		if (fill) {
			for (int i = 0; i < bits.length; i++) {
				bits[i] = -1;
			}
		}
		return bits;
	}

	public static boolean isSet(int[] bits, int i) {
		return (bits[i >> 5] & 1 << (i & 31)) != 0;
	}

	public static void setBit(int[] bits, int i, boolean v) {
		if (v) {
			bits[i >> 5] |= 1 << (i & 31);
		} else {
			bits[i >> 5] &= ~(1 << (i & 31));
		}
	}

	/**
	 * Opens the data file as UTF-8 text.
	 */
	static Reader open() throws java.io.IOException {
		InputStream in = Bits.class.getResourceAsStream("/data.txt");
		if (in == null) {
			throw new java.io.IOException("/data.txt not found");
		}
		return new InputStreamReader(in, "UTF-8");
	}

	/**
	 * The next line of r without its line end, or null at the end of the file.
	 */
	static String readLine(Reader r) throws java.io.IOException {
		StringBuffer sb = new StringBuffer();
		int ch;
		while ((ch = r.read()) != -1) {
			if (ch == '\n') {
				break;
			}
			if (ch != '\r') {
				sb.append((char) ch);
			}
		}
		if (ch == -1 && sb.length() == 0) {
			return null;
		}
		return sb.toString();
	}

	/**
	 * The words of s split at spaces, tabs and commas, at most max of them; the last one keeps the
	 * rest of the line.
	 */
	static String[] split(String s, int max) {
		String[] w = new String[max];
		int n = 0;
		int len = s.length();
		int i = 0;
		while (n < max) {
			while (i < len && isSpace(s.charAt(i))) {
				i++;
			}
			if (i >= len) {
				break;
			}
			int start = i;
			if (n == max - 1) {
				i = len;
			} else {
				while (i < len && !isSpace(s.charAt(i))) {
					i++;
				}
			}
			w[n++] = s.substring(start, i).trim();
		}
		if (n < max) {
			String[] t = new String[n];
			System.arraycopy(w, 0, t, 0, n);
			w = t;
		}
		return w;
	}

	private static boolean isSpace(char c) {
		return c == ' ' || c == '\t' || c == ',';
	}

	/**
	 * A decimal int, or hexadecimal after 0x.
	 */
	static int parseInt(String s) {
		if (s.startsWith("0x") || s.startsWith("0X")) {
			return (int) Long.parseLong(s.substring(2), 16);
		}
		return Integer.parseInt(s);
	}

	/**
	 * Whether line is a row of numbers rather than a directive.
	 */
	static boolean isNumbers(String line) {
		char c = line.charAt(0);
		return c == '-' || (c >= '0' && c <= '9');
	}

	/**
	 * Reads the directives kept here: table, image, mesh, sound, bounds and anim; the text ones
	 * are read by Data.loadText.
	 */
	private static void read() {
		Reader r = null;
		try {
			r = open();
			String line;
			int id = -1;
			int cols = 0;
			boolean anim = false;
			int[] buf = new int[256];
			int n = 0;
			while (true) {
				line = readLine(r);
				if (line != null) {
					line = line.trim();
					if (line.length() == 0 || line.charAt(0) == '#') {
						continue;
					}
					if (id >= 0 && isNumbers(line)) {
						String[] w = split(line, line.length());
						for (int i = 0; i < w.length; i++) {
							if (n == buf.length) {
								int[] b = new int[n << 1];
								System.arraycopy(buf, 0, b, 0, n);
								buf = b;
							}
							buf[n++] = parseInt(w[i]);
						}
						continue;
					}
				}
				// A directive or the end of the file closes the open table or animation.
				if (id >= 0) {
					int[] a = new int[n];
					System.arraycopy(buf, 0, a, 0, n);
					if (anim) {
						anims[id] = encodeKeys(a);
					} else {
						setKind(id, TABLE);
						tables[id] = a;
						columns[id] = cols;
					}
					id = -1;
				}
				if (line == null) {
					break;
				}
				String[] w = split(line, 4);
				String name = w[0];
				if (name.equals("table") || name.equals("anim")) {
					id = parseInt(w[1]);
					ensure(id);
					anim = name.equals("anim");
					cols = anim ? 7 : parseInt(w[2]);
					n = 0;
				} else if (name.equals("image")) {
					int i = parseInt(w[1]);
					setKind(i, IMAGE);
					if (w[2].charAt(0) == '/') {
						paths[i] = w[2];
					} else {
						bounds[i] = new int[] {0, 0, 0, parseInt(w[2]), parseInt(w[3]), 0};
					}
				} else if (name.equals("mesh") || name.equals("sound")) {
					int i = parseInt(w[1]);
					setKind(i, name.equals("mesh") ? MESH : SOUND);
					paths[i] = w[2];
				} else if (name.equals("bounds")) {
					int i = parseInt(w[1]);
					ensure(i);
					String[] v = split(line, 8);
					int[] b = new int[6];
					for (int k = 0; k < 6; k++) {
						b[k] = parseInt(v[k + 2]);
					}
					bounds[i] = b;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (r != null) {
					r.close();
				}
			} catch (Exception e) {
			}
		}
	}

	private static void setKind(int id, int kind) {
		ensure(id);
		kinds[id] = kind;
	}

	/**
	 * Grows the arrays so that id fits.
	 */
	private static void ensure(int id) {
		int len = kinds.length;
		if (id < len) {
			return;
		}
		int size = Math.max(id + 1, len << 1);
		int[] k = new int[size];
		System.arraycopy(kinds, 0, k, 0, len);
		kinds = k;
		int[][] t = new int[size][];
		System.arraycopy(tables, 0, t, 0, len);
		tables = t;
		int[] c = new int[size];
		System.arraycopy(columns, 0, c, 0, len);
		columns = c;
		short[][] s = new short[size][];
		System.arraycopy(shortTables, 0, s, 0, len);
		shortTables = s;
		String[] p = new String[size];
		System.arraycopy(paths, 0, p, 0, len);
		paths = p;
		int[][] b = new int[size][];
		System.arraycopy(bounds, 0, b, 0, len);
		bounds = b;
		byte[][] a = new byte[size][];
		System.arraycopy(anims, 0, a, 0, len);
		anims = a;
	}

	/**
	 * Encodes anim rows of 7 ints (frame, rotation x, y, z, position x, y, z) into key bytes:
	 * the mask names the non-zero values, rotation bits 8, 16, 32 and position bits 1, 2, 4.
	 */
	private static byte[] encodeKeys(int[] a) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int k = 0; k + 7 <= a.length; k += 7) {
			int mask = 0;
			for (int j = 0; j < 3; j++) {
				if (a[k + 1 + j] != 0) {
					mask |= 8 << j;
				}
				if (a[k + 4 + j] != 0) {
					mask |= 1 << j;
				}
			}
			out.write(a[k]);
			writeVarInt(out, mask);
			for (int j = 1; j < 7; j++) {
				if (a[k + j] != 0) {
					writeVarInt(out, a[k + j]);
				}
			}
		}
		return out.toByteArray();
	}

	private static void writeVarInt(java.io.ByteArrayOutputStream out, int v) {
		int z = (v << 1) ^ (v >> 31);
		while ((z & ~0x7f) != 0) {
			out.write((z & 0x7f) | 0x80);
			z >>>= 7;
		}
		out.write(z);
	}
}
