package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The play screen GameEngine drives: the menu backdrop, one level run (intro fly-over, play, end
 * fly-over, results) and the HUD. GameLevel holds the scene and the bodies and supplies the hooks
 * declared abstract here; this class holds the rules, the controls and the flow. A run's car is
 * the ScoreTracker that every loadLevel creates.
 */
public abstract class GameScreen {
	/** Phases of a run; NONE means no run exists. */
	private static final int NONE = 0;
	private static final int INTRO = 1;
	private static final int PLAY = 2;
	private static final int END = 3;

	/** Play frame period in ms, the same budget as the menus. */
	private static final int FRAME_MS = 42;
	private static final int INTRO_FRAMES = 120;
	// Cutscenes 1-3 take about 31 updates; the banner stays a little longer.
	private static final int END_FRAMES = 40;

	/** Key masks: a game action joined with its keypad key. */
	private static final int KEY_UP = 0x81;
	private static final int KEY_LEFT = 0x208;
	private static final int KEY_RIGHT = 0x802;
	private static final int KEY_DOWN = 0x2004;
	private static final int KEY_FIRE = 0x410;

	/** Control tuning, in world units per step. */
	private static final int WALK_FORCE = 400;
	private static final int AIR_FORCE = 100;
	private static final int JUMP_SPEED = 1600;
	private static final int AIM_STEP = 16;
	private static final int LAUNCH_MIN = 400;
	private static final int LAUNCH_MAX = 2400;
	private static final int LAUNCH_STEP = 80;
	// Limb swing added per step while walking; the limbs jitter from about 10281 on.
	private static final int LIMB_SWING = 1500;
	private static final int LIMB_MAX = 12000;
	private static final int STUN_FRAMES = 12;
	private static final int SHAKE_FRAMES = 16;
	private static final int REACT_FORCE = 800;
	private static final int REACT_TRACK = 1600;
	private static final int LETHAL_FORCE = 3000;
	private static final int CORNER_MARGIN = 4096;
	private static final int GOAL_BONUS = 500;
	private static final int EFFECT_FRAMES = 8;
	/** Font of the HUD texts (table 1 row). */
	private static final int HUD_FONT = 10;

	/** saveData slots: completed levels and achievements, one bit each. */
	private static final int COMPLETE_SLOT = 40;
	private static final int ACHIEVE_SLOT = 41;
	/** Item condition answered here: shown only while a run exists (continue, resume). */
	private static final int COND_RUN = 8;
	/** Menu action handed to the payment screen. */
	private static final int ACTION_BUY = 37;
	/** Texts: win banner and results title, score label, achievement notice. */
	private static final int STR_WIN = 240;
	private static final int STR_SCORE = 241;
	private static final int STR_ACHIEVE = 242;

	// Read and written by GameLevel
	protected ScoreTracker tracker;
	protected int levelId = -1;
	protected boolean reloadLevel;
	protected boolean showMarker;
	protected Vec2[] anchors;
	protected int[][] actorTrackState;
	protected int[] pointBuffer;
	protected byte[][] actorFlags;
	protected int proxyIndex;
	protected int frameCounter;
	protected int minTileX;
	protected int gameMode;
	protected int passDoor = -1;
	protected int passDirection = 1;
	protected int passEvent;

	private SoundPlayer soundPlayer;
	private boolean active;
	private int phase;
	private int phaseTimer;
	private int levelCount;
	private int selectedLevel;
	// True while the scene holds the menu backdrop
	private boolean menuShown;
	// Set while the pause stage plays the level's fly-over
	private boolean flyby;
	private int[] doneRules;
	private boolean finishRequested;
	private boolean goalReached;
	private boolean launched;
	private boolean defending;
	private boolean aimLocked;
	private int aimAngle;
	private int power;
	private int charge;
	private int finalScore;
	private int endFrame;
	private String hintText;
	private int noticeTimer;
	private int effectTimer;
	private int effectSize;
	private int effectKind;
	// Where the player's body centre stood when the level loaded
	private final Vec2 startPoint = new Vec2();

	// GameLevel's hooks
	protected abstract void onCreate();

	protected abstract void loadScene();

	protected abstract void initMenu();

	protected abstract void renderMenu(Graphics g);

	protected abstract void renderLevel(Graphics g, int level);

	protected abstract void loadLevel(int level);

	protected abstract void onStart();

	protected abstract void setBlendScale(int tick);

	protected abstract void updateTimers();

	protected abstract void updateDoorPass(ScoreTracker car);

	protected abstract void levelPlayer();

	protected abstract void updateDoors();

	protected abstract void updateEffects();

	protected abstract void renderGame(Graphics g);

	protected abstract void startCutscene(int type);

	protected abstract void updateCutscene();

	protected abstract void endCutscene();

	protected abstract void stopCutscene();

	protected abstract void resumeFlyby();

	protected abstract void setForcedRig(int rig);

	protected abstract void setEffectVisible(int index, boolean visible);

	protected abstract void hideEffects();

	protected abstract void pushLegs(int force, int x);

	protected abstract int updateAim(int[] state, int angle);

	protected abstract void pushActor(int actor, int x, int y, int scale);

	protected abstract boolean isActorGrounded(int i);

	protected abstract void getPlayerVelocity(Vec2 v);

	protected abstract int getPlayerSlotCount();

	protected abstract void setActorPosition(int i, Vec2 p);

	protected abstract void getActorCentroid(int i, Vec2 p);

	protected abstract void setActorVisible(int i, boolean visible);

	protected abstract void setActorAwake(int i, boolean awake);

	protected abstract int checkGoal(int result);

	protected abstract boolean hasGoal(int level);

	protected abstract boolean projectActor(int i, Vec2 screenPos);

	public abstract void onDamage(ScoreTracker car, int uid);

	// Setup

	public void initialize() {
		levelId = -1;
		reloadLevel = false;
		passDoor = -1;
		passDirection = 1;
		showMarker = false;
		phase = NONE;
		menuShown = false;
	}

	/**
	 * One-time setup once the data is loaded; stage 5 gets one item per level (action 36).
	 */
	public void init() {
		initialize();
		onCreate();
		loadScene();
		// 19 high score slots, one per level
		levelCount = Math.min(Bits.rowCount(696), 19);
		for (int i = 0; i < levelCount; i++) {
			GameEngine.appendItem(5, Bits.get(696, i, 0), 0, i, 0);
		}
	}

	public void setSoundPlayer(SoundPlayer sp) {
		soundPlayer = sp;
	}

	/**
	 * Runs before init too; the stored progress lives in saveData, which the caller clears.
	 */
	public void resetProgress() {
		selectedLevel = 0;
	}

	public void reload() {
		endRun();
		reloadLevel = true;
		menuShown = false;
	}

	public void onResize() {
		loadScene();
	}

	public int getFrameMs() {
		return FRAME_MS;
	}

	// Menus

	/**
	 * Covers the whole screen: the paused level while a run exists, the chosen level on stage 6,
	 * else the menu scene. Stage -1 in play keeps the play view.
	 */
	public void paintBackground(Graphics g, int stage, int zero) {
		if (stage == -1 && GameEngine.getMode() == 2) {
			renderGame(g);
		} else if (phase != NONE) {
			renderLevel(g, levelId);
		} else if (stage == 6) {
			menuShown = false;
			renderLevel(g, selectedLevel);
		} else {
			if (!menuShown) {
				// initMenu clears the scene, so the next level must load again
				initMenu();
				menuShown = true;
				reloadLevel = true;
			}
			renderMenu(g);
		}
	}

	/**
	 * Stage 6 names the chosen level.
	 */
	public int paintOverlay(Graphics g, int stage, int selected, int zero) {
		if (stage == 6 && levelCount > 0) {
			GameScreen2.drawLabel(g, 2, Data.getString(Bits.get(696, selectedLevel, 0)), GameScreen2.getWidth() >> 1,
					GameScreen2.getContentHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
		return 0;
	}

	public boolean showsHighlight(int stage) {
		return true;
	}

	public boolean drawText(Graphics g, int font, String text, int x, int y, int anchor) {
		return false;
	}

	/**
	 * Left and right on stage 6 step through the levels.
	 */
	public boolean handleInput() {
		if (GameEngine.getCurrentStage() == 6 && levelCount > 0) {
			if (GameScreen2.consumeNavLeft()) {
				selectedLevel = (selectedLevel + levelCount - 1) % levelCount;
				return true;
			}
			if (GameScreen2.consumeNavRight()) {
				selectedLevel = (selectedLevel + 1) % levelCount;
				return true;
			}
		}
		return false;
	}

	public boolean handleAction(int action, int arg) {
		if (action == 36) {
			selectedLevel = arg;
			GameEngine.enterStage(6, true);
			return true;
		}
		if (action == ACTION_BUY) {
			GameEngine.startPayment();
			return true;
		}
		return false;
	}

	/**
	 * The main menu ends a run.
	 */
	public void onStageChange(int newStage, int oldStage) {
		if (newStage == 0) {
			endRun();
		}
	}

	public int getItemState(int condition, int arg) {
		if (condition == COND_RUN) {
			return phase != NONE ? 1 : -1;
		}
		return 0;
	}

	/**
	 * The game has loaded: GameEngine hands on the sound player right after init.
	 */
	public boolean isGameActive() {
		return soundPlayer != null;
	}

	// A run

	public void startGame(boolean fresh) {
		stopCutscene();
		int level = selectedLevel;
		loadLevel(level);
		menuShown = false;
		passDoor = -1;
		passDirection = 1;
		showMarker = false;
		int slots = getPlayerSlotCount();
		anchors = new Vec2[slots];
		for (int i = 0; i < slots; i++) {
			anchors[i] = new Vec2();
		}
		gameMode = Bits.get(696, level, 10);
		doneRules = Bits.newBits(Bits.rowCount(529), false);
		int[] state = tracker.state;
		state[6] = -1;
		state[7] = -1;
		state[16] = -1;
		finishRequested = false;
		goalReached = false;
		flyby = false;
		launched = false;
		defending = false;
		charge = 0;
		aimAngle = 0;
		hintText = null;
		noticeTimer = 0;
		effectTimer = 0;
		showEffects();
		getActorCentroid(tracker.actorIndex, startPoint);
		onStart();
		// Levels with a goal open with the goal-to-start fly-over
		if (hasGoal(level)) {
			startCutscene(4);
			phase = INTRO;
			phaseTimer = INTRO_FRAMES;
		} else {
			beginPlay();
		}
	}

	/**
	 * Resumes the run after a pause (skipping the intro), or starts the first level not yet
	 * completed.
	 */
	public void continueGame(boolean fresh) {
		if (phase == NONE) {
			int level = 0;
			while (level < levelCount - 1 && GameEngine.getBit(COMPLETE_SLOT, level)) {
				level++;
			}
			selectedLevel = level;
			startGame(fresh);
		} else if (phase == INTRO) {
			beginPlay();
		}
	}

	/**
	 * The pause stage shows the level's own fly-over behind its menu.
	 */
	public boolean leaveGame(int stage) {
		if (stage == 7) {
			resumeFlyby();
			flyby = true;
		}
		return true;
	}

	public void setActive(boolean on) {
		active = on;
		// In play the right soft key pauses (action 5)
		if (on && phase != NONE) {
			GameScreen2.setSoftKeys(-1, findCommand(5));
			// Back from the pause fly-over: play snaps back to the rig, the end fly-over starts
			// again from here
			if (flyby) {
				flyby = false;
				if (phase == END) {
					startCutscene(1);
				} else if (phase == PLAY) {
					endCutscene();
				}
			}
		}
	}

	public void update() {
		if (!active || phase == NONE) {
			return;
		}
		frameCounter++;
		// Bodies and particles are drawn at their stepped positions
		setBlendScale(1024);
		if (noticeTimer > 0) {
			noticeTimer--;
		}
		if (effectTimer > 0) {
			effectTimer--;
		}
		if (phase == INTRO) {
			updateCutscene();
			updateDoors();
			if (--phaseTimer <= 0 || GameScreen2.consumeFire()) {
				beginPlay();
			}
			return;
		}
		if (phase == END) {
			updateCutscene();
		}
		updateTimers();
		updateDoorPass(tracker);
		levelPlayer();
		updateDoors();
		updateEffects();
		if (phase == PLAY) {
			if (finishRequested || goalReached) {
				endLevel();
			}
		} else if (--phaseTimer <= 0) {
			finishRun();
		}
	}

	public void paintGame(Graphics g) {
		renderGame(g);
		ScoreTracker car = tracker;
		int w = GameScreen2.getWidth();
		int h = GameScreen2.getHeight();
		// The digit strip is a blank placeholder, so the HUD is drawn as text in the soft key font
		int line = GameScreen2.getFontHeight(HUD_FONT);
		GameScreen2.drawLabel(g, HUD_FONT, String.valueOf(car.prevTotal), 4, 4, Graphics.TOP | Graphics.LEFT);
		int ms = (phase == END ? endFrame : phase == PLAY ? frameCounter : 0) * FRAME_MS;
		GameScreen2.drawLabel(g, HUD_FONT, GameScreen2.getMinutes(ms) + ":" + pad2(GameScreen2.getSeconds(ms)) + ":"
				+ pad2(GameScreen2.getHundredths(ms)), w - 4, 4, Graphics.TOP | Graphics.RIGHT);
		// Combo: the points of the open round times the streak, over a bar of the round's time left
		if (car.pending > 0) {
			GameScreen2.drawLabel(g, HUD_FONT, car.lastPending + "x" + car.getStreakFactor(), w >> 1, 4 + line,
					Graphics.TOP | Graphics.HCENTER);
			if (car.timer > 0) {
				g.setColor(0xF2D004);
				g.fillRect(w >> 2, 5 + 2 * line, (w >> 1) * car.timer >> 10, 3);
			}
		}
		// Multipliers of the last three scoring keys
		for (int i = 0; i < 3; i++) {
			if (car.recentKeys[i] >= 0) {
				GameScreen2.drawLabel(g, HUD_FONT, "x" + car.recentMultipliers[i], 4 + i * 16, 4 + line, Graphics.TOP | Graphics.LEFT);
			}
		}
		// A pickup's ring grows around the player, who is touching it
		if (effectTimer > 0) {
			Vec2 p = Vec2.obtain();
			if (projectActor(car.actorIndex, p)) {
				int r = (effectSize >> 9) * (EFFECT_FRAMES - effectTimer + 1) / EFFECT_FRAMES;
				g.setColor(effectKind == 1 ? 0xF2D004 : 0x40C0FF);
				g.drawArc(p.x - r, p.y - r, r << 1, r << 1, 0, 360);
			}
			Vec2.release(p);
		}
		String text = phase == END ? Data.getString(STR_WIN) : noticeTimer > 0 ? Data.getString(STR_ACHIEVE) : hintText;
		if (text != null) {
			GameScreen2.drawLabel(g, 2, text, w >> 1, h >> 1, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	private static String pad2(int v) {
		return (v < 10 ? "0" : "") + v;
	}

	private void beginPlay() {
		endCutscene();
		phase = PLAY;
		tracker.startLevel();
		// The character settles onto the ground, then sleeps until a key moves it
		setActorAwake(tracker.actorIndex, true);
	}

	/**
	 * Banks the open round, adds the goal bonus and starts the end fly-over.
	 */
	private void endLevel() {
		ScoreTracker car = tracker;
		car.endRound();
		car.enabled = false;
		// The bonus shrinks with the distance from the goal centre
		int bonus = goalReached ? Math.max(0, GOAL_BONUS - (car.targetDistance >> 4)) : 0;
		// A stored 0 counts as no score, so a completed level scores at least 1
		finalScore = Math.max(1, car.totalScore + bonus);
		car.totalScore = finalScore;
		endFrame = frameCounter;
		showMarker = false;
		car.state[19] = 0;
		phase = END;
		phaseTimer = END_FRAMES;
		startCutscene(1);
	}

	/**
	 * Stores the score and the completion, then shows the results; back leads to the level list.
	 */
	private void finishRun() {
		int score = finalScore;
		if (GameEngine.queueHighScore(levelId, score, null, 0)) {
			GameEngine.commitHighScore();
		}
		GameEngine.setBit(COMPLETE_SLOT, levelId, true);
		GameEngine.saveAll();
		phase = NONE;
		GameEngine.openLink(Data.getString(STR_WIN), Data.getString(STR_SCORE) + " " + score, findCommand(3), 0, 5);
	}

	private void endRun() {
		if (phase != NONE) {
			phase = NONE;
			showMarker = false;
			stopCutscene();
		}
	}

	/**
	 * The soft-key command whose action is the given one, or -1.
	 */
	private static int findCommand(int action) {
		byte[][] rows = GameScreen2.labelData;
		for (int i = 0; i < rows.length; i++) {
			if (rows[i][3] == action) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Shows the rows of table 526 whose mask holds the current character's bit.
	 */
	private void showEffects() {
		int bit = 1 << getCharacter();
		for (int i = Bits.rowCount(526) - 1; i >= 0; i--) {
			setEffectVisible(i, (Bits.get(526, i, 0) & bit) != 0);
		}
	}

	// Controls and rules called by GameLevel

	protected ScoreTracker getCar() {
		return tracker;
	}

	protected int getCharacter() {
		return tracker.characterId;
	}

	protected int getFocusActor() {
		return tracker.actorIndex;
	}

	/**
	 * Runs before the clamps and the step. Held left or right walks (pushing less in the air), up
	 * jumps, down guards. Fire held aims and builds power, and releasing it launches along the
	 * aim.
	 */
	protected void updateCar(ScoreTracker car) {
		int[] state = car.state;
		// The shown score rolls up to the real one, a tenth of the gap per step
		if (car.prevTotal < car.totalScore) {
			car.prevTotal += Math.max(1, (car.totalScore - car.prevTotal) / 10);
		}
		if (state[5] > 0 && --state[5] == 0) {
			car.status = -1;
		}
		defending = false;
		if (phase != PLAY || state[5] != 0) {
			showMarker = false;
			state[19] = 0;
			return;
		}
		int actor = car.actorIndex;
		int dir = (GameScreen2.isKeyHeld(KEY_RIGHT) ? 1 : 0) - (GameScreen2.isKeyHeld(KEY_LEFT) ? 1 : 0);
		boolean fire = GameScreen2.isKeyHeld(KEY_FIRE);
		defending = GameScreen2.isKeyHeld(KEY_DOWN);
		if (dir != 0 || fire || defending || GameScreen2.isKeyHeld(KEY_UP)) {
			setActorAwake(actor, true);
		}
		if (fire) {
			if (!showMarker) {
				showMarker = true;
				state[19] = 1;
				power = LAUNCH_MIN;
				aimLocked = false;
				state[16] = findTarget(actor);
			}
			// Turning the aim by hand drops the target
			if (dir != 0) {
				aimAngle += dir * AIM_STEP;
				aimLocked = true;
			}
			power = Math.min(LAUNCH_MAX, power + LAUNCH_STEP);
			updateAim(state, aimAngle);
			return;
		}
		if (showMarker) {
			// Charge from scoring keys adds to the launch and is used up by it
			int p = power + charge;
			charge = 0;
			pushActor(actor, state[11] * p >> 10, state[12] * p >> 10, 1024);
			showMarker = false;
			state[19] = 0;
			launched = true;
		}
		boolean airborne = isAirborne();
		if (dir != 0) {
			// In the air the legs push less
			pushLegs(airborne ? AIR_FORCE : WALK_FORCE, dir * 1024);
			int limb = dir > 0 ? 15 : 14;
			state[limb] = Math.min(LIMB_MAX, state[limb] + LIMB_SWING);
		}
		if (!airborne && GameScreen2.consumeNavUp()) {
			pushActor(actor, dir * JUMP_SPEED >> 1, JUMP_SPEED, 1024);
		}
	}

	/**
	 * The nearest other enabled player, or -1; anchors hold the player centroids.
	 */
	private int findTarget(int actor) {
		int best = -1;
		long bestDistance = Long.MAX_VALUE;
		Vec2 from = anchors[actor];
		for (int i = 0; i < proxyIndex; i++) {
			if (i != actor) {
				long dx = anchors[i].x - from.x;
				long dy = anchors[i].y - from.y;
				long d = dx * dx + dy * dy;
				if (d < bestDistance) {
					bestDistance = d;
					best = i;
				}
			}
		}
		return best;
	}

	/**
	 * The push queued by a hit, and a stun (isStunned) that blocks the controls and the keys
	 * flagged in column 7 of table 523; the body plays its hit animation.
	 */
	protected void applyPush(ScoreTracker car, int x, int y, boolean hit) {
		if (x != 0 || y != 0) {
			pushActor(car.actorIndex, x, y, 1024);
		}
		if (hit) {
			car.state[5] = STUN_FRAMES;
			car.status = 1;
			onDamage(car, 0);
		}
	}

	/**
	 * The player's body came to rest. After a launch that ends the attempt: resting in the goal
	 * wins, anywhere else puts the body back where it stood at the start (GameLevel passes spawn
	 * row 0, the row the body was loaded on).
	 */
	protected void resetCar(ScoreTracker car, int spawn, boolean full) {
		if (phase != PLAY || !launched) {
			return;
		}
		launched = false;
		if (hasGoal(levelId) && checkGoal(0) == 1) {
			goalReached = true;
			return;
		}
		int actor = car.actorIndex;
		setActorPosition(actor, startPoint);
		setActorAwake(actor, true);
		if (full) {
			car.startLevel();
		}
	}

	/**
	 * Form 0 is the hidden proxy body: it takes over at the old body's centroid and speed.
	 */
	protected void changeForm(ScoreTracker car, int form, int arg) {
		int from = car.actorIndex;
		int to = proxyIndex;
		Vec2 v = Vec2.obtain();
		getPlayerVelocity(v);
		setActorVisible(from, false);
		setActorAwake(from, false);
		car.setCharacter(form, to, car.state);
		setActorPosition(to, anchors[from]);
		setActorVisible(to, true);
		setActorAwake(to, true);
		pushActor(to, v.x, v.y, 1024);
		Vec2.release(v);
		hideEffects();
		showEffects();
	}

	protected boolean isDefending() {
		return defending;
	}

	protected boolean isAimLocked() {
		return aimLocked;
	}

	protected boolean isAirborne() {
		return !isActorGrounded(tracker.actorIndex);
	}

	/**
	 * Near the left bound of the level.
	 */
	protected boolean isCornered() {
		return anchors[tracker.actorIndex].x < (minTileX << 5) + CORNER_MARGIN;
	}

	/**
	 * A guarded hit knocks the object on and shakes it until it settles.
	 */
	protected void onObjectHit(int object) {
		Vec2 v = Vec2.obtain();
		getPlayerVelocity(v);
		setActorAwake(object, true);
		pushActor(object, v.x, v.y, 1024);
		Vec2.release(v);
		actorFlags[object][8] = SHAKE_FRAMES;
	}

	/**
	 * Step zones: entering forces camera rig a (when a >= 0) and shows text b (when b >= 0);
	 * leaving undoes both.
	 */
	protected void onStepChange(int edge, int a, int b) {
		if (edge == 0) {
			if (a >= 0) {
				setForcedRig(a);
			}
			if (b >= 0) {
				hintText = Data.getString(b);
			}
		} else {
			setForcedRig(-1);
			hintText = null;
		}
	}

	protected boolean shouldReact(int force, byte defId, boolean sideHit, boolean trackHit) {
		return force > (trackHit ? REACT_TRACK : REACT_FORCE);
	}

	protected boolean isLethal(int force) {
		return force > LETHAL_FORCE;
	}

	/**
	 * A sound, and a vibration of arg tenths of a second when vibration is on.
	 */
	protected void playEffect(int id, int arg) {
		GameEngine.playSound(id);
		GameScreen2.playFeedback(arg * 100);
	}

	/**
	 * The screen's part of a pickup burst: a ring drawn around the player for a few frames.
	 */
	protected void spawnEffect(Vec2 p, int size, int kind) {
		effectSize = size;
		effectKind = kind;
		effectTimer = EFFECT_FRAMES;
	}

	/**
	 * Called on every step while the player touches the exit.
	 */
	protected void finishLevel() {
		if (phase == PLAY) {
			finishRequested = true;
		}
	}

	/**
	 * The rule is done for this run, which hides its doors; a locked rule also sets its saved
	 * bit.
	 */
	protected void useSwitch(int row, int rule, int target, boolean locked) {
		Bits.setBit(doneRules, rule, true);
		if (locked) {
			GameEngine.setBit(50, rule, true);
			GameEngine.saveAll();
		}
		updateDoors();
	}

	protected boolean isEventDone(int rule) {
		return Bits.isSet(doneRules, rule);
	}

	/**
	 * Event types without their own handling raise the scoring key of the same number; type 0
	 * and types past table 523 do nothing.
	 */
	protected boolean handleEvent(ScoreTracker car, int type) {
		if (type <= 0 || type >= Bits.rowCount(523)) {
			return false;
		}
		car.triggerEvent(type, false);
		return true;
	}

	/**
	 * The number of enabled player rows, so the proxy sits right after them.
	 */
	protected int countEnabledPlayers(int playerTable) {
		int count = 0;
		for (int i = Bits.rowCount(playerTable) - 1; i >= 0; i--) {
			if (isCharacterEnabled(Bits.get(528, Bits.get(playerTable, i, 0), 0))) {
				count++;
			}
		}
		return count;
	}

	protected boolean isCharacterEnabled(int id) {
		return true;
	}

	/**
	 * A fresh car state for the character; the touched door and switch rows and the aim target
	 * start at -1.
	 */
	protected int[] newCarState(int id) {
		int[] state = new int[28];
		state[6] = -1;
		state[7] = -1;
		state[16] = -1;
		return state;
	}

	// The level clock counts updates and restarts with each round of play.

	public int getTime() {
		return frameCounter;
	}

	public int getFrame() {
		return frameCounter;
	}

	public int getTicks() {
		return frameCounter;
	}

	public void restartClock() {
		frameCounter = 0;
		finishRequested = false;
		goalReached = false;
	}

	/**
	 * Points outside the combo go straight to the total.
	 */
	public void addScore(ScoreTracker car, int points) {
		if (points != 0) {
			car.totalScore += points;
		}
	}

	public int[] getCarState(int slot) {
		return tracker.state;
	}

	public void onCharge(int value) {
		charge = Math.min(LAUNCH_MAX, charge + value);
	}

	/**
	 * Saved once; the first time shows a notice.
	 */
	public void unlockAchievement(int id) {
		if (!GameEngine.getBit(ACHIEVE_SLOT, id)) {
			GameEngine.setBit(ACHIEVE_SLOT, id, true);
			GameEngine.saveAll();
			noticeTimer = 60;
		}
	}

	/**
	 * The digit shown for a streak multiplier.
	 */
	public static int clampMultiplier(int streak) {
		return GameScreen2.clamp(streak, 1, 9);
	}

	/**
	 * Per-step resets before the actors step: the touched door and switch rows, the hit count,
	 * and the limb swing easing back.
	 */
	public static void updateState(int[] state) {
		state[2] = 0;
		state[6] = -1;
		state[7] = -1;
		state[14] = state[14] * 7 >> 3;
		state[15] = state[15] * 7 >> 3;
	}

	/**
	 * Moves p onto the rim of the circle when it is inside and returns the negative depth, else 0.
	 */
	public static int collideCircle(int cx, int cy, Vec2 p, int r) {
		long dx = p.x - cx;
		long dy = p.y - cy;
		long squared = dx * dx + dy * dy;
		// sqrtScaled gives the root times 32: exact below 2^31, in steps of 32 past it
		int distance = squared < Integer.MAX_VALUE ? GameScreen2.sqrtScaled((int) squared) >> 5
				: GameScreen2.sqrtScaled((int) (squared >> 10));
		if (distance >= r) {
			return 0;
		}
		if (distance > 0) {
			p.x = cx + (int) (dx * r / distance);
			p.y = cy + (int) (dy * r / distance);
		} else {
			p.y = cy + r;
		}
		return distance - r;
	}
}
