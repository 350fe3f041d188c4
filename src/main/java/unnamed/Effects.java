package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Drawing of raw ARGB pixel tables and the vibration feedback.
 */
final class Effects {
	private Effects() {
	}

	/**
	 * Draws w x h pixels of data, scan ints per row, placed by anchor like an image: HCENTER moves
	 * left by w / 2, RIGHT by w, VCENTER up by h / 2 and BOTTOM by h.
	 */
	static void drawTiles(Graphics g, int[] data, int x, int y, int w, int h, int scan,
			boolean alpha, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		g.drawRGB(data, 0, scan, x, y, w, h, alpha);
	}

	// vibrates for ms milliseconds
	static void vibrate(int ms) {
		Display.getDisplay(GameMidlet.instance).vibrate(ms);
	}
}
