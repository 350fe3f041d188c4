/*
 * Stand-in for the Nokia UI API's FullCanvas (com.nokia.mid.ui): a Canvas that covers the whole
 * screen. Only what the game uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	/**
	 * Full-screen mode is switched on first, so getWidth() and getHeight() in a subclass
	 * constructor already give the full screen size.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
