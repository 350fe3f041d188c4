/*
 * Stand-in for the billing SDK's (com.hyjy.lib) payment entry point. Nothing is ever charged:
 * the game always counts as unpaid and every payment fails at once. Only what the game uses is here.
 */
package com.hyjy.lib;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public class XJoyPay {
	/** The charge point is ignored. */
	public XJoyPay(int chargePoint) {
	}

	/** Always unpaid. */
	public boolean getPayStat() {
		return false;
	}

	/**
	 * Shows no billing screen and leaves the canvas current: the listener hears at once that the
	 * payment failed.
	 */
	public void Pay(Display display, Canvas canvas, int leftSoftKey, int rightSoftKey, String prompt,
			BreakGame listener, String url, boolean flag, int width, int height, int upKey, int downKey) {
		listener.unsuccessfulGame();
	}
}
