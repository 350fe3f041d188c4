package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Hands links to the device.
 */
final class SpriteRenderer {
	private SpriteRenderer() {
	}

	/**
	 * Asks the device to open url. Returns what platformRequest returns (true: the MIDlet must
	 * exit before the link opens), or false when the link cannot be opened.
	 */
	static boolean openUrl(MIDlet midlet, String url) {
		try {
			return midlet.platformRequest(url);
		} catch (Exception e) {
			return false;
		}
	}
}
