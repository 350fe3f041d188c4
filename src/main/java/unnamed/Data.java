package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Text, images and saved records. Strings, entries and the menu rows (GameEngine.stageData and
 * stageItems, GameScreen2.labelData) come from the text directives of the data file /data.txt;
 * images are made from the image entries that Bits keeps; records live in RMS, one record (id 1)
 * per store.
 */
public final class Data {
	private static String[] strings = new String[0];
	/**
	 * Values for the {n} placeholders in strings.
	 */
	private static String[] params = new String[32];
	private static Vector entries = new Vector();
	/**
	 * Lines made by addString for text pages; the id is the index.
	 */
	private static String[] lines = new String[0];
	private static int lineCount;
	/**
	 * Item texts cut to the list width by layoutText, one per item slot.
	 */
	private static String[] itemTexts = new String[24];
	private static Hashtable images = new Hashtable();

	private static String[] recordNames;
	/**
	 * Bytes given to saveRecord and not yet written by commitRecord, per store.
	 */
	private static byte[][] pending;
	/**
	 * 1 when the last load found no usable record (missing, newly created or unreadable store),
	 * else 0.
	 */
	private static int storeState;

	private Data() {
	}

	/**
	 * Reads the text directives of the data file: string, entry, stage, item and cmd. lang is the
	 * language; the data file holds one, 0.
	 */
	public static void loadText(int lang) {
		Vector stages = new Vector();
		Vector commands = new Vector();
		Vector items = null;
		Reader r = null;
		try {
			r = Bits.open();
			String line;
			while ((line = Bits.readLine(r)) != null) {
				line = line.trim();
				if (line.length() == 0 || line.charAt(0) == '#' || Bits.isNumbers(line)) {
					continue;
				}
				String[] w = Bits.split(line, 3);
				String name = w[0];
				if (name.equals("string")) {
					setString(Bits.parseInt(w[1]), w.length > 2 ? unescape(w[2]) : "");
				} else if (name.equals("entry")) {
					entries.addElement(unescape(line.substring(5).trim()));
				} else if (name.equals("stage")) {
					// title, type, left command, right command
					int[] v = numbers(line, 6);
					byte[] row = new byte[5];
					writeShort(row, v[1]);
					row[2] = (byte) v[2];
					row[3] = (byte) v[3];
					row[4] = (byte) v[4];
					items = new Vector();
					put(stages, v[0], new Object[] {row, items});
				} else if (name.equals("item")) {
					// text, action, argument, condition; byte 4 (enabled) is worked out on entry
					int[] v = numbers(line, 5);
					byte[] row = new byte[6];
					writeShort(row, v[0]);
					row[2] = (byte) v[1];
					row[3] = (byte) v[2];
					row[4] = 1;
					row[5] = (byte) v[3];
					items.addElement(row);
				} else if (name.equals("cmd")) {
					// text, type (below 0 draws the text, else an icon id), action
					int[] v = numbers(line, 5);
					byte[] row = new byte[4];
					writeShort(row, v[1]);
					row[2] = (byte) v[2];
					row[3] = (byte) v[3];
					put(commands, v[0], row);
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
		int count = stages.size();
		byte[][] data = new byte[count][];
		byte[][][] stageItems = new byte[count][][];
		for (int s = 0; s < count; s++) {
			Object[] stage = (Object[]) stages.elementAt(s);
			if (stage != null) {
				data[s] = (byte[]) stage[0];
				Vector v = (Vector) stage[1];
				stageItems[s] = new byte[v.size()][];
				v.copyInto(stageItems[s]);
			}
		}
		GameEngine.stageData = data;
		GameEngine.stageItems = stageItems;
		GameScreen2.labelData = new byte[commands.size()][];
		commands.copyInto(GameScreen2.labelData);
	}

	/**
	 * Clears the strings made while running: params, item texts and text page lines.
	 */
	public static void clearStrings() {
		params = new String[32];
		itemTexts = new String[24];
		setLineCount(0);
	}

	/**
	 * The ints after the directive name, count - 1 of them.
	 */
	private static int[] numbers(String line, int count) {
		String[] w = Bits.split(line, count);
		int[] v = new int[count - 1];
		for (int i = 1; i < count; i++) {
			v[i - 1] = Bits.parseInt(w[i]);
		}
		return v;
	}

	private static void put(Vector v, int i, Object o) {
		if (v.size() <= i) {
			v.setSize(i + 1);
		}
		v.setElementAt(o, i);
	}

	/**
	 * Turns \n into a line break, \\ into a backslash and \\uXXXX into that character.
	 */
	private static String unescape(String s) {
		if (s.indexOf('\\') < 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer();
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < len) {
				c = s.charAt(++i);
				if (c == 'n') {
					c = '\n';
				} else if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * String id with its {n} placeholders replaced by params; "" when the data has no such string,
	 * as for the text id -1 of an item that draws nothing (its width is still measured).
	 */
	public static String getString(int id) {
		String s;
		if (id < 0 || id >= strings.length || (s = strings[id]) == null) {
			return "";
		}
		if (s.indexOf('{') < 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer();
		int i = 0;
		int a;
		int b;
		while ((a = s.indexOf('{', i)) >= 0 && (b = s.indexOf('}', a)) >= 0) {
			sb.append(s.substring(i, a));
			String p = params[Integer.parseInt(s.substring(a + 1, b))];
			if (p != null) {
				sb.append(p);
			}
			i = b + 1;
		}
		sb.append(s.substring(i));
		return sb.toString();
	}

	public static void setString(int id, String s) {
		if (id >= strings.length) {
			String[] t = new String[Math.max(id + 1, strings.length << 1)];
			System.arraycopy(strings, 0, t, 0, strings.length);
			strings = t;
		}
		strings[id] = s;
	}

	public static void setParam(int i, String v) {
		params[i] = v;
	}

	/**
	 * Sets params first, first + 1, ... to values.
	 */
	public static void setParams(int first, String[] values) {
		for (int i = 0; i < values.length; i++) {
			params[first + i] = values[i];
		}
	}

	/**
	 * Sets params i and i + 1, for example "n" and "total" of a position.
	 */
	public static void setParamPair(int i, String a, String b) {
		params[i] = a;
		params[i + 1] = b;
	}

	public static int getEntryCount() {
		return entries.size();
	}

	public static String getEntry(int i) {
		return (String) entries.elementAt(i);
	}

	/**
	 * Signed big-endian 16 bits at row[off], so FF FF gives -1.
	 */
	public static int readShort(byte[] row, int off) {
		return row[off] << 8 | row[off + 1] & 0xff;
	}

	private static void writeShort(byte[] row, int v) {
		row[0] = (byte) (v >> 8);
		row[1] = (byte) v;
	}

	/**
	 * Keeps for item slot the longest start of s that fits maxWidth pixels in font.
	 */
	public static void layoutText(String s, int slot, int maxWidth, int font) {
		int len = s.length();
		while (len > 0 && GameScreen2.substringWidth(s, 0, len, font) > maxWidth) {
			len--;
		}
		itemTexts[slot] = len == s.length() ? s : s.substring(0, len);
	}

	public static String getItemText(int slot) {
		return itemTexts[slot];
	}

	/**
	 * Drops the text page lines and makes room for n new ones.
	 */
	public static void setLineCount(int n) {
		lines = new String[n];
		lineCount = 0;
	}

	/**
	 * Keeps one text page line and returns its id.
	 */
	public static int addString(String s) {
		lines[lineCount] = s;
		return lineCount++;
	}

	public static String getLine(int id) {
		return lines[id];
	}

	public static boolean isImageLoaded(int id) {
		return images.containsKey(new Integer(id));
	}

	/**
	 * Image id from the cache, made first if needed: read from its jar path, or blank
	 * (transparent) at its width and height. Null if the data has no such image.
	 */
	public static Image loadImage(int id) {
		Integer key = new Integer(id);
		Image img = (Image) images.get(key);
		if (img == null && Bits.getType(id) == Bits.IMAGE) {
			img = makeImage(id);
			if (img != null) {
				images.put(key, img);
			}
		}
		return img;
	}

	private static Image makeImage(int id) {
		String path;
		try {
			if ((path = Bits.getPath(id)) != null) {
				return Image.createImage(path);
			}
			int[] b = Bits.getBounds(id);
			return Image.createRGBImage(new int[b[3] * b[4]], b[3], b[4], true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void unloadImage(int id) {
		images.remove(new Integer(id));
	}

	public static int getImageWidth(int id) {
		return loadImage(id).getWidth();
	}

	public static int getImageHeight(int id) {
		return loadImage(id).getHeight();
	}

	/**
	 * Makes every cached image again.
	 */
	public static void reloadResources() {
		Vector ids = new Vector();
		for (java.util.Enumeration e = images.keys(); e.hasMoreElements();) {
			ids.addElement(e.nextElement());
		}
		for (int i = 0; i < ids.size(); i++) {
			Integer key = (Integer) ids.elementAt(i);
			Image img;
			if ((img = makeImage(key.intValue())) != null) {
				images.put(key, img);
			}
		}
	}

	/**
	 * Record store names by store index.
	 */
	public static void setRecordNames(String[] names) {
		recordNames = names;
		pending = new byte[names.length][];
	}

	/**
	 * The bytes of the store's record, or null. With create a missing store is made (empty).
	 * getStoreState tells whether the result can be trusted.
	 */
	public static byte[] loadRecord(int store, boolean create) {
		storeState = 1;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(recordNames[store], create);
			if (rs.getNumRecords() == 0) {
				return null;
			}
			byte[] d = rs.getRecord(1);
			storeState = 0;
			return d;
		} catch (Exception e) {
			return null;
		} finally {
			close(rs);
		}
	}

	/**
	 * The store's record as big-endian ints, or null.
	 */
	public static int[] loadInts(int store) {
		byte[] d;
		if ((d = loadRecord(store, true)) == null) {
			return null;
		}
		int[] v = new int[d.length >> 2];
		for (int i = 0; i < v.length; i++) {
			int o = i << 2;
			v[i] = d[o] << 24 | (d[o + 1] & 0xff) << 16 | (d[o + 2] & 0xff) << 8 | d[o + 3] & 0xff;
		}
		return v;
	}

	public static void saveInts(int store, int[] v) {
		byte[] d = new byte[v.length << 2];
		for (int i = 0; i < v.length; i++) {
			int o = i << 2;
			d[o] = (byte) (v[i] >> 24);
			d[o + 1] = (byte) (v[i] >> 16);
			d[o + 2] = (byte) (v[i] >> 8);
			d[o + 3] = (byte) v[i];
		}
		saveRecord(store, d);
	}

	/**
	 * Keeps d as the store's record until commitRecord writes it.
	 */
	public static void saveRecord(int store, byte[] d) {
		pending[store] = d;
	}

	/**
	 * Writes the record kept by saveRecord to the store, making the store if needed.
	 */
	public static void commitRecord(int store) {
		byte[] d;
		if ((d = pending[store]) == null) {
			return;
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(recordNames[store], true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(d, 0, d.length);
			} else {
				rs.setRecord(1, d, 0, d.length);
			}
			pending[store] = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(rs);
		}
	}

	public static void deleteRecord(int store) {
		pending[store] = null;
		try {
			RecordStore.deleteRecordStore(recordNames[store]);
		} catch (Exception e) {
		}
	}

	/**
	 * Makes the store again, empty.
	 */
	public static void initRecord(int store) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(recordNames[store], true);
		} catch (Exception e) {
		} finally {
			close(rs);
		}
	}

	public static int getStoreState() {
		return storeState;
	}

	public static DataInputStream openStream(byte[] d) {
		return new DataInputStream(new ByteArrayInputStream(d));
	}

	public static void closeQuietly(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
		}
	}

	public static void closeQuietly(OutputStream out) {
		try {
			if (out != null) {
				out.close();
			}
		} catch (Exception e) {
		}
	}

	private static void close(RecordStore rs) {
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Empties the score store (index 1), so that scores read back as 0.
	 */
	public static void clearScores() {
		deleteRecord(1);
	}
}
