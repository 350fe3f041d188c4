package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The menu actions, each pressed through from the main menu and back to it with the highlight on row 0.
 * Main menu rows: 0 Play, 1 Options, 2 Help, 3 Tips, 4 More Games, 5 About, 6 Unlock full game.
 */
public class MenuTest {
	private static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT,
			SELECT = Phone.SELECT, BACK = Phone.SOFT_RIGHT;

	private static int stage() {
		return GameEngine.getCurrentStage();
	}

	private static void press(int... keys) {
		for (int k : keys) {
			Phone.press(k);
		}
	}

	/** Moves the main menu highlight to row, the shorter way round (the list wraps). */
	private static void row(int row) {
		int count = GameEngine.getItemCount(0);
		int n = (row - GameEngine.getSelectedIndex() + count) % count;
		for (int i = n <= count / 2 ? n : count - n; i > 0; i--) {
			Phone.press(n <= count / 2 ? DOWN : UP);
		}
	}

	private static void open(int row) {
		row(row);
		Phone.press(SELECT);
	}

	/** Presses key and reports whether check held at some moment (polled every millisecond) within a second. */
	private static boolean seen(int key, Phone.Check check) throws Exception {
		GameCanvas c = (GameCanvas) Phone.current();
		c.keyPressed(key);
		boolean seen = false;
		for (int i = 0; i < 1000 && !(seen = check.done()); i++) {
			Thread.sleep(1);
		}
		c.keyReleased(key);
		Phone.frames(4);
		return seen;
	}

	/**
	 * Presses key to end the program. The game loop's closing notifyDestroyed call is made to fail
	 * on a cleared GameMidlet.instance (cleared now, or by the caller's stand-in when clearNow is
	 * false) so the shared MIDlet lives on; the loop then starts again as SplashView starts it.
	 * Returns what ended the loop.
	 */
	private static Throwable endProgram(int key, boolean clearNow) throws Exception {
		Thread loop = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals("unnamed.GameScreen2") && e.getMethodName().equals("run")) {
					loop = t;
				}
			}
		}
		final Throwable[] end = new Throwable[1];
		loop.setUncaughtExceptionHandler((t, e) -> end[0] = e);
		GameCanvas c = (GameCanvas) Phone.current();
		GameMidlet midlet = GameMidlet.instance;
		if (clearNow) {
			GameMidlet.instance = null;
		}
		c.keyPressed(key);
		c.keyReleased(key);
		loop.join(5000);
		GameMidlet.instance = midlet;
		assertFalse(loop.isAlive());
		assertFalse(GameScreen2.running);
		new Thread(new GameScreen2()).start();
		Phone.waitFor("the game loop", () -> GameScreen2.running);
		return end[0];
	}

	/** The loop ended at its notifyDestroyed call, which threw on the cleared instance. */
	private static void assertEndedAtNotifyDestroyed(Throwable end) {
		assertTrue(end instanceof NullPointerException);
		assertEquals("run", end.getStackTrace()[0].getMethodName());
	}

	/** A failed test still leaves the main menu for the next one. */
	@After
	public void backToTheMainMenu() {
		for (int i = 0; i < 4 && stage() != 0; i++) {
			Phone.press(BACK);
		}
	}

	@Test
	public void listsWrapSlideToStagesAndGoBack() throws Exception {
		Phone.toMainMenu();
		row(0);
		press(UP);
		assertEquals(6, GameEngine.getSelectedIndex());
		press(DOWN);
		assertEquals(0, GameEngine.getSelectedIndex());
		press(DOWN);
		// the left soft key's command (Select) activates the item
		assertTrue(seen(Phone.SOFT_LEFT, () -> (Integer) Phone.get(GameEngine.class, "transitionFrames") > 0));
		assertEquals(9, stage());
		assertEquals(1, Phone.get(GameEngine.class, "transitionDir"));
		press(BACK);
		assertEquals(0, stage());
		assertEquals(-1, Phone.get(GameEngine.class, "transitionDir"));
		assertEquals(1, GameEngine.getSelectedIndex());
		// More Games, then the comic reader page, whose title is wider than the screen
		open(4);
		press(DOWN, SELECT);
		assertEquals(2, stage());
		int[] title = ((int[][]) Phone.get(GameEngine.class, "marquees"))[0];
		assertEquals(1, title[0]);
		int x = title[1];
		Phone.waitFor("the title to scroll", () -> title[1] != x);
		press(BACK, BACK);
		assertEquals(0, stage());
		row(0);
	}

	@Test
	public void hiddenItemsAreSkipped() {
		Phone.toMainMenu();
		open(3);
		// Options opened from anywhere but the main menu (the pause stage) hide Reset (condition 2)
		GameEngine.enterStage(9, true);
		assertEquals(0, GameEngine.stageItems[9][2][4]);
		press(UP);
		assertEquals(1, GameEngine.getSelectedIndex());
		press(BACK, BACK);
		assertEquals(0, stage());
		row(0);
	}

	@Test
	public void optionsSwitchSoundAndVibrationAndKeepThem() throws Exception {
		Phone.toMainMenu();
		open(1);
		assertEquals(9, stage());
		assertEquals("Sound: Off", Data.getString(28));
		press(SELECT);
		assertEquals(1, GameEngine.getSaveValue(0));
		assertEquals("Sound: On", Data.getString(28));
		assertTrue((Boolean) Phone.get(GameEngine.class, "soundPlaying"));
		press(SELECT);
		assertEquals(0, GameEngine.getSaveValue(0));
		assertFalse((Boolean) Phone.get(GameEngine.class, "soundPlaying"));
		press(DOWN, SELECT);
		assertEquals(0, GameEngine.getSaveValue(3));
		assertEquals("Vibration: Off", Data.getString(29));
		press(BACK);
		assertEquals(0, stage());
		// what the next start reads back from ccm_opt
		RecordStore rs = RecordStore.openRecordStore("ccm_opt", false);
		byte[] d = rs.getRecord(1);
		rs.closeRecordStore();
		assertEquals(51 * 4, d.length);
		assertEquals(0, d[15]);
		GameEngine.setSaveValue(3, 1);
		GameEngine.saveAll();
		row(0);
	}

	@Test(timeout = 60000)
	public void helpPagesAreWrappedAndPaged() throws Exception {
		Phone.toMainMenu();
		// A word wider than the line is cut where it stops fitting, and wrapping goes on
		String word = "Donaudampfschifffahrtsgesellschaftskapitaenswitwe";
		java.util.Vector<String> cut = new java.util.Vector<String>();
		GameEngine.wrapText(cut, 6, "See " + word + " go", GameEngine.getMaxTextWidth());
		assertTrue(cut.size() > 2);
		assertEquals("See" + word + "go", String.join("", cut).replace(" ", ""));
		open(2);
		assertEquals(3, stage());
		assertTrue(seen(SELECT, () -> Data.getString(150).equals(Phone.get(GameEngine.class, "toastText"))));
		assertEquals(16, stage());
		assertNull(Phone.get(GameEngine.class, "toastText"));
		byte[][] lines = (byte[][]) Phone.get(GameEngine.class, "alternateItems");
		for (int i = 0; i < lines.length; i++) {
			String line = Data.getLine(Data.readShort(lines[i], 0));
			assertTrue(line, GameScreen2.getStringWidth(line, 6) <= GameEngine.getMaxTextWidth());
		}
		press(DOWN);
		int page = GameEngine.getSelectedIndex();
		assertTrue(page > 1);
		assertEquals(lines.length, page + (Integer) Phone.get(GameEngine.class, "listHeight")
				/ GameScreen2.getFontHeight(6));
		press(UP);
		assertEquals(0, GameEngine.getSelectedIndex());
		press(BACK, BACK);
		// About names the MIDlet and its version from the JAD
		open(5);
		assertEquals(18, stage());
		assertEquals("unnamed", Data.getLine(0));
		assertEquals("Version 1.0", Data.getLine(1));
		press(BACK);
		assertEquals(0, stage());
		row(0);
	}

	@Test
	public void tipsStepThroughTheEntries() throws Exception {
		Phone.toMainMenu();
		open(3);
		assertEquals(27, stage());
		assertEquals("Tips 1/3", Data.getString(26));
		assertEquals(Data.getEntry(0), Data.getString(236));
		// the entry is wider than the screen, so it scrolls
		assertEquals(1, ((int[][]) Phone.get(GameEngine.class, "marquees"))[1][0]);
		press(RIGHT);
		assertEquals("Tips 2/3", Data.getString(26));
		press(LEFT, LEFT);
		assertEquals("Tips 3/3", Data.getString(26));
		assertEquals(Data.getEntry(2), Data.getString(236));
		press(BACK);
		assertEquals(0, stage());
		row(0);
	}

	@Test
	public void resetClearsScoresAndProgress() throws Exception {
		Phone.toMainMenu();
		GameEngine.queueHighScore(0, 120, null, 0);
		GameEngine.commitHighScore();
		GameEngine.setBit(40, 0, true);
		assertNotNull(Data.loadRecord(1, false));
		open(1);
		press(DOWN, DOWN, SELECT);
		assertEquals(10, stage());
		assertTrue(seen(SELECT, () -> Data.getString(152).equals(Phone.get(GameEngine.class, "toastText"))));
		assertEquals(9, stage());
		assertEquals(0, ((int[][]) Phone.get(GameEngine.class, "highScores"))[0][0]);
		assertFalse(GameEngine.getBit(40, 0));
		assertNull(Data.loadRecord(1, false));
		press(BACK);
		assertEquals(0, stage());
		row(0);
	}

	@Test
	public void linkGoesToTheDeviceAndEndsTheProgram() throws Exception {
		// The device takes the link (platformRequest returns), then cannot open it (it throws)
		for (final boolean taken : new boolean[] {true, false}) {
			Phone.toMainMenu();
			open(4);
			assertEquals(1, stage());
			final MicroEmulator device = MIDletBridge.getMicroEmulator();
			final String[] url = new String[1];
			MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class[] {MicroEmulator.class}, (p, m, a) -> {
						if (m.getName().equals("platformRequest")) {
							url[0] = (String) a[0];
							GameMidlet.instance = null;
							if (!taken) {
								throw new ConnectionNotFoundException();
							}
							return false;
						}
						return m.invoke(device, a);
					}));
			Throwable end;
			try {
				end = endProgram(SELECT, false);
			} finally {
				MIDletBridge.setMicroEmulator(device);
			}
			assertEquals("http://game-portal.example/gameindex.jsp?rinfo=705", url[0]);
			assertEndedAtNotifyDestroyed(end);
			// only a link that cannot be opened goes back to stage 0 first
			assertEquals(taken ? 1 : 0, stage());
			if (taken) {
				press(BACK);
			}
			row(0);
		}
	}

	@Test
	public void unlockAsksForPaymentAndGoesOnAtTheMainMenu() throws Exception {
		Phone.toMainMenu();
		open(6);
		assertNotNull(Phone.get(GameEngine.class, "payment"));
		assertEquals(0, stage());
		assertFalse((Boolean) Phone.get(GameEngine.class, "adActive"));
		assertFalse((Boolean) Phone.get(GameScreen2.class, "paused"));
		press(DOWN);
		assertEquals(0, GameEngine.getSelectedIndex());
	}

	@Test
	public void keySequenceTogglesTheFrameRate() {
		Phone.toMainMenu();
		press('#', '2', '0', '0', '1');
		assertTrue(GameScreen2.isFlagSet(4));
		assertEquals("FPS On", Phone.get(GameScreen2.class, "message"));
		Phone.waitFor("the frame rate", () -> Phone.get(GameScreen2.class, "fpsText") != null);
		Phone.waitFor("the message to go", () -> (Integer) Phone.get(GameScreen2.class, "messageTimer") == 0);
		press('#', '2', '0', '0', '1');
		assertFalse(GameScreen2.isFlagSet(4));
		assertEquals("FPS Off", Phone.get(GameScreen2.class, "message"));
		assertEquals(0, stage());
		row(0);
	}

	@Test
	public void hidingStopsTheSoundAndShowingAsksAboutIt() throws Exception {
		Phone.toMainMenu();
		GameEngine.setSaveValue(0, 1);
		GameCanvas c = (GameCanvas) Phone.current();
		// on the main menu, then on Options (stage 9): the prompt goes back there with the music on
		for (int shown : new int[] {0, 9}) {
			if (shown == 9) {
				open(1);
			}
			c.hideNotify();
			assertFalse((Boolean) Phone.get(GameEngine.class, "soundPlaying"));
			c.showNotify();
			Phone.waitFor("the sound prompt", () -> stage() == 8);
			press(SELECT);
			assertEquals(shown, stage());
			assertTrue((Boolean) Phone.get(GameEngine.class, "soundPlaying"));
		}
		press(BACK);
		row(0);
		GameEngine.setSaveValue(0, 0);
		GameEngine.stopSound();
	}

	@Test
	public void exitEndsTheProgram() throws Exception {
		Phone.toMainMenu();
		press(BACK);
		assertEquals(23, stage());
		assertEndedAtNotifyDestroyed(endProgram(SELECT, true));
		press(BACK);
		assertEquals(0, stage());
	}
}
