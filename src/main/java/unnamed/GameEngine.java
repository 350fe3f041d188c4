/*
 * Runs a phone game as one static controller with three modes: a splash and loading sequence (mode
 * 0), stage-based menus (mode 1) and play handed to the GameScreen in screen (mode 2). The frame
 * loop calls tick to advance state and paintScreen to draw the current mode; while showMessage has
 * set messagePending, both take a short path until clearMessage. Menus are rows of stageData, each
 * with item rows in stageItems, and enterStage is the hub that records back links and selections,
 * refreshes item visibility, wraps text pages and lays out the scrolled list. Settings live in
 * saveData (51 ints in record 0) and high scores in highScores (record 1). stageData is read but
 * never assigned in this class, so it must be filled before splash step 4 runs.
 */
package unnamed;

import com.hyjy.lib.XJoyPay;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameEngine {
	/**
	 * Active game screen, also stored as screens[0]; it paints backgrounds and play, gets first
	 * chance at drawing text and is told about mode changes.
	 */
	static GameScreen screen;
	/**
	 * Every listener loop in this class walks this array; start fills its single entry.
	 */
	private static GameScreen[] screens = new GameScreen[1];
	/**
	 * Name and version read by loadAppProperties, handed to Data.setParams at splash step 4.
	 */
	private static String[] appInfo = new String[2];

	/**
	 * One row per stage: bytes 0-1 hold the title string id (-1 for none), byte 2 the stage type,
	 * bytes 3 and 4 the left and right soft key commands. Type 2 is a wrapped text page, types 1
	 * and 4 hide disabled items, type 3 ignores navigation keys, type 4 also resets its selection
	 * and blocks pausing.
	 */
	protected static byte stageData[][];

	/**
	 * Per stage, item rows of 6 bytes: 0-1 text string id (high byte first), 2 action, 3 argument,
	 * 4 enabled flag written by updateItemStates, 5 visibility condition.
	 */
	protected static byte stageItems[][][];
	private static long timestamp;
	private static int delayMs;
	/**
	 * -1 means no splash step is timing; startSplashStep sets it and endSplashStep clears it.
	 */
	private static int activeStep = -1;
	private static int elapsed;
	private static int frameCount;
	/**
	 * 0 splash and loading, 1 menus, 2 game play; changed only through setMode.
	 */
	private static int mode;
	/**
	 * Steps 0-3 are timed logos, 4 loads everything, 5 and 7 pass straight on, 6 waits for a key
	 * and 8 enters stage 0; values above 4 count as past the splash.
	 */
	private static int splashStep;
	private static int currentStage = 21;
	private static int selectedIndex;
	/**
	 * Target list offset in pixels, never positive; scrollPos follows it in 10-bit fixed point for
	 * the eased scroll.
	 */
	private static int scrollOffset;
	private static int scrollPos;

	/**
	 * Back target for each stage, used by action 3; -2 sends back into play and -3 returns to mode
	 * 0.
	 */
	private static byte[] stageLinks;
	/**
	 * Remembered selected index per stage, restored by enterStage.
	 */
	private static byte[] stageSelection;
	/**
	 * Pixel width each item of the current stage needs, filled by layoutItems; sized for 24 items.
	 */
	private static int[] itemOffsets;
	private static int lineWidth;
	private static boolean paused;
	private static int listTop;
	private static int listHeight;
	private static int maxScroll;
	private static boolean canScrollUp;
	private static boolean canScrollDown;
	private static boolean canPrev;
	/**
	 * Gate the soft keys and the soft-key presses handled in tick.
	 */
	private static boolean canNext;

	/**
	 * Wrapped lines of the current text page, built by enterStage; null for other stage types.
	 */
	private static byte[][] alternateItems;
	/**
	 * Counts down each tick; reaching 0 enters stage 0, and play updates only while it is
	 * negative.
	 */
	private static int returnTimer;
	/**
	 * 19 slots of one score each, saved as 19 ints in record 1.
	 */
	private static int[][] highScores;
	private static int pendingSlot;
	private static int pendingValue;
	private static int pendingFlag;

	/**
	 * Bottom edge the list may use; layoutScreen sets it and callers can override it with
	 * setScrollLimit.
	 */
	private static int scrollLimit;

	private static int bottomY;

	private static int contentBottom;
	private static int headerHeight;
	private static int footerHeight;
	private static int rightEdge;
	private static int visibleCount;
	private static String toastText;
	/**
	 * Image drawn above the list, -1 for none; popupOffset adds extra space below the header.
	 */
	private static int popupId;
	private static int popupOffset;

	// two marquee animators: [0] for the stage title, [1] for the selected item
	private final static int[][] marquees = new int[2][6];
	/**
	 * Index 0 is the sound flag, 1 and 2 the music and effect volumes, 3 a toggle used by stage 9
	 * and action 24; indexes 6-50 are progress that initSaveData clears. setBit and getBit also
	 * store flags here.
	 */
	private static int[] saveData;

	/**
	 * When set, tick does nothing and paintScreen draws only the background and toastText.
	 */
	private static volatile boolean messagePending;

	private static int idleTicks;

	private static boolean soundPlaying = false;
	private static SoundPlayer soundPlayer;

	/**
	 * Index of the entry shown on stage 27, cycled by action 28.
	 */
	private static int menuIndex;
	private static int transitionFrames;
	/**
	 * transitionFrames counts 5 down to 0 for the slide-in; transitionDir is 1 for forward moves
	 * and -1 for back moves.
	 */
	private static int transitionDir;

	private static int framePhase = 708;
	private static SplashView splashView;
	private static XJoyPay payment;
	/**
	 * Set once splash step 8 has entered stage 0.
	 */
	private static boolean initialized;
	/**
	 * True while the payment screen is up; onPayFinished clears it.
	 */
	private static boolean adActive;
	/**
	 * Set to 20 by requestSoundPrompt; -1 means nothing is pending.
	 */
	private static int soundPromptRequest = -1;
	/**
	 * Loading progress from 0 to 8, drawn as the bar in splash step 4.
	 */
	private static int repaintCount;
	private static int defaultScroll = 0;
	/**
	 * Index of the item being drawn, or -1 outside the item loop, so screen.drawText can tell
	 * which item it is drawing.
	 */
	public static int currentItemIndex = -1;
	/**
	 * Set on entering play; while set, the sound prompt request in tick does not open stage 8.
	 */
	private static boolean autoStartBlocked;

	private GameEngine() {
	}

	/**
	 * Builds the game level, starts a thread running GameScreen2 and shows the splash view,
	 * passing -6 and -7 as its soft key codes and the canvas size.
	 */
	public static void start() {
		new SoundPlayer();
		screen = new GameLevel();
		screens[0] = screen;
		Thread thr = new Thread(new GameScreen2());
		splashView = new SplashView(GameMidlet.instance,
				GameScreen2.getCanvas(), thr, -6, -7,
				GameScreen2.getWidth(), GameScreen2.getHeight());
		Display.getDisplay(GameMidlet.instance).setCurrent(
				splashView.getScreen());
	}

	/**
	 * Ends the game loop, once per setting of the running flag: sound stops and, from splashStep 10
	 * on, a message shows while resources reload.
	 */
	public static void exitGame() {
		if (GameScreen2.running) {
			stopSound();
			if (splashStep >= 10) {
				showMessage(151);
				Data.reloadResources();
			}
			GameScreen2.running = false;
		}
	}

	/**
	 * Draws one frame for the current mode; a pending message takes over the whole screen and
	 * returns early.
	 */
	protected static final void paintScreen(Graphics g) {
		if (messagePending) {
			GameScreen2.saveClip(g);
			g.setClip(0, 0, GameScreen2.getWidth(), GameScreen2.getHeight());
			// Before the splash is over the level background is not ready, so a flat colour fills
			// the screen.
			if (mode != 0 && isPastSplash()) {
				screen.paintBackground(g, -1, 0);
			} else {
				g.setColor(0xFF3B3830);
				g.fillRect(0, 0, GameScreen2.screenWidth,
						GameScreen2.screenHeight);
			}
			// idleTicks counts frames painted while the message is up; showMessage resets it.
			idleTicks++;
			if (toastText != null) {
				drawText(g, 11, toastText, 5, GameScreen2.screenHeight
						- GameScreen2.getFontHeight(11) - 5, 20);
			}
			GameScreen2.restoreClip(g);
			return;
		}
		switch (mode) {
		case 0: {
			// Logo steps and step 6 draw one centred image.
			if ((splashStep <= 3) || (splashStep == 6)) {
				int mid;
				// Splash steps without an image (getSplashImage gives -1) are skipped at once.
				if ((mid = getSplashImage(activeStep)) == -1 && (splashStep <= 3) && (activeStep != -1)) {
					activeStep = -1;
					advanceSplash();
					break;
				}

				if (!Data.isImageLoaded(mid)) {
					Data.loadImage(mid);
				}
				// While the image has not loaded the frame is left undrawn, except for step 0.
				if ((activeStep != 0) && (!Data.isImageLoaded(mid))) {
					break;
				}
				// Logo steps use a white background (-1), step 6 the dark one.
				g.setColor(splashStep <= 3 ? -1 : 0xFF3B3830);
				g.fillRect(0, 0, GameScreen2.screenWidth,
						GameScreen2.screenHeight);
				GameScreen2.drawIcon(g, mid,
						GameScreen2.screenWidth >> 1,
						GameScreen2.screenHeight >> 1, 3);
				if (splashStep == 6) {
					int textY = GameScreen2.getHeight()
							- GameScreen2.getFontHeight(7) - 5;
					String text = Data.getString(225);
					int textX = GameScreen2.getWidth() >> 1;

					// outlined text: dark copies around the white one
					g.setFont(GameScreen2.getFont(7));
					g.setColor(0xFF0A0A0A);
					g.drawString(text, textX + 1, textY, 17);
					g.drawString(text, textX - 1, textY, 17);
					g.drawString(text, textX, textY + 1, 17);
					g.drawString(text, textX, textY - 1, 17);
					g.setColor(-1);
					g.drawString(text, textX, textY, 17);
				}
			}

			// Loading bar sized in 1/1024 fractions of the screen: at width 240 the frame is
			// 240*819>>10 = 191, made even to 190, and the inner bar 187, made even to 186,
			// starting at x 23.
			if (splashStep == 4) {
				g.setColor(0xFF3B3830);
				g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

				int width = GameScreen2.screenWidth * 819 >> 10;
				int height = GameScreen2.screenHeight * 41 >> 10;
				int x = GameScreen2.screenWidth * 102 >> 10;
				int y = GameScreen2.screenHeight * 921 >> 10;
				int innerWidth = GameScreen2.screenWidth * 798 >> 10;
				int innerHeight = GameScreen2.screenHeight * 20 >> 10;

				// Even sizes make the halved margins that centre the inner bar exact.
				if ((width & 1) != 0) {
					width--;
				}
				if ((height & 1) != 0) {
					height--;
				}
				if ((innerWidth & 1) != 0) {
					innerWidth--;
				}
				if ((innerHeight & 1) != 0) {
					innerHeight--;
				}
				if (width - innerWidth < 2) {
					innerWidth = width - 2;
				}
				if (height - innerHeight < 2) {
					innerHeight = height - 2;
				}
				if (height < 4) {
					height = 4;
					innerHeight = 2;
				}
				int innerX = x + (width - innerWidth >> 1);
				int innerY = y + (height - innerHeight >> 1);

				// loading progress in 8 steps, fixed point 10 bits
				int barWidth;
				// Each of the 8 steps adds an eighth: with inner width 186, (186<<10)/8 = 23808,
				// so 4 steps give 93 px and 8 give 186. At 0 steps nothing is drawn.
				if ((barWidth = ((innerWidth << 10) / 8) * repaintCount >> 10) > 0) {
					g.setColor(0xFFC0C0C0);
					g.fillRect(x, y, width, height);
					g.setColor(0xFFF2D004);
					g.fillRect(innerX, innerY, barWidth, innerHeight);
				}
			}

			frameCount++;
			return;
		}
		// Menu frame: background, overlays, title, the scrolled item list and the scroll arrows.
		case 1: {
			int h = currentStage;
			GameScreen2.saveClip(g);

			if (!isPastSplash()) {
				g.setColor(0xFF3B3830);
				g.fillRect(0, 0, GameScreen2.screenWidth,
						GameScreen2.screenHeight);
			}

			byte stageType = stageData[h][2];

			byte items[][];
			if ((items = getItems(h)) != null) {
				int totalItems = items.length;
				visibleCount = 0;

				int maxWidth = rightEdge;
				int centerX = GameScreen2.getWidth() >> 1;

				// Popup image sits at the top right, 4 px from the edge and just above where the
				// body starts.
				if (popupId >= 0) {
					GameScreen2.drawIcon(g, popupId, GameScreen2.screenWidth - Data.getImageWidth(popupId) - 4,
							getBodyTop() - Data.getImageHeight(popupId) - 4, 20);
				}
				if (isPastSplash()) {
					screen.paintBackground(g, h, 0);
				}

				GameScreen2.saveClip(g);

				// Slide offset shrinks with the remaining frames: at width 240 and direction 1, 5
				// frames shift 240 px and 1 frame 48 px.
				if (transitionFrames > 0) {
					g.translate((GameScreen2.screenWidth * transitionFrames * transitionDir << 10) / 5 >> 10, 0);
				}

				// Overlay flags: bit 2 suppresses the title, bit 1 suppresses the list.
				int drawFlags = 0;
				if (isPastSplash()) {
					for (int si = 0; si < screens.length; si++) {
						drawFlags |= screens[si].paintOverlay(g, h, selectedIndex, 0);
					}
				}

				if ((drawFlags & 2) == 0) {
					int slotId = getStageTextId(h);
					headerHeight = 3 + GameScreen2.getFontHeight(1) + 3 + Math.abs(0);
					int x1 = 2;
					if (slotId != -1) {
						// A title wider than the screen scrolls with the title marquee instead of
						// starting at x 2.
						if (marquees[0][0] != 0) {
							x1 = GameScreen2.screenWidth - stepAnimator(marquees[0]);
						}
						drawText(g, 1, Data.getString(slotId), x1, 3, 20);
					}
				}
				int activeCount;
				if (totalItems > 0 && (drawFlags & 1) == 0 && (activeCount = countActiveItems(h)) > 0) {
					layoutList(currentStage, true, false);
					// Adding 512 before the shift rounds the fixed-point scroll to the nearest
					// pixel.
					int itemY = (scrollPos + 512 >> 10) + listTop;
					GameScreen2.saveClip(g);
					// Items draw only inside the list band, starting 4 px in.
					if (GameScreen2.intersectClip(g, 4, listTop, maxWidth, listHeight + 1)) {
						int left = 0;
						int x5 = left + (GameScreen2.getWidth() - left >> 1);
						int y4 = itemY;
						// Lists use font 2 and text pages font 6; borderSize centres the text in
						// its row.
						int borderType = stageType != 2 ? 2 : 6;
						int lineH = GameScreen2.getFontHeight(borderType);
						int[] animator = marquees[1];
						int itemHeight = getItemHeight(borderType, stageType);
						int borderSize = itemHeight - lineH >> 1;
						int clipY = g.getClipY();
						int clipBottom = clipY + g.getClipHeight();
						// The highlight row is found by counting items before the selection that
						// are visible, since hidden items take no row.
						if (screen.showsHighlight(currentStage) && stageType != 2) {
							byte useSelect[] = items[selectedIndex];
							if (Data.readShort(useSelect, 0) != -1
									&& isItemVisible(stageType, useSelect)) {
								int stage = currentStage;
								byte[][] localItems = stageItems[stage];
								int startSlot = GameScreen2.clamp(selectedIndex, 0, localItems.length);
								int attrIndex = 0;
								byte localType = stageData[stage][2];
								for (int ii = 0; ii < startSlot; ii++) {
									if (isItemVisible(localType, localItems[ii])) {
										attrIndex++;
									}
								}
								int yy2 = itemY + itemHeight * attrIndex;
								int x3 = left + 5;
								GameScreen2.saveClip(g);
								g.setClip(x3, g.getClipY(),
										GameScreen2.screenWidth - x3,
										g.getClipHeight());
								g.setColor(0x312121);
								g.fillRect(x3, yy2,
										GameScreen2.screenWidth - x3 * 2,
										lineH + 2 + 1);
								g.setColor(0xFF7F0000);
								g.fillRect(x3, yy2 + 2,
										GameScreen2.screenWidth - x3 * 2,
										lineH + 1 + 2 - 4);
								GameScreen2.restoreClip(g);

								// Items move down 1 px when the highlight is drawn.
								y4++;
							}
						}

						// Hidden items take no row; disabled items that still show use font 5.
						for (int ii = 0; ii < totalItems; ii++) {
							byte alt[] = items[ii];
							currentItemIndex = ii;
							boolean isEnabled = alt[4] != 0;
							if (isItemVisible(stageType, alt)) {
								int localItemBorderType = isEnabled ? borderType : 5;
								// Rows above the clip are not drawn but still advance y4.
								if (y4 > clipY - lineH) {
									int y7 = y4 + borderSize;
									int itemId = Data.readShort(alt, 0);
									// On stage 0 the item with text id 265 uses font 3.
									if (currentStage == 0 && itemId == 265) {
										localItemBorderType = 3;
										System.out.println("change font!!");
									}
									if (itemId != -1) {
										if (stageType != 2) {
											// The selected item scrolls with the item marquee when
											// it needs it; the others are centred on their item
											// text.
											if (ii == selectedIndex && animator[0] != 0) {
												int x1 = GameScreen2.screenWidth - stepAnimator(animator);
												drawText(g, localItemBorderType, Data.getString(itemId), x1, y7, 20);
											} else {
												int x1 = x5 - (GameScreen2.getStringWidth(Data.getItemText(ii), localItemBorderType) >> 1);
												drawText(g, localItemBorderType, Data.getItemText(ii), x1, y7, 20);
											}
										} else {
											String name = Data.getLine(itemId);
											GameScreen2.drawLabel(g, 6, name, x5, y7, 17);
										}
									}
								}
								y4 += itemHeight;
							}
							// Drawing stops once the next row would start past the clip bottom.
							if (y4 >= clipBottom) {
								break;
							}
						}
						currentItemIndex = -1;
					}

					GameScreen2.restoreClip(g);

					// Arrow sprite 11 goes 4 px above and below the list: frames 2 and 3 when at
					// least two items are active in a highlighted list, frames 0 and 1 when there
					// is more to scroll.
					int y6 = listTop - 4 - GameScreen2.getSpriteHeight(11);
					int y = listTop + listHeight + 4;
					byte arrowType = stageData[h][2];
					int y1;
					if ((y1 = countActiveItems(h)) >= 2
							&& arrowType != 2
							&& arrowType != 3
							&& arrowType != 5
							&& countEnabledUpTo(h, y1) > 0
							&& screen.showsHighlight(h)) {
						GameScreen2.drawSpriteFrame(g, 11, centerX, y6, 2);
						GameScreen2.drawSpriteFrame(g, 11, centerX, y, 3);
					}

					if (canScrollUp) {
						GameScreen2.drawSpriteFrame(g, 11, centerX, y6, 0);
					}

					if (canScrollDown) {
						GameScreen2.drawSpriteFrame(g, 11, centerX, y, 1);
					}
				}

				// Undoes the slide translation before the saved clips are popped.
				g.translate(-g.getTranslateX(), -g.getTranslateY());
				GameScreen2.restoreClip(g);
				GameScreen2.restoreClip(g);
			}

			return;
		}
		case 2:
			screen.paintGame(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing once the payment library reports a paid state; otherwise pauses input, marks
	 * adActive and opens the payment screen with a BreakGameHandler for the result.
	 */
	public static void startPayment() {
		if ((payment = new XJoyPay(1)).getPayStat()) {
			return;
		}
		if (!payment.getPayStat()) {
			GameScreen2.resetInput();
			GameScreen2.setPaused(true);
			adActive = true;
			payment.Pay(Display.getDisplay(GameMidlet.instance),
					GameScreen2.getCanvas(), -6, -7, Data.getString(266),
					new BreakGameHandler(),
					"http://game-portal.example/gameindex.jsp?rinfo=705",
					false, GameScreen2.getWidth(),
					GameScreen2.getHeight(), -1, -2);
		}
	}

	/**
	 * Clearing input keeps a key press from one step from acting on the next.
	 */
	private static final void advanceSplash() {
		GameScreen2.resetInput();
		splashStep++;
	}

	/**
	 * Advances one frame: splash steps in mode 0, otherwise soft keys, play updates, timers and
	 * menu navigation.
	 */
	protected static final void tick() {
		if (messagePending) {
			return;
		}
		// A request from requestSoundPrompt is handled in the first tick with the running flag set.
		// With sound on, after initialisation and without a blocked auto-start, it opens stage 8 as
		// a sub-stage.
		if (GameScreen2.running && soundPromptRequest >= 0) {
			soundPromptRequest = -1;
			if ((!autoStartBlocked) && (saveData != null)
					&& (saveData[0] == 1) && (initialized)) {
				enterStage(8, true);
			}
		}

		// Splash driver; any exception is printed and the tick ends, so the next tick tries the
		// same step again.
		if (mode == 0) {
			System.out.println("splashMode = " + splashStep);
			try {
				// Steps 0-3 each start a 1500 ms timer once and move on when it runs out; steps
				// without an image are skipped by paintScreen.
				if (splashStep <= 3) {
					if (activeStep == -1) {
						startSplashStep(splashStep, 1500);
					}
					checkSplashDelay(false, true);
					return;
				}
				// Everything loads in this single tick; each advanceRepaint moves the progress bar
				// by one eighth.
				if (splashStep == 4) {
					String[] recordNames = new String[2];
					recordNames[0] = "ccm_opt";
					recordNames[1] = "ccm_his";
					Data.setRecordNames(recordNames);
					// A stored settings record of any length other than 51 is deleted and rebuilt
					// with defaults.
					if ((saveData = Data.loadInts(0)) != null && Data.getStoreState() != 1) {
						if (saveData.length != 51) {
							Data.deleteRecord(0);
							saveData = null;
							initSaveData(true);
							Data.initRecord(0);
						}
					} else {
						initSaveData(true);
					}
					loadHighScores();
					Data.loadText(0);
					advanceRepaint(true, false);
					Data.clearStrings();
					advanceRepaint(true, false);
					advanceRepaint(true, false);
					GameScreen2.loadResources();
					advanceRepaint(true, false);
					layoutScreen();
					// Default back links: stage 0 goes back to 23 and stage 6 to 5; other stages
					// start at 0 until enterStage records one.
					stageLinks = new byte[stageData.length];
					stageLinks[0] = 23;
					stageLinks[6] = 5;
					stageSelection = new byte[stageData.length];
					itemOffsets = new int[24];
					Data.setParams(0, appInfo);
					Data.setParam(13, Data.getString(224));
					System.out.println("init finish!");
					advanceRepaint(true, false);
					for (int i = 0; i < screens.length; i++) {
						screens[i].init();
					}
					System.out.println("init game finish!");
					advanceRepaint(true, false);
					System.out.println("loading finish!");
					if (soundPlayer == null) {
						soundPlayer = new SoundPlayer();
						screen.setSoundPlayer(soundPlayer);
					}
					System.out.println("init sound finish!");
					advanceRepaint(true, true);
					advanceSplash();
					return;
				}
				if (splashStep == 5) {
					advanceSplash();
					return;
				}
				// The first tick here starts step 4's timer with image 22; later ticks wait for
				// key 1040.
				if (splashStep == 6) {
					if (activeStep >= 0) {
						// Step 6 has no timeout; only the key press ends it, and only once
						// activeStep is positive.
						checkSplashDelay(activeStep > 0 ? GameScreen2.isKeyPressed(1040) : false, false);
						return;
					}
					startSplashStep(4, 3000);
					return;
				}
				if (splashStep == 7) {
					advanceSplash();
					return;
				}
				// Saves the sound choice from the splash view, drops the view and opens stage 0 as
				// the first menu.
				if (splashStep == 8) {
					saveData[0] = splashView.isSoundSelected() ? 1 : 0;
					saveAll();
					splashView = null;
					paused = false;
					enterStage(0, false);
					initialized = true;
				}
				return;
			} catch (Exception except) {
				except.printStackTrace();
				return;
			}
		}
		if (soundPlayer != null) {
			soundPlayer.update();
		}
		int keypress;
		boolean handled;
		// Any key press ends this tick. Keys 131072 and 262144 fire the left or right soft
		// command, and 524288 fires the right command whose action is 3, 4 or 19 or whose id is 9,
		// or the left command when it is 9.
		if (mode != 0 && (keypress = GameScreen2.getPressedKey()) != 0) {
			int actionDispatch = -1;
			if (keypress == 131072 && canPrev) {
				actionDispatch = 3;
			}
			if (keypress == 262144 && canNext) {
				actionDispatch = 4;
			}
			if (keypress == 524288) {
				int command;
				byte val;
				if (canNext && (command = GameScreen2.getRightCommand()) >= 0
						&& ((val = GameScreen2.labelData[command][3]) == 3 || val == 4 || val == 19 || command == 9)) {
					actionDispatch = 4;
				}
				if (canPrev && GameScreen2.getLeftCommand() == 9) {
					actionDispatch = 3;
				}
			}
			int command = -1;
			if (actionDispatch == 3) {
				command = GameScreen2.getLeftCommand();
			} else if (actionDispatch == 4) {
				command = GameScreen2.getRightCommand();
			}
			// The command's action byte from labelData is dispatched with argument 255.
			if (command != -1) {
				byte id = GameScreen2.labelData[command][3];
				dispatchAction(id, 255);
			}
			handled = true;
		} else {
			handled = false;
		}
		if (handled) {
			return;
		}
		if (mode == 2 && returnTimer < 0) {
			screen.update();
		}
		// A positive timer reaches 0 and returns to stage 0; a negative one keeps falling and
		// never triggers.
		if (--returnTimer == 0) {
			enterStage(0, false);
		}
		if (transitionFrames > 0) {
			transitionFrames--;
		}
		// Screens get the input first; the first one that consumes it stops the loop.
		if (mode == 1) {
			boolean consumed = false;
			for (int i = 0; i < screens.length && !(consumed = screens[i].handleInput()); i++) {
			}
			if (!consumed) {
				int h = currentStage;
				if (stageData[h][2] != 3) {
					if (GameScreen2.consumeNavUp()) {
						moveSelection(currentStage, selectedIndex - 1, -1, false);
					}
					if (GameScreen2.consumeNavDown()) {
						moveSelection(currentStage, selectedIndex + 1, 1, false);
					}
					// Fire activates the item only when a soft command other than 1 exists, taking
					// the right one when the left is missing or 1.
					if (GameScreen2.consumeFire()) {
						int command;
						if ((command = GameScreen2.getLeftCommand()) < 0 || command == 1) {
							command = GameScreen2.getRightCommand();
						}
						if (command >= 0 && command != 1) {
							activateItem();
						}
					}
					// Stage 27 also cycles its entries with left and right.
					if (currentStage == 27) {
						if (GameScreen2.consumeNavLeft()) {
							dispatchAction(28, -1);
						}
						if (GameScreen2.consumeNavRight()) {
							dispatchAction(28, 1);
						}
					}
				}
			}
		}
	}

	/**
	 * Starts the 1500 ms timer for the given splash step and unloads the previous step's image, so
	 * at most one splash image stays loaded. Calling it again for the same step does nothing.
	 */
	private static final void startSplashStep(int step, int i) {
		if (activeStep == step) {
			return;
		}
		timestamp = GameScreen2.getTime();
		delayMs = 1500;
		activeStep = step;

		int mid;
		// The previous step's image is unloaded only if it is loaded.
		if ((mid = getSplashImage(step - 1)) >= 0 && Data.isImageLoaded(mid)) {
			Data.unloadImage(mid);
		}
		// A step with no image is not repainted.
		if (getSplashImage(activeStep) < 0) {
			return;
		}
		GameScreen2.repaint();
	}

	/**
	 * A trigger ends the step at once; otherwise, with timeout set, it ends once more than delayMs
	 * has elapsed since startSplashStep, for example after 1501 ms of a 1500 ms delay.
	 */
	private static final void checkSplashDelay(boolean trigger, boolean timeout) {
		if (trigger) {
			endSplashStep();
			return;
		}
		if (timeout && (elapsed = (int) (GameScreen2.getTime() - timestamp)) > delayMs) {
			endSplashStep();
		}
	}

	/**
	 * Moves to the next splash step, unloads this step's image and clears activeStep so the next
	 * step can start its own timer.
	 */
	private static void endSplashStep() {
		if (activeStep >= 0) {
			advanceSplash();
			int mid;
			if ((mid = getSplashImage(activeStep)) >= 0) {
				Data.unloadImage(mid);
			}
			activeStep = -1;
		}
	}

	/**
	 * Reset restores the sound flag to 0, both volumes to 50 and index 3 to 1; indexes 6-50 are
	 * always cleared and 4-5 are kept. The screen then drops its own progress.
	 */
	private final static void initSaveData(boolean reset) {
		if (saveData == null) {
			saveData = new int[51];
		}
		if (reset) {
			saveData[0] = 0;
			saveData[1] = 50;
			saveData[2] = 50;
			saveData[3] = 1;
		}
		for (int i = 6; i < 51; i++) {
			saveData[i] = 0;
		}
		screen.resetProgress();
	}

	public final static int getSaveValue(int i) {
		return saveData[i];
	}

	public static final void setSaveValue(int i, int n) {
		saveData[i] = n;
	}

	/**
	 * Replaces the table with zeros before reading, so a missing or short record leaves the unread
	 * slots at 0; the stream is closed in every case.
	 */
	private final static void loadHighScores() {
		highScores = new int[19][1];

		byte data[];
		if ((data = Data.loadRecord(1, false)) != null && Data.getStoreState() != 1) {
			DataInputStream in = Data.openStream(data);
			try {
				for (int i = 0; i < 19; i++) {
					for (int j = 0; j < 1; j++) {
						highScores[i][j] = in.readInt();
					}
				}
			} catch (Exception e) {
				return;
			} finally {
				Data.closeQuietly(in);
			}
		}
	}

	/**
	 * Pauses at most once until paused is cleared; a menu stage of type 4 only sets the flag.
	 */
	protected final static void pauseGame() {
		GameScreen2.resetInput();
		if (!paused) {
			paused = true;
			if (mode != 2) {
				int h = currentStage;
				if (stageData[h][2] == 4) {
					return;
				}
			}
			handlePause();
		}
	}

	/**
	 * Only acts during play: with the return timer running it cancels it and goes to stage 0,
	 * otherwise it opens stage 7.
	 */
	private static void handlePause() {
		System.out.println("userpause on :" + mode);
		if (mode == 2) {
			if (returnTimer > 0) {
				returnTimer = -1;
				enterStage(0, false);
				return;
			}
			enterStage(7, false);
		}
	}

	public final static void requestSoundPrompt() {
		// Requests before initialisation are dropped.
		if (!initialized) {
			return;
		}
		soundPromptRequest = 20;
	}

	public final static int getStageTextId(int i) {
		return Data.readShort(stageData[i], 0);
	}

	/**
	 * Runs the selected item's action byte with its argument read unsigned; text pages use item 0
	 * of stageItems, whose bytes every wrapped line copies. A negative selection acts as back, and
	 * a stage with no active items does nothing.
	 */
	private final static void activateItem() {
		if (selectedIndex >= 0) {
			if (countActiveItems(currentStage) > 0) {
				int bstr = stageData[currentStage][2];
				int itemid = bstr == 2 ? 0 : selectedIndex;
				byte data[] = stageItems[currentStage][itemid];
				dispatchAction(data[2] & 0xff, data[3] & 0xff);
				return;
			}
		} else {
			dispatchAction(3, 255);
		}
	}

	public static final void dispatchKey(int key) {
		dispatchAction(key, 255);
	}

	/**
	 * Central action switch; any action but 0 makes the next slide move forward, and back moves
	 * set transitionDir to -1.
	 */
	public static final void dispatchAction(int action, int arg) {
		if (action != 0) {
			transitionDir = 1;
		}
		switch (action) {
		case 0:
			return;
		case 1:
			activateItem();
			return;
		case 2:
			dispatchAction(3, 255);
			return;
		// Back from stage 8 with sound on during an active game restarts music; before
		// initialisation it returns to splash step 6 instead of following a link.
		case 3: {
			if (currentStage == 8 && saveData != null && saveData[0] == 1 && screen.isGameActive()) {
				if (!initialized) {
					setMode(0, 0);
					splashStep = 6;
				}
				paused = false;
				playMusicTrack(true);
				if (!initialized) {
					return;
				}
			}
			// Follows the back link; -3 returns to mode 0 and -2 goes on to action 4, which
			// resumes play.
			if (stageLinks[currentStage] != -2) {
				if (stageLinks[currentStage] == -3) {
					setMode(0, -1);
					return;
				}
				transitionDir = -1;
				enterStage(stageLinks[currentStage], false);
				return;
			}
			transitionDir = -1;
			dispatchAction(4, 255);
			return;
		}
		case 4:
			setMode(2, -1);
			return;
		case 5:
			handlePause();
			return;
		// 6 opens a stage and records a back link, 7 opens it without one, 8 does the same sliding
		// backwards.
		case 6:
			enterStage(arg, true);
			return;
		case 7:
			enterStage(arg, false);
			return;
		case 8:
			transitionDir = -1;
			enterStage(arg, false);
			return;
		// 9 starts a new game and 15 continues the current one, both switching to play.
		case 9:
			GameScreen2.setSoftKeys(-1, -1);
			screen.startGame(true);
			setMode(2, -1);
			return;
		case 15:
			screen.continueGame(true);
			setMode(2, -1);
			return;
		// Returns to stage 0 and allows the sound prompt to open stage 8 again.
		case 18:
			transitionDir = -1;
			dispatchAction(8, 0);
			autoStartBlocked = false;
			return;
		case 19:
			exitGame();
			return;
		// Clears scores and progress while a message shows, keeping the settings, then does
		// clearMessage's work by hand and goes back.
		case 21: {
			showMessage(152);
			Data.clearScores();
			initSaveData(false);
			loadHighScores();
			screen.reload();
			messagePending = false;
			toastText = null;
			GameScreen2.resetInput();
			GameScreen2.softKeysLocked = mode == 2;
			if (mode == 2) {
				setOverlay(true);
			} else {
				refreshSelection();
			}
			dispatchAction(3, 255);
			return;
		}
		// Flips a save value between 0 and 1 (any non-zero becomes 0) and rebuilds the stage so
		// its labels follow.
		case 23: {
			int value = saveData[arg];
			saveData[arg] = value == 0 ? 1 : 0;
			refreshSelection();
			return;
		}
		// Stage 27's right soft key and last item action depend on where it is opened from: 5 and
		// 4 during play, 1 and 3 in the menus.
		case 27: {
			int h = 27;
			stageData[h][4] = (byte) (mode == 2 ? 5 : 1);
			int i = stageItems[h].length - 1;
			if (getItemId(h, i) == 25) {
				stageItems[h][i][2] = (byte) (mode == 2 ? 4 : 3);
			}
			enterStage(h, true);
			return;
		}
		// Steps menuIndex by arg with wrap-around, skipping blank entries: with 3 entries, index 2
		// and arg 1 lead to 0. The entry becomes string 236, and param 19 gets the 1-based
		// position and the count.
		case 28: {
			String entry;
			do {
				if ((menuIndex += arg) < 0) {
					menuIndex = Data.getEntryCount() - 1;
				}
				if (menuIndex >= Data.getEntryCount()) {
					menuIndex = 0;
				}
			} while ((entry = Data.getEntry(menuIndex)) == null || entry.trim().length() <= 0);

			Data.setString(236, Data.getEntry(menuIndex));
			Data.setParamPair(19, String.valueOf(menuIndex + 1), String.valueOf(Data.getEntryCount()));

			refreshSelection();
			return;
		}
		case 50: {
			// Only stages 1 and 2 have a link; elsewhere this only calls exitGame.
			String url = null;
			if (currentStage == 1) {
				url = "http://game-portal.example/gameindex.jsp?rinfo=705";
			} else if (currentStage == 2) {
				url = "http://game-portal.example/union/game/dingd/9016/ComicClient.jar";
			}
			if (url != null) {
				// Sound stops and 500 ms pass before the link opens; if it cannot be opened, stage
				// 0 is entered.
				try {
					stopSound();
					try {
						Thread.sleep(500L);
					} catch (Throwable e) {
					}
					if (Links.openUrl(GameMidlet.instance, url)) {
						exitGame();
					} else {
						dispatchAction(8, 0);
					}
				} catch (Throwable ee) {
				}
			}
			exitGame();
			return;
		}
		default:
			// 22 flips the sound flag when arg is 0 and applies the volumes; outside stages whose
			// back link is 7, music starts or stops, otherwise effect 44 plays as feedback.
			if (action == 22) {
				int value = saveData[arg];
				if (arg == 0) {
					saveData[arg] = value == 0 ? 1 : 0;
				}
				syncSoundPosition();
				if (stageLinks[currentStage] != 7) {
					if (saveData[0] == 1) {
						playMusicTrack(true);
					} else {
						stopSound();
					}
					refreshSelection();
					return;
				}
				if (saveData[0] == 1) {
					playSound(44);
				}
				refreshSelection();
			} else {
				// 38 and 39 answer the splash sound question with on or off, move the splash on
				// and save.
				if (action == 38) {
					saveData[0] = 1;
					advanceSplash();
					setMode(0, -1);
					saveAll();
					return;
				}
				if (action == 39) {
					saveData[0] = 0;
					advanceSplash();
					setMode(0, -1);
					saveAll();
					return;
				}
				if (action == 24) {
					saveData[3] = saveData[3] == 0 ? 1 : 0;
					GameScreen2.playFeedback(550);
					refreshSelection();
					return;
				}
				// Unknown actions go to each screen in turn until one reports it handled.
				for (int i = 0; i < screens.length && !screens[i].handleAction(action, arg); i++) {
				}
			}
			return;
		}
	}

	/**
	 * Rebuilds the current menu stage so texts and item states refresh, then restores the old
	 * selection if it still exists and is enabled; text pages and type 5 always restore it.
	 */
	public static final void refreshSelection() {
		if (mode == 1) {
			int index = selectedIndex;
			enterStage(currentStage, false);
			boolean flag = true;
			int h = currentStage;
			byte curType;
			if ((curType = stageData[h][2]) != 2 && curType != 5) {
				flag = index < stageItems[currentStage].length && stageItems[currentStage][index][4] != 0;
			}
			if (flag) {
				moveSelection(currentStage, index, 0, false);
			}
		}
	}

	/**
	 * Only steps 3 and 4 have images (21 and 22); -1 makes a step show nothing.
	 */
	private final static int getSplashImage(int i) {
		switch (i) {
		case 0:
			return -1;
		case 1:
			return -1;
		case 2:
			return -1;
		case 3:
			return 21;
		case 4:
			return 22;
		default:
			return -1;
		}
	}

	/**
	 * Draws each line at the same x, moving down one font height per line.
	 */
	public final static void drawLines(Graphics g, Vector lines, int x, int y, int anchor, int font, int extra) {
		int lh = GameScreen2.getFontHeight(font);
		int count = lines.size();
		for (int i = 0; i < count; i++) {
			drawText(g, font, (String) lines.elementAt(i), x, y, anchor);
			y += lh;
		}
	}

	/**
	 * Moves the bar one step, never past 8; forceReset fills it at once.
	 */
	private static void advanceRepaint(boolean shouldRepaint, boolean forceReset) {
		if (++repaintCount > 8) {
			repaintCount = 8;
		}
		if (forceReset) {
			repaintCount = 8;
		}
		GameScreen2.repaint();
	}

	public final static void saveScroll() {
		scrollLimit = defaultScroll;
	}

	public final static void setScrollLimit(int t) {
		scrollLimit = t;
	}

	/**
	 * The list bottom is the lower of the content height and the screen minus image 39 and 3 px:
	 * at height 320, content 300 and image 30 that is 287, and with a 10 px arrow sprite
	 * scrollLimit becomes 287 - 13 = 274.
	 */
	private static void layoutScreen() {
		footerHeight = GameScreen2.getSpriteHeight(11) + 3;
		headerHeight = 3 + GameScreen2.getFontHeight(1) + 3 + Math.abs(0);
		int j = Math.min(contentBottom = GameScreen2.getContentHeight(),
				GameScreen2.screenHeight - Data.getImageHeight(39) - 2 - 1);
		contentBottom = j;
		bottomY = j;
		defaultScroll = scrollLimit = j - footerHeight;
		rightEdge = GameScreen2.screenWidth - 8;
	}

	/**
	 * Row height is the font height plus 4 px, with no padding on text pages.
	 */
	private static int getItemHeight(int font, int curType) {
		int lh = GameScreen2.getFontHeight(font);
		return lh + (curType == 2 ? 0 : 4);
	}

	public final static int getStageHeight(int style, int index) {
		return getItemHeight(6, stageData[index][2]);
	}

	/**
	 * Recomputes layout after a size change, rebuilds the open menu and tells each screen.
	 */
	public final static void relayout() {
		layoutScreen();
		if (mode == 1) {
			refreshSelection();
		}
		for (int i = 0; i < screens.length; i++) {
			if (screens[i] != null) {
				screens[i].onResize();
			}
		}
	}

	public final static boolean isPastSplash() {
		return splashStep > 4;
	}

	/**
	 * Adds a row at the end of stage 5 with action 36, the given value, the enabled flag and
	 * condition 0 so it stays visible; existing rows keep their positions.
	 */
	public final static void appendItem(int slot, int textId, int reserved, int value, int flags) {
		int stage = 5;
		int i = stageItems[stage].length;
		byte items[][] = stageItems[stage];
		byte grown[][] = new byte[items.length + 1][6];
		for (int j = 0; j < items.length; j++) {
			System.arraycopy(items[j], 0, grown[j < i ? j : j + 1], 0, 6);
		}

		byte item[] = grown[i];
		item[2] = (byte) 36;
		item[3] = (byte) value;
		item[5] = (byte) 0;
		item[4] = 1;
		writeShort(item, textId);
		stageItems[stage] = grown;
	}

	/**
	 * Returns the first item whose text id equals value, or -1.
	 */
	public final static int findItemByValue(int stage, int value) {
		int res = -1;
		int count = stageItems[stage].length;
		for (int curIndex = 0; curIndex < count; curIndex++) {
			if (getItemId(stage, curIndex) == value) {
				res = curIndex;
				break;
			}
		}
		return res;
	}

	/**
	 * Compares the signed byte 3, so stored values above 127 read back negative.
	 */
	public final static int findItemByAttr(int stage, int flag) {
		int res = -1;
		int count = stageItems[stage].length;
		for (int curIndex = 0; curIndex < count; curIndex++) {
			if (getItemAttr(stage, curIndex) == flag) {
				res = curIndex;
				break;
			}
		}
		return res;
	}

	/**
	 * Always plays track 43 as forced music and marks music as playing, even without a player.
	 */
	private static void playMusicTrack(boolean curMid) {
		playTrack(43, true, true);
		soundPlaying = true;
	}

	public final static void playSound(int id) {
		if (saveData[0] != 0) {
			playTrack(id, false, false);
		}
	}

	/**
	 * Volumes are applied before each play; a negative id only applies them.
	 */
	private static final void playTrack(int i, boolean force, boolean music) {
		if (soundPlayer != null) {
			syncSoundPosition();
			if (i >= 0) {
				soundPlayer.play(i, force, music);
			}
		}
	}

	/**
	 * Errors from the player are ignored, and the playing flag is cleared either way.
	 */
	public final static void stopSound() {
		try {
			if (soundPlayer != null) {
				soundPlayer.stop();
			}
		} catch (Exception e) {
		}
		soundPlaying = false;
	}

	/**
	 * The sound flag multiplies both volumes, so flag 1 with volume 50 plays at 50 and flag 0
	 * mutes.
	 */
	private static final void syncSoundPosition() {
		if (soundPlayer != null) {
			int enabled = saveData[0];
			int musicVolume = saveData[1];
			int soundVolume = saveData[2];
			soundPlayer.setVolume(musicVolume * enabled, soundVolume * enabled);
		}
	}

	/**
	 * Remembers the score only when findScoreSlot accepts it; commitHighScore stores it later.
	 */
	public final static boolean queueHighScore(int slot, int score, byte[] data, int flag) {
		boolean exists;
		if (exists = findScoreSlot(slot, score, 1) > -1) {
			pendingSlot = slot;
			pendingValue = score;
			pendingFlag = 1;
		}
		return exists;
	}

	/**
	 * Each slot keeps one score: the result is 0 when the slot is empty or its score times l1 is
	 * below the new one, else -1. For l1 1, stored 120 and new 150 give 0.
	 */
	private static int findScoreSlot(int index, int level, int l1) {
		int l2 = -1;
		int i = level * l1;
		for (int j = 0; j < 1; j++) {
			int k;
			if ((k = highScores[index][0] * l1) == 0 || k < i) {
				l2 = 0;
				break;
			}
		}
		return l2;
	}

	/**
	 * Re-checks the pending score, stores it, writes all 19 scores to record 1 and returns the
	 * position or -1. If writing fails the new score stays in memory only.
	 */
	public final static int commitHighScore() {
		int slot = pendingSlot;
		int score = pendingValue;
		int i1 = findScoreSlot(slot, score, pendingFlag);
		int scores[] = highScores[slot];

		if (i1 >= 0) {
			for (int j1 = -1; j1 >= i1; j1--) {
				scores[j1 + 1] = scores[j1];
			}
			scores[i1] = score;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(out);
			try {
				for (int i = 0; i < 19; i++) {
					for (int j = 0; j < 1; j++) {
						dataOut.writeInt(highScores[i][j]);
					}
				}
				dataOut.close();
				Data.saveRecord(1, out.toByteArray());
				Data.commitRecord(1);
			} catch (Exception ex) {
				return i1;
			} finally {
				Data.closeQuietly(dataOut);
			}
		}
		return i1;
	}

	private static int countActiveItems(int i) {
		return countEnabledUpTo(i, stageItems[i].length);
	}

	/**
	 * Counts enabled items among the first limit items, with limit clamped to the item count.
	 */
	private static int countEnabledUpTo(int i, int limit) {
		byte items[][] = stageItems[i];
		int keys = GameScreen2.clamp(limit, 0, items.length);
		int enabled = 0;
		for (int key = 0; key < keys; key++) {
			if (items[key][4] != 0) {
				enabled++;
			}
		}
		return enabled;
	}

	/**
	 * Puts the selected row at the top, counting only enabled rows for type 1, then clamps to
	 * [-maxScroll, 0]: row height 20, selection 5 and maxScroll 60 give -100, clamped to -60.
	 */
	private final static void clampScroll(int h, int style) {
		if (style == 1) {
			scrollOffset = -countEnabledUpTo(currentStage, selectedIndex) * h;
		} else {
			scrollOffset = -selectedIndex * h;
		}
		if (scrollOffset < -maxScroll) {
			scrollOffset = -maxScroll;
		}
		if (scrollOffset > 0) {
			scrollOffset = 0;
		}
	}

	/**
	 * Computes list position, height and scroll for a stage; animated eases scrollPos toward the
	 * target, and resetSelect first scrolls the selection to the top.
	 */
	private final static void layoutList(int i, boolean animated, boolean resetSelect) {
		byte stageType = stageData[i][2];

		canScrollUp = false;
		canScrollDown = false;

		byte items[][];
		if ((items = getItems(i)) == null) {
			return;
		}

		int totalItems = items.length;

		// Space between the body top plus footer and scrollLimit, less 8 px.
		int availH = scrollLimit - (getBodyTop() + footerHeight) - 8;

		int totalH;
		byte measured[][];
		if ((measured = getItems(i)) != null && measured.length > 0) {
			byte measuredType;
			// Types 1 and 4 count only enabled rows, others every row; all rows take the first
			// row's height. A stage with no rows counts as one line of font 2.
			if (isListType(measuredType = stageData[i][2])) {
				int count = measured.length;
				int itemH = measureItem(measured[0], measuredType);
				int total = 0;
				for (int index = 0; index < count; index++) {
					if (measured[index][4] != 0) {
						total += itemH;
					}
				}
				totalH = total;
			} else {
				totalH = measureItem(measured[0], measuredType) * measured.length;
			}
		} else {
			totalH = GameScreen2.getFontHeight(2);
		}

		listTop = getBodyTop() + footerHeight + 4;

		listHeight = scrollLimit - 4 - listTop;

		int itemH = measureItem(items[0], stageType);

		// When everything fits, the list is centred in the free space and does not scroll.
		if (availH >= totalH) {
			scrollOffset = 0;
			listTop = getBodyTop() + footerHeight + ((availH - totalH) / 2);
			listHeight = totalH;
			scrollPos = scrollOffset << 10;
			maxScroll = totalH - listHeight;
			return;
		}

		int lh = listHeight;

		int itemsShown;
		// Shows whole rows only, at least one, and centres the leftover pixels.
		if ((itemsShown = listHeight / itemH) < 1) {
			itemsShown = 1;
		}

		listHeight = itemsShown * itemH;

		listTop += (lh - listHeight) / 2;

		maxScroll = totalH - listHeight;

		if (stageType != 2 && stageType != 5) {
			if (resetSelect) {
				clampScroll(itemH, stageType);
			}
			int effLnSt = selectedIndex;
			if (stageType == 1) {
				effLnSt = countEnabledUpTo(currentStage, selectedIndex);
			}
			// need is the positive pixel offset and left the first visible row.
			int need = -scrollOffset;
			int left = need / itemH;
			int right = left + itemsShown;

			// keep the selection one row away from the visible edges
			if (itemsShown > 2) {
				if (effLnSt <= left) {
					need -= itemH;
				}
				if (effLnSt >= right - 1) {
					need += itemH;
				}
			} else {
				if (effLnSt < left) {
					need -= itemH;
				}
				if (effLnSt > right - 1) {
					need += itemH;
				}
			}

			if (need > maxScroll) {
				need = maxScroll;
			}
			if (need < 0) {
				need = 0;
			}
			scrollOffset = -need;
		} else {
			// On text pages the selection is the top line, limited so the last page is full.
			if (selectedIndex > totalItems - itemsShown) {
				selectedIndex = totalItems - itemsShown;
			}
			clampScroll(itemH, stageType);
		}

		// Each call closes a quarter of the gap and snaps when within 3 fixed-point units: a -40
		// px target from 0 moves to -10 px first.
		if (animated) {
			int diff;
			if ((diff = (scrollOffset << 10) - scrollPos) >= -3 && diff <= 3) {
				scrollPos += diff;
			} else {
				scrollPos += diff / 4;
			}
		} else {
			scrollPos = scrollOffset << 10;
		}
		canScrollUp = scrollOffset < 0;
		canScrollDown = scrollOffset > -maxScroll;
	}

	private final static boolean isListType(int i) {
		if (i != 1 && i != 4) {
			return false;
		}
		return true;
	}

	/**
	 * Disabled items are hidden only in types 1 and 4; other types still show them.
	 */
	private final static boolean isItemVisible(int i, byte[] ai) {
		boolean flag = ai[4] != 0;
		if (isListType(i) && !flag) {
			return false;
		}
		return true;
	}

	// returns the current marquee offset and advances it, bouncing between the bounds
	private final static int stepAnimator(int[] ai) {
		int value = ai[1];
		int i = value >> 10;
		// The first move waits until the counter in ai[4] goes negative; after that every call
		// moves 1.5 px (1536/1024) in direction ai[5].
		if (--ai[4] < 0) {
			int j = ai[2];
			int k = ai[3];
			int i1 = value + 1536 * ai[5];
			ai[1] = i1;
			if (i1 >= j || i1 < k) {
				ai[5] = -ai[5];
			}
		}
		return i;
	}

	public final static void setLineWidth(int l) {
		lineWidth = l;
	}

	/**
	 * The screen draws the text if it can; otherwise a plain label is drawn.
	 */
	private static void drawText(Graphics g, int font, String text, int x, int y, int anchor) {
		if (!screen.drawText(g, font, text, x, y, anchor)) {
			GameScreen2.drawLabel(g, font, text, x, y, anchor);
		}
	}

	/**
	 * Stores value high byte first: 300 becomes 0x01, 0x2C.
	 */
	private static final void writeShort(byte[] data, int value) {
		data[0] = (byte) (value >> 8 & 0xff);
		data[1] = (byte) value;
	}

	public final static int getItemType(int i, int j) {
		return stageItems[i][j][2];
	}

	public final static int getItemCount(int i) {
		return stageItems[i].length;
	}

	public final static int getItemAttr(int i, int j) {
		return stageItems[i][j][3];
	}

	private static int getItemId(int stageIndex, int itemIndex) {
		return Data.readShort(stageItems[stageIndex][itemIndex], 0);
	}

	/**
	 * Writes the argument byte of the given item of stage 4.
	 */
	public final static void setItemAttr(int curIndex, int selectedIndex, int cmdId) {
		stageItems[4][selectedIndex][3] = (byte) cmdId;
	}

	public final static int getCurrentStage() {
		return currentStage;
	}

	/**
	 * Row height for a stage type: font 2 for lists, font 6 for types 2 and 5.
	 */
	private final static int measureItem(byte[] cat, int curType) {
		int font = curType != 2 && curType != 5 ? 2 : 6;
		return getItemHeight(font, curType);
	}

	/**
	 * Text pages list their wrapped lines instead of their source items.
	 */
	private static final byte[][] getItems(int sceneIndex) {
		if (stageData[sceneIndex][2] != 2) {
			return stageItems[sceneIndex];
		}
		return alternateItems;
	}

	public final static int getContentTop() {
		return getBodyTop() + footerHeight;
	}

	public final static int getHeaderHeight() {
		return headerHeight;
	}

	/**
	 * Header plus popupOffset, plus the popup image and a 4 px gap when a popup is set.
	 */
	private static int getBodyTop() {
		int offset = headerHeight + popupOffset;
		if (popupId >= 0) {
			offset += Data.getImageHeight(popupId);
			offset += 4;
		}
		return offset;
	}

	/**
	 * Each visible item needs twice lineWidth plus its text width in font 2 and has its text laid
	 * out by Data within that margin; hidden items get 4. The results feed the item marquee.
	 */
	private static final void layoutItems(int curIndex) {
		byte items[][] = stageItems[curIndex];
		int len = items.length;
		byte type = stageData[curIndex][2];
		for (int i = 0; i < len; i++) {
			byte item[] = items[i];
			int needW = 4;
			if (isItemVisible(type, item)) {
				int margin = lineWidth << 1;
				String content = Data.getString(Data.readShort(item, 0));
				Data.layoutText(content, i, rightEdge - margin, 2);
				needW = margin + GameScreen2.getStringWidth(content, 2);
			}
			itemOffsets[i] = needW;
		}
	}

	/**
	 * Entering play blocks the sound prompt, stops sound unless leaving stage 7, resets stage 7's
	 * selection and activates the screen. Leaving play lets the screen decide whether sound stops.
	 * Soft keys lock only in mode 0.
	 */
	private final static void setMode(int newMode, int arg) {
		GameScreen2.resetInput();
		if (newMode == 2) {
			autoStartBlocked = true;
			paused = false;
			if (currentStage != 7) {
				stopSound();
			}
			stageSelection[7] = 0;
			canPrev = true;
			canNext = true;
			setOverlay(true);
		} else if (newMode == 1) {
			if (mode == 2) {
				if (screen.leaveGame(arg)) {
					stopSound();
				}
				setOverlay(false);
			}
		} else if (newMode == 0) {
			GameScreen2.setSoftKeys(-1, -1);
		}
		GameScreen2.softKeysLocked = newMode == 0;
		mode = newMode;
	}

	private final static void setOverlay(boolean isOpt) {
		screen.setActive(isOpt);
	}

	/**
	 * Reuses stage 25 as a message page: title and body go to strings 238 and 239, the left key
	 * gets the given command and the right key none. The back link is set after entering so back
	 * leads to backStage.
	 */
	public final static void openLink(String title, String body, int leftCommand, int extra, int backStage) {
		Data.setString(238, title);
		Data.setString(239, body);
		int sourceStage = 25;
		stageData[sourceStage][3] = (byte) leftCommand;
		stageData[sourceStage][4] = (byte) -1;
		enterStage(sourceStage, false);
		stageLinks[sourceStage] = (byte) backStage;
	}

	/**
	 * Text pages wrap to rightEdge less two widths of 'X' in font 6.
	 */
	public final static int getMaxTextWidth() {
		return rightEdge - 2 * GameScreen2.charWidth('X', 6);
	}

	/**
	 * Opens stage i. With reverse set, the current selection is kept and the current stage becomes
	 * i's back link; otherwise the selection is kept only when re-entering the same stage, and
	 * type 4 stages always reset it. currentStage names the old stage until the end.
	 */
	public final static void enterStage(int i, boolean reverse) {
		GameScreen2.resetInput();
		popupId = -1;
		popupOffset = 0;
		if (reverse) {
			if (stageData[currentStage][2] != 2) {
				stageSelection[currentStage] = (byte) selectedIndex;
			}
			if (i != currentStage) {
				stageLinks[i] = (byte) currentStage;
			}
		} else {
			byte sel = (byte) (currentStage != i ? 0 : selectedIndex);
			if (stageData[currentStage][2] == 4) {
				sel = 0;
			}
			stageSelection[currentStage] = sel;
		}
		boolean cond;
		// A slide of 5 frames plays when the stage changes or when coming from another mode.
		if (cond = i != currentStage || mode != 1) {
			transitionFrames = 5;
		}

		int oldStageIndex = currentStage;
		// Stage 9 shows index 3 and the sound flag as string 50 for 0 and string 49 otherwise.
		if (i == 9) {
			Data.setParam(14, saveData[3] == 0 ? Data.getString(50) : Data.getString(49));
		}

		// A fresh visit to stage 27 starts at -1, so action 28 with +1 selects the first non-blank
		// entry.
		if (i == 27 && i != oldStageIndex) {
			menuIndex = -1;
			dispatchAction(28, 1);
		}

		// Leaving stage 9 through its back link saves the settings.
		if (oldStageIndex == 9 && i == stageLinks[9]) {
			saveAll();
		}

		if (i == 9) {
			Data.setParam(2, saveData[0] == 0 ? Data.getString(50) : Data.getString(49));
		}

		for (int j = 0; j < screens.length; j++) {
			screens[j].onStageChange(i, oldStageIndex);
		}
		updateItemStates(i);

		if (mode != 1) {
			setMode(1, i);
		}
		boolean musicEnter = false;
		// Coming back to stage 0 from elsewhere restarts music unless the payment screen is up,
		// and allows the sound prompt again.
		if (i == 0 && currentStage != 0 && !adActive) {
			musicEnter = true;
			autoStartBlocked = false;
		}

		alternateItems = null;
		Data.setLineCount(0);
		if (stageData[i][2] == 2) {
			// Long pages at stages 16 and 18-21 show a message while wrapping.
			boolean showLoading = i == 16 || i == 18 || i == 19 || i == 20 || i == 21;
			int width = getMaxTextWidth();
			if (showLoading) {
				showMessage(150);
			}
			Vector lines = new Vector();

			// wrap every text item of the stage into display lines
			byte localItems[][] = stageItems[i];
			int itemCount = localItems.length;
			int follow = 0;
			for (int k = 0; k < itemCount; k++) {
				String str = Data.getString(Data.readShort(localItems[k], 0));
				int index2;
				for (int index3 = 0; index3 >= 0 && (index2 = findLineBreak(index3, str, 6, width)) >= 0; index3 = index2) {
					String line = str.substring(index3, index2).trim();
					int lineLength;
					if ((lineLength = line.length()) > 0 || follow > 0) {
						lines.addElement(line.replace('\u0093', ' '));
					}
					follow = lineLength;
				}
				if (follow > 0) {
					lines.addElement("");
					follow = 0;
				}
			}
			// Each line becomes a row that copies item 0's bytes with a new string id; trailing
			// blank lines are dropped first.
			byte template[] = stageItems[i][0];
			int len2 = template.length;

			int len;
			byte items[][] = new byte[len = trimLines(lines)][len2];
			Data.setLineCount(len);
			for (int k = 0; k < len; k++) {
				byte obj[] = items[k];
				System.arraycopy(template, 0, obj, 0, len2);
				writeShort(obj, Data.addString((String) lines.elementAt(k)));
			}

			alternateItems = items;

			if (showLoading) {
				clearMessage();
			}
		}
		// Order matters: widths feed the item marquee in moveSelection, and the non-animated
		// layout then snaps the scroll.
		layoutItems(i);
		moveSelection(i, stageSelection[i], 1, cond);
		layoutList(i, false, false);

		// A title wider than rightEdge gets the title marquee.
		int sid;
		if ((sid = getStageTextId(i)) != -1) {
			int cw = GameScreen2.getTextWidth(sid, 1);
			setupAnimator(marquees[0], cw, 2);
		} else {
			marquees[0][0] = 0;
		}
		currentStage = i;
		if (musicEnter && !soundPlaying) {
			playMusicTrack(true);
		}
	}

	/**
	 * A changed popup offset relays the list and scrolls the selection to the top.
	 */
	public final static void setOffset(int i) {
		if (i != popupOffset) {
			popupOffset = i;
			layoutList(currentStage, true, true);
		}
	}

	/**
	 * Sets each item's enabled byte from its condition: -1, 0 and 6 always show, 2 only while
	 * stage 9's back link is 0, 4 when high score slot cmdId is non-zero, 7 when extras are
	 * enabled. Other conditions ask each screen: a negative answer hides, a positive one shows,
	 * zero asks the next, and no answer shows.
	 */
	public final static void updateItemStates(int j) {
		byte items[][] = stageItems[j];
		int len = items.length;
		for (int i = 0; i < len; i++) {
			byte item[] = items[i];
			byte condition = item[5];
			int cmdId = item[3] & 0xff;
			boolean visible;
			check: switch (condition) {
			case -1:
			case 0:
				visible = true;
				break;
			case 2:
				visible = stageLinks[9] == 0;
				break;
			case 4:
				visible = highScores[cmdId][0] != 0;
				break;
			case 6:
				visible = true;
				break;
			case 7:
				visible = GameScreen2.isExtraEnabled();
				break;
			default:
				for (int i2 = 0; i2 < screens.length; i2++) {
					int state;
					if ((state = screens[i2].getItemState(condition, cmdId)) < 0) {
						visible = false;
						break check;
					}
					if (state > 0) {
						break;
					}
				}
				visible = true;
				break;
			}
			item[4] = (byte) (visible ? 1 : 0);
		}
	}

	public static final void saveAll() {
		Data.saveInts(0, saveData);
		Data.commitRecord(0);
	}

	public static final void setStageFlag(int i, int j) {
		stageSelection[i] = (byte) j;
	}

	public final static int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Layout is recomputed without easing so the list jumps to the new index.
	 */
	public final static void selectIndex(int index) {
		selectedIndex = index;
		layoutList(currentStage, false, false);
	}

	/**
	 * delta is the wanted index and step the direction. With directMove the old index is not kept
	 * and the scroll is reset to the selection.
	 */
	private final static void moveSelection(int stage, int delta, int step, boolean directMove) {
		byte array[][] = stageItems[stage];
		int tmpIndex = -1;
		if (!directMove) {
			tmpIndex = selectedIndex;
		}
		byte stageType = stageData[stage][2];
		boolean textList = stageType == 2;
		if (textList) {
			array = alternateItems;
		}
		int totalCount = array.length;
		if (textList && !directMove) {
			// text pages scroll a whole page per step
			int pageLines = listHeight / measureItem(stageItems[stage][0], stageData[stage][2]);
			delta = GameScreen2.clamp(delta - step + (pageLines - 1) * step, 0, totalCount - 1);
		}

		boolean loop;
		// Ordinary lists wrap from end to start; text pages and type 5 stop at the ends.
		if (loop = !textList && stageType != 5 && (delta < 0 || delta >= totalCount)) {
			if (delta < 0) {
				delta = totalCount - 1;
			}
			if (delta >= totalCount) {
				delta = 0;
			}
		} else {
			if (delta < 0) {
				delta = 0;
			}
			if (delta >= totalCount) {
				delta = totalCount - 1;
			}
		}

		// A stage with no enabled items selects 0.
		if (countEnabledUpTo(stage, totalCount) == 0) {
			delta = 0;
		} else if (!textList && delta >= 0) {
			// skip disabled items in the direction of movement
			while (array[delta][4] == 0) {
				// Step 0 searches forward. directMove bounces back at either end; otherwise the
				// search wraps from the start to the end, and running off the end restores the
				// previous index.
				if (step == 0) {
					step = 1;
				}
				if ((delta += step) < 0) {
					if (directMove) {
						delta = 0;
						step = -step;
					} else {
						delta = totalCount - 1;
					}
				}
				if (delta >= totalCount) {
					if (directMove) {
						delta = 0;
						step = -step;
						continue;
					}
					delta = tmpIndex;
					break;
				}
			}
		}
		selectedIndex = delta;

		// The scroll is reset only after a wrap or a direct move; other moves let layoutList keep
		// the selection in view.
		if (loop || directMove) {
			layoutList(stage, false, true);
		}
		canPrev = true;
		canNext = true;
		// Soft keys come from bytes 3 and 4 of the stage unless locked.
		if (!GameScreen2.softKeysLocked) {
			byte data[] = stageData[stage];
			GameScreen2.setSoftKeys(canPrev ? (int) data[3] : -1, canNext ? (int) data[4] : -1);
		}
		byte type;
		if ((type = stageData[stage][2]) != 2 && type != 5) {
			setupAnimator(marquees[1], itemOffsets[selectedIndex], lineWidth);
			return;
		}
		marquees[1][0] = 0;
	}

	/**
	 * Arms a marquee only when needW exceeds rightEdge. It starts at screenWidth - 4 - i1 and
	 * bounces to needW + 10 - i1 in fixed point, waiting 20 calls first: at width 240, needW 300
	 * and i1 2 the text x runs from 6 to -66.
	 */
	private final static void setupAnimator(int[] ai, int needW, int i1) {
		ai[0] = 0;
		if (needW > rightEdge) {
			ai[0] = 1;
			ai[2] = needW + 2 + 8 - i1 << 10;
			ai[3] = GameScreen2.screenWidth - 4 - i1 << 10;
			ai[4] = 20;
			ai[1] = ai[3];
			ai[5] = 1;
		}
	}

	/**
	 * Locks soft keys, shows string str and pauses 50 ms after asking for a repaint so the message
	 * can appear before the caller's work goes on.
	 */
	public final static void showMessage(int str) {
		messagePending = true;
		toastText = Data.getString(str);
		GameScreen2.setSoftKeys(-1, -1);
		GameScreen2.softKeysLocked = true;
		idleTicks = 0;
		if (mode == 2) {
			setOverlay(false);
		}
		GameScreen2.repaint();
		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}
	}

	/**
	 * Soft keys stay locked only during play, where the screen is reactivated.
	 */
	public final static void clearMessage() {
		messagePending = false;
		toastText = null;
		GameScreen2.softKeysLocked = mode == 2;
		GameScreen2.resetInput();
		if (mode == 2) {
			setOverlay(true);
		}
	}

	private final static int findLineBreak(int breakPos, String text, int font, int max) {
		try {
			int pos = breakPos;
			int textLng = text.length();
			if (breakPos >= textLng) {
				return -1;
			}
			int lineStart = breakPos;
			while (true) {
				if (pos < textLng) {
					char targetChar;
					if ((targetChar = text.charAt(pos)) > ' ' || targetChar == '\u0093') {
						pos++;
						continue;
					}
					if (pos < textLng - 1) {
						char targetChar2;
						if ((targetChar2 = text.charAt(pos + 1)) == '!' || targetChar2 == '?'
								|| targetChar2 == ':' || targetChar2 == '\u00bb') {
							pos += 2;
							continue;
						}
						if (pos > 0 && text.charAt(pos - 1) == '\u00ab') {
							pos++;
							continue;
						}
					}
				}
				int txtWidth = GameScreen2.substringWidth(text, lineStart, pos - lineStart, font);
				if (breakPos == lineStart && txtWidth > max) {
					// a single word is too wide: cut it inside
					while (true) {
						pos--;
						if (GameScreen2.substringWidth(text, lineStart, pos - lineStart, font) < max) {
							break;
						}
						char ch;
						if ((ch = text.charAt(pos)) != '.' && ch != ',' && ch != '\u3002') {
							continue;
						}
						pos--;
					}
					breakPos = pos;
					break;
				}
				if (txtWidth <= max) {
					breakPos = pos;
				}
				if (txtWidth > max || pos >= textLng || text.charAt(pos) == '\n') {
					break;
				}
				pos++;
			}
			// Avoids splitting two Latin letters by moving back to the start of the word; a word
			// that fills the whole line keeps its cut.
			if (breakPos < text.length() - 1 && isLetter(text.charAt(breakPos + 1))
					&& isLetter(text.charAt(breakPos))) {
				int cut = breakPos;
				for (char ch = text.charAt(breakPos); isLetter(ch) && --breakPos != 0; ch = text.charAt(breakPos)) {
				}
				if (breakPos <= lineStart) {
					breakPos = cut;
				}
			}
			System.out.println("pos = " + breakPos);
			if (breakPos < textLng - 1) {
				char ch = text.charAt(breakPos + 1);
				// A character from string 264 after the break pulls the break back one place.
				if (Data.getString(264).indexOf(String.valueOf(ch)) != -1) {
					breakPos--;
				}
			}
			// A break on the second-to-last character moves back one, so the line does not end one
			// character short.
			if (breakPos == textLng - 2) {
				breakPos--;
			}
			if (breakPos >= textLng) {
				return breakPos;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		breakPos++;
		return breakPos;
	}

	/**
	 * Only ASCII letters count.
	 */
	private static boolean isLetter(char c) {
		if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
			return true;
		}
		return false;
	}

	/**
	 * Returns the count up to the last non-empty line; if every line is empty the full size is
	 * returned.
	 */
	private final static int trimLines(Vector lines) {
		int len = lines.size();
		for (int i = len - 1; i >= 0; i--) {
			String str = (String) lines.elementAt(i);
			if (str.length() > 0) {
				len = i + 1;
				break;
			}
		}
		return len;
	}

	/**
	 * Wraps like enterStage but drops empty lines and appends to lines, returning its new total
	 * size.
	 */
	public static int wrapText(Vector lines, int font, String text, int maxWidth) {
		int pos;
		for (int start = 0; start >= 0 && (pos = findLineBreak(start, text, font, maxWidth)) >= 0; start = pos) {
			String line = text.substring(start, pos).trim();
			if (line.length() > 0) {
				lines.addElement(line.replace('\u0093', ' '));
			}
		}
		return lines.size();
	}

	/**
	 * Stores i plus 123 and asks for a repaint.
	 */
	protected final static void setFramePhase(int i) {
		framePhase = i;
		framePhase = i + 123;
		GameScreen2.repaint();
	}

	/**
	 * Requests a full repaint every 32 timer ticks and flushes pending repaints on every call.
	 */
	public final static void onTimer(int timer) {
		if ((timer & 0x1f) == 0) {
			GameScreen2.repaint();
		}
		GameScreen2.serviceRepaints();
	}

	public final static void loadAppProperties() {
		// A missing property becomes the text "null" through the string concatenation.
		appInfo[0] = getApplicationProperty("MIDlet-Name") + "";
		appInfo[1] = getApplicationProperty("MIDlet-Version") + "";

		int screenW = GameScreen2.screenWidth;
		int screenH = GameScreen2.screenHeight;
		// FORCEDSCREENWIDTH and FORCEDSCREENHEIGHT override the canvas size when present.
		GameScreen2.setSize(getIntProperty("FORCEDSCREENWIDTH", screenW),
				getIntProperty("FORCEDSCREENHEIGHT", screenH));
	}

	private static String getApplicationProperty(String key) {
		String info = GameMidlet.instance.getAppProperty(key);
		if (info != null) {
			info = info.trim();
		}
		return info;
	}

	/**
	 * Non-numeric values map "Y" to 1 and "N" to 0; anything else keeps the default.
	 */
	private static int getIntProperty(String key, int defValue) {
		String res = getApplicationProperty(key);
		int value = defValue;
		if (res != null) {
			try {
				value = Integer.parseInt(res);
			} catch (NumberFormatException e) {
				if ("Y".equals(res)) {
					value = 1;
				} else if ("N".equals(res)) {
					value = 0;
				}
			}
		}
		return value;
	}

	/**
	 * Offsets of 32 or more move to lower slots: slot 10, offset 40 becomes slot 9, bit 8.
	 */
	public static final void setBit(int slot, int offset, boolean val) {
		while (offset >= 32) {
			offset -= 32;
			slot--;
		}
		int j = saveData[slot];
		int k = val ? j | 1 << offset : j & ~(1 << offset);
		saveData[slot] = k;
	}

	/**
	 * Uses the same slot and offset mapping as setBit.
	 */
	public static final boolean getBit(int slot, int offset) {
		while (offset >= 32) {
			offset -= 32;
			slot--;
		}
		if ((saveData[slot] & 1 << offset) != 0) {
			return true;
		}
		return false;
	}

	public static int getMode() {
		return mode;
	}

	public static final int getSplashStep() {
		return splashStep;
	}

	/**
	 * Clears adActive after the payment flow and always returns false.
	 */
	static boolean onPayFinished(boolean result) {
		adActive = false;
		return false;
	}
}
