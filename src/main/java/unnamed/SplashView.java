package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The sound question shown before anything is loaded, so it has its own texts. The yes key (left
 * soft key) turns sound on, the no key (right soft key) leaves it off; either answer shows the
 * game canvas and starts the game thread, once.
 */
final class SplashView extends FullCanvas {
	private final MIDlet midlet;
	private final Canvas gameCanvas;
	private final Thread gameThread;
	private final int yesKey;
	private final int noKey;
	private final int width;
	private final int height;
	private boolean answered;
	private boolean soundSelected;

	SplashView(MIDlet midlet, Canvas gameCanvas, Thread gameThread, int yesKey, int noKey, int width,
			int height) {
		this.midlet = midlet;
		this.gameCanvas = gameCanvas;
		this.gameThread = gameThread;
		this.yesKey = yesKey;
		this.noKey = noKey;
		this.width = width;
		this.height = height;
	}

	Displayable getScreen() {
		return this;
	}

	boolean isSoundSelected() {
		return soundSelected;
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		Font font = Font.getDefaultFont();
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawString("Enable sound?", width >> 1, (height - font.getHeight()) >> 1,
				Graphics.TOP | Graphics.HCENTER);
		g.drawString("Yes", 3, height - 1, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("No", width - 3, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == yesKey) {
			answer(true);
		} else if (keyCode == noKey) {
			answer(false);
		}
	}

	private void answer(boolean sound) {
		if (answered) {
			return;
		}
		answered = true;
		soundSelected = sound;
		Display.getDisplay(midlet).setCurrent(gameCanvas);
		gameThread.start();
	}
}
