package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Hands links to the device.
 */
final class Links {
	private Links() {
	}

	/**
	 * Asks the device to open url. Returns true once the request is taken, or false when the link
	 * cannot be opened.
	 */
	static boolean openUrl(MIDlet midlet, String url) {
		try {
			midlet.platformRequest(url);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
