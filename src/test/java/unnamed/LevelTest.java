package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * One level played from the menus: level 0 of data.txt ("Meadow": switch at x 2000, door 3500,
 * pickups 5000 and 7000, step zone 8200-9000, pass lines 10500 (event 9) and 18200 (event 8), box
 * 12500, crate 15500, goal 17000-19000, exit 20500; walls at -2000 and 21500; x in tiles, world
 * units are tiles << 5).
 */
public class LevelTest {
	private static final int NONE = 0, PLAY = 2, END = 3;

	private static GameLevel level() {
		return (GameLevel) GameEngine.screen;
	}

	/** An instance field of the running level, private ones too. */
	private static Object field(String name) {
		return field(level(), name);
	}

	private static Object field(Object o, String name) {
		try {
			for (Class c = o.getClass();; c = c.getSuperclass()) {
				for (java.lang.reflect.Field f : c.getDeclaredFields()) {
					if (f.getName().equals(name)) {
						f.setAccessible(true);
						return f.get(o);
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static int phase() {
		return (Integer) field("phase");
	}

	private static SoftBody body(int i) {
		return ((SoftBody[]) field("actors"))[i];
	}

	private static SoftBody player() {
		return body(level().tracker.actorIndex);
	}

	/** The player's centre in tiles. */
	private static int x() {
		return player().getCentroid().x >> 5;
	}

	private static int lowest() {
		int low = Integer.MAX_VALUE;
		for (Vec3 v : player().vertices) {
			low = Math.min(low, v.y);
		}
		return low;
	}

	private static void down(int key) {
		((GameCanvas) Phone.current()).keyPressed(key);
	}

	private static void up(int key) {
		((GameCanvas) Phone.current()).keyReleased(key);
		Phone.frames(2);
	}

	/** Holds key until check holds. */
	private static void hold(int key, String what, Phone.Check check) {
		down(key);
		try {
			Phone.waitFor(what, check);
		} finally {
			up(key);
		}
	}

	/** Presses down on the shown list until the item with this action (and arg, -1 any) is selected, then selects it. */
	private static void choose(int action, int arg) {
		for (int i = 0; i < 12; i++) {
			byte[] item = GameEngine.stageItems[GameEngine.getCurrentStage()][GameEngine.getSelectedIndex()];
			if ((item[2] & 0xff) == action && (arg < 0 || (item[3] & 0xff) == arg)) {
				Phone.press(Phone.SELECT);
				return;
			}
			Phone.press(Phone.DOWN);
		}
		throw new AssertionError("no item with action " + action);
	}

	/** Main menu, Play, the level, Start; the intro fly-over is skipped with 5. */
	private static void startLevel() {
		Phone.toMainMenu();
		choose(6, 5);
		choose(36, 0);
		assertEquals(6, GameEngine.getCurrentStage());
		choose(9, -1);
		Phone.waitFor("play", () -> GameEngine.getMode() == 2);
		Phone.press(Phone.SELECT);
		Phone.waitFor("the end of the intro", () -> phase() == PLAY);
	}

	/** Puts the player's centre at x (tiles) while the game loop is held. */
	private static void place(int x) {
		GameScreen2.setPaused(true);
		Phone.frames(4);
		Vec2 p = new Vec2();
		p.set(x << 5, player().getCentroid().y);
		level().setActorPosition(level().tracker.actorIndex, p);
		GameScreen2.setPaused(false);
	}

	/** Pause, then the pause stage's Main Menu item; from a results page its back key. */
	@After
	public void backToTheMainMenu() {
		for (int i = 0; i < 6 && (GameEngine.getMode() != 1 || GameEngine.getCurrentStage() != 0); i++) {
			if (GameEngine.getMode() == 2) {
				Phone.press(Phone.SOFT_RIGHT);
			} else if (GameEngine.getCurrentStage() == 7) {
				choose(18, -1);
			} else {
				Phone.press(GameEngine.getCurrentStage() == 25 ? Phone.SOFT_LEFT : Phone.SOFT_RIGHT);
			}
		}
		assertEquals(0, GameEngine.getCurrentStage());
		assertEquals(NONE, phase());
	}

	@Test
	public void aLevelChosenFromTheListLoadsWithItsCharacterOnTheGround() {
		Phone.toMainMenu();
		choose(6, 5);
		choose(36, 0);
		// The goal (table 825) put less than 1000 from the start
		Bits.setCell(825, 0, 1, 500);
		try {
			choose(9, -1);
			Phone.waitFor("play", () -> GameEngine.getMode() == 2);
		} finally {
			Bits.setCell(825, 0, 1, 18000);
		}
		assertEquals(0, level().levelId);
		// The goal-to-start fly-over runs first, here at its top speed
		assertEquals(4, field("cutsceneType"));
		assertEquals(4096, field("cutsceneSpeed"));
		Phone.press(Phone.SELECT);
		Phone.waitFor("the character to settle and sleep", () -> phase() == PLAY && !player().isAwake());
		assertTrue(Math.abs(lowest()) < 256);
		assertTrue(level().isActorGrounded(level().tracker.actorIndex));
		Vec3 eye = (Vec3) field("cameraTarget");
		Vec3 at = new Vec3();
		player().getViewPoint(at);
		// Rig 3 looks 200 above the root point
		assertTrue(Math.abs(eye.x - at.x) < 32 && Math.abs(eye.y - at.y - 200) < 32);
		hold(Phone.RIGHT, "a walk", () -> x() > 800);
		Phone.waitFor("the camera to follow", () -> eye.x > 800);
		// Dropped over an upper layer of two pieces, at 0 and 125 tiles (4000), the body is put
		// 8192 above the higher one
		GameScreen2.setPaused(true);
		Phone.frames(4);
		int[][] tables = (int[][]) Phone.get(Bits.class, "tables");
		int[] ground = tables[833];
		TrackLayer upper = ((TrackLayer[]) field("tracks"))[1];
		try {
			tables[833] = new int[] {50, 0, 0, 0, 0, 0, 0, 50, 0, 125, 0, 0, 0, 0};
			upper.load(833, 0, 1024, 471, 0, 1, true, false);
			level().dropActor(level().tracker.actorIndex, 0, 0);
			assertEquals(4000 + 8192, lowest(), 64);
		} finally {
			tables[833] = ground;
			upper.segmentCount = 0;
			GameScreen2.setPaused(false);
		}
	}

	@Test
	public void theKeysWalkAndJumpAndTheBodyCollidesWithWallTrackAndObstacle() {
		startLevel();
		int rest = player().getCentroid().y;
		hold(Phone.LEFT, "the left wall", () -> x() < -1200);
		Phone.frames(30);
		// Without the wall the body would be far past -2000
		assertTrue(x() > -2000);
		Phone.waitFor("rest", () -> !player().isAwake());
		int[] top = {0};
		hold(Phone.UP, "a jump", () -> (top[0] = Math.max(top[0], player().getCentroid().y)) > rest + (300 << 5));
		Phone.waitFor("the landing", () -> !player().isAwake() && level().isActorGrounded(level().tracker.actorIndex));
		assertTrue(Math.abs(lowest()) < 256);
		// The box at 12500 spans 12200-12800: walked into, it throws the body back
		place(11000);
		down(Phone.RIGHT);
		Phone.frames(50);
		up(Phone.RIGHT);
		assertTrue(x() < 12200);
	}

	@Test
	public void nineObstaclesAtOnceAllHoldTheBodyBack() {
		// Nine boxes (obstacle table 836) stand where the one box stands
		int[][] tables = (int[][]) Phone.get(Bits.class, "tables");
		int[] obstacles = tables[836];
		tables[836] = new int[27];
		for (int i = 0; i < 27; i += 3) {
			tables[836][i] = 850;
			tables[836][i + 1] = 12500;
		}
		try {
			startLevel();
			place(11000);
			hold(Phone.RIGHT, "all nine near", () -> (Integer) field("nearbyObstacleCount") == 9);
			Phone.frames(20);
			assertTrue(x() < 12200);
		} finally {
			tables[836] = obstacles;
		}
	}

	@Test
	public void switchDoorPickupsStepZoneAndPassLineScoreThroughTheCombo() throws Exception {
		startLevel();
		ScoreTracker car = level().tracker;
		down(Phone.RIGHT);
		try {
			// The switch opens door 0 (rule 0), whose part is then hidden
			Phone.waitFor("the switch", () -> level().isEventDone(0));
			Phone.waitFor("both pickups (events 6 and 5: 30 + 50)", () -> car.pending == 80);
			assertEquals(2, car.getStreakFactor());
			ParticleSystem particles = (ParticleSystem) field("particles");
			boolean live = false;
			for (int i = 0; i < 64; i++) {
				live |= particles.timeLeft[i] > 0;
			}
			assertTrue(live);
			assertFalse(((SceneRenderer) field("scene")).getEntry((Integer) field("doorLayer")).parts[0].visible);
			hud(car);
			Phone.waitFor("the step zone", () -> "Mind the crates!".equals(field("hintText")));
			assertEquals(8, field("activeRig"));
			// The round ends: the combo is banked
			Phone.waitFor("the banked combo", () -> car.totalScore == 160 && car.pending == 0);
			Phone.waitFor("the pass line (event 9)", () -> car.pending == 20);
		} finally {
			up(Phone.RIGHT);
		}
		assertEquals(null, field("hintText"));
	}

	/** Score, time and combo are drawn over the level, in white and the combo bar in yellow. */
	private static void hud(ScoreTracker car) {
		int w = GameScreen2.getWidth(), h = GameScreen2.getHeight(), line = GameScreen2.getFontHeight(10);
		Image image = Image.createImage(w, h);
		int[] rgb = new int[w * h];
		GameScreen2.setPaused(true);
		Phone.frames(4);
		try {
			level().paintGame(image.getGraphics());
		} finally {
			GameScreen2.setPaused(false);
		}
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		int[][] boxes = {{0, 0, 40}, {w - 60, 0, w}, {w / 2 - 20, line + 4, w / 2 + 20}};
		for (int[] b : boxes) {
			boolean white = false;
			for (int y = b[1]; y < b[1] + line + 4; y++) {
				for (int x = b[0]; x < b[2]; x++) {
					white |= (rgb[y * w + x] & 0xffffff) == 0xffffff;
				}
			}
			assertTrue(white);
		}
		assertEquals(0xF2D004, rgb[(2 * line + 6) * w + w / 4] & 0xffffff);
	}

	@Test
	public void objectsAndObstaclesHitThePlayer() {
		startLevel();
		ScoreTracker car = level().tracker;
		place(10000);
		// The box, run into at walking speed: a hard impact stuns the player and plays the hit
		// animation
		hold(Phone.RIGHT, "the stun", () -> car.state[5] > 0);
		assertTrue(car.isStunned());
		// Animation 431
		assertTrue(((Animator) field(player(), "motion")).isActive());
		place(14600);
		SoftBody crate = body(((SoftBody[]) field("actors")).length - 1);
		// The crate hits the player: event 11
		hold(Phone.RIGHT, "the crate", () -> crate.getFlags()[4] == 1);
		assertEquals(11, car.recentKeys[car.recentIndex]);
		assertTrue(crate.isAwake());
		// The hit animation played twice on the crate, turned a quarter about y, starts the
		// second time from the crate's own frame
		GameScreen2.setPaused(true);
		Phone.frames(4);
		try {
			crate.startEffect(431);
			Animator motion = (Animator) field(crate, "motion");
			while (motion.isActive()) {
				motion.update();
			}
			crate.startEffect(431);
			Transform2 from = (Transform2) field(motion, "startRot");
			assertEquals(crate.getSolver().side.z, from.side.z, 8);
			assertEquals(crate.getSolver().side.x, from.side.x, 8);
		} finally {
			GameScreen2.setPaused(false);
		}
	}

	@Test
	public void aGuardedHitScoresEvent10AndShakesTheObject() {
		startLevel();
		ScoreTracker car = level().tracker;
		place(14600);
		SoftBody crate = body(((SoftBody[]) field("actors")).length - 1);
		down(Phone.DOWN);
		try {
			hold(Phone.RIGHT, "the crate", () -> crate.getFlags()[4] == 1);
		} finally {
			up(Phone.DOWN);
		}
		assertEquals(10, car.recentKeys[car.recentIndex]);
		assertEquals(40, car.pending);
		assertTrue(crate.getFlags()[8] > 0);
	}

	@Test
	public void aLaunchRestingOutsideTheGoalRestartsAndOneInItEndsTheLevel() {
		startLevel();
		int start = x();
		down(Phone.SELECT);
		Phone.waitFor("the aim marker", () -> level().showMarker);
		hold(Phone.RIGHT, "an aim upwards", () -> (Integer) field("aimAngle") >= 96);
		up(Phone.SELECT);
		assertTrue((Boolean) field("launched"));
		Phone.waitFor("the flight", () -> x() > start + 600);
		// At rest the character is lost and put back where it started
		Phone.waitFor("the restart", () -> !(Boolean) field("launched"));
		assertEquals(start, x(), 64);
		place(16000);
		Phone.waitFor("rest", () -> !player().isAwake());
		down(Phone.SELECT);
		hold(Phone.RIGHT, "an aim upwards", () -> (Integer) field("aimAngle") >= 96);
		Phone.waitFor("the power", () -> (Integer) field("power") >= 1200);
		up(Phone.SELECT);
		Phone.waitFor("the goal", () -> phase() == END);
		assertTrue(level().tracker.finished);
		assertTrue(level().tracker.totalScore > 1);
	}

	@Test
	public void theExitEndsTheLevelAndStoresItsHighScore() throws Exception {
		int before = ((int[][]) Phone.get(GameEngine.class, "highScores"))[0][0];
		startLevel();
		place(17000);
		hold(Phone.RIGHT, "the exit", () -> phase() == END);
		assertEquals(1, field("cutsceneType"));
		int score = (Integer) field("finalScore");
		// The pass line on the way, event 8, is the only score, banked at the end
		assertEquals(15, score);
		Phone.waitFor("the results", () -> GameEngine.getCurrentStage() == 25);
		assertEquals("Score: " + score, Data.getString(239));
		int best = Math.max(before, score);
		assertEquals(best, ((int[][]) Phone.get(GameEngine.class, "highScores"))[0][0]);
		// The stored record, as the next start reads it
		DataInputStream in = Data.openStream(Data.loadRecord(1, false));
		assertEquals(best, in.readInt());
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(5, GameEngine.getCurrentStage());
		// Continue (text 7; condition 4: a score in slot 0) now shows, once
		int shown = 0;
		for (byte[] item : GameEngine.stageItems[5]) {
			shown += Data.readShort(item, 0) == 7 && item[4] != 0 ? 1 : 0;
		}
		assertEquals(1, shown);
	}

	@Test
	public void pauseStopsPlayAndContinueResumesIt() {
		startLevel();
		Object run = level().tracker;
		hold(Phone.RIGHT, "a walk", () -> x() > 300);
		// The pause command (right soft key) opens stage 7 over the level, which stands still
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(7, GameEngine.getCurrentStage());
		assertEquals(1, GameEngine.getMode());
		int frame = level().getTime(), at = x();
		Phone.frames(10);
		assertEquals(frame, level().getTime());
		assertEquals(at, x());
		choose(15, -1);
		assertEquals(2, GameEngine.getMode());
		Phone.waitFor("play to go on", () -> level().getTime() > frame && x() != at);
		assertSame(run, level().tracker);
		assertEquals(PLAY, phase());
		// Hiding the window pauses too; Main Menu leaves the level
		((GameCanvas) Phone.current()).hideNotify();
		Phone.frames(3);
		assertEquals(7, GameEngine.getCurrentStage());
		choose(18, -1);
		assertEquals(0, GameEngine.getCurrentStage());
		assertEquals(NONE, phase());
	}
}
