package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Runs GameMidlet once per test JVM in MicroEmulator's headless device (system class loader, so the
 * tests see the game's statics) and presses its keys as a player would.
 */
final class Phone {
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
			SELECT = -5;
	private static boolean started;

	/** Starts the MIDlet, answers the sound question and waits for the main menu. */
	static synchronized void toMainMenu() {
		if (!started) {
			started = true;
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--appclassloader", "system", "unnamed.GameMidlet", "--propertiesjad",
					"src/main/jad/unnamed.jad"});
			waitFor("the sound question", new Check() {
				public boolean done() {
					return current() instanceof SplashView;
				}
			});
			press(SOFT_RIGHT);
			waitFor("the title screen", new Check() {
				public boolean done() {
					return GameEngine.getSplashStep() == 6;
				}
			});
			press(SELECT);
		}
		waitFor("the main menu", new Check() {
			public boolean done() {
				return GameEngine.getMode() == 1 && Boolean.TRUE.equals(get(GameEngine.class, "initialized"));
			}
		});
	}

	/** Reads a static field of the game, private ones too. */
	static Object get(Class type, String name) {
		try {
			java.lang.reflect.Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	interface Check {
		boolean done();
	}

	static Displayable current() {
		return GameMidlet.instance == null ? null : Display.getDisplay(GameMidlet.instance).getCurrent();
	}

	/** Presses and releases a key on the shown canvas, then lets the game take a few frames. */
	static void press(int key) {
		Canvas c = (Canvas) current();
		if (c instanceof GameCanvas) {
			((GameCanvas) c).keyPressed(key);
			frames(2);
			((GameCanvas) c).keyReleased(key);
		} else {
			((SplashView) c).keyPressed(key);
		}
		frames(3);
	}

	static void frames(int n) {
		try {
			Thread.sleep(50L * n);
		} catch (InterruptedException e) {
		}
	}

	static void waitFor(String what, Check check) {
		for (int i = 0; i < 400; i++) {
			if (check.done()) {
				return;
			}
			frames(1);
		}
		throw new AssertionError("timed out waiting for " + what);
	}
}
