/*
 * Forwards each canvas callback (painting, key presses and releases, visibility changes and
 * resizes) to static GameScreen2 methods, and passes the initial screen size once at construction.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {
	public GameCanvas() {
		GameScreen2.applySize(this.getWidth(), this.getHeight());
	}
	
	protected final void paint(final Graphics graphics) {
		GameScreen2.paint(graphics);
	}
	
	protected final void keyPressed(final int n) {
		// Key code -10 is dropped on both press and release, so it never reaches GameScreen2.
		if (n == -10) {
			return;
		}
		GameScreen2.onKeyEvent(n);
	}
	
	protected final void keyReleased(final int n) {
		if (n == -10) {
			return;
		}
		GameScreen2.queueKeyPress(n);
	}
	
	protected final void hideNotify() {
		GameScreen2.pause();
	}
	
	protected final void showNotify() {
		GameScreen2.resume();
	}
	
	protected final void sizeChanged(final int n, final int n2) {
		GameScreen2.updateSize(n, n2);
	}
}
