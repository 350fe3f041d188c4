/*
 * Runs the game's frame loop and acts as its screen toolkit. run(), on its own thread, takes a
 * snapshot of key input and applies any queued table-42 toggle. It then calls GameEngine.tick and
 * forces a blocking repaint, whose paint pass draws the engine screen, two bottom corner labels,
 * an optional frame-rate readout and a timed message. Key events reach the loop through static bit
 * masks written by onKeyEvent and queueKeyPress. loadResources must run before any drawing,
 * because fonts, the sine table and the sprite tables come from it. The remaining static helpers
 * cover text, sprites, a clip stack, table-based trigonometry and integer math.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 implements Runnable {

    /**
     * Clearing this ends run's loop, after which run calls notifyDestroyed.
     */
    protected static volatile boolean running;
    private static int frameCount;
    private static long elapsedTime;
    protected static int screenWidth;
    protected static int screenHeight;
    private static boolean sizeLocked;
    /**
     * Bits queued by queueKeyPress, removed from keyState at the start of the next frame.
     */
    private static int newKeyBits;
    /**
     * Live mask of mapped keys: set by onKeyEvent, cleared by the consume methods and by
     * newKeyBits.
     */
    private static int keyState;
    /**
     * Copy of keyState taken once per frame in run; the query methods test this copy, so a key
     * pressed and dropped within one frame still reads as held for that frame.
     */
    private static int keysHeld;
    private static Canvas canvas;
    private static Graphics graphics;
    private static Font[] fonts;
    private static int[] fontColors;
    /**
     * Event bits 131072 and 262144 from key codes -6 and -7, returned and cleared together by
     * getPressedKey.
     */
    private static int pendingEvents;
    /**
     * frameCount at the last such event, shared by both keys.
     */
    private static int lastEventTick = 0;
    /**
     * Byte rows as read in paint: bytes 0 and 1 hold a short string id, and byte 2 picks text when
     * negative or else an icon id.
     */
    protected static byte[][] labelData;
    /**
     * Row indexes into labelData for the two bottom corners; -1 draws nothing there.
     */
    private static int leftLabelIndex = -1;
    private static int rightLabelIndex = -1;
    public static boolean softKeysLocked;
    private static final int[][] clipStack = new int[8][4];
    private static int clipDepth = -1;
    private static long frameTime;
    private static long lastFpsTime;
    private static long lastTickTime;
    /**
     * Frames left before the next frame-rate sample.
     */
    private static int fpsCountdown = 16;
    private static String fpsText;
    private static StringBuffer fpsBuffer;
    private static String message;
    /**
     * Frames the message stays up; run sets 30 and paint counts down.
     */
    private static int messageTimer;
    /**
     * Toggle bits set from table-42 slots; bit 4 turns on the frame-rate readout in paint.
     */
    private static int flags;
    /**
     * How many keySequence entries have matched so far.
     */
    private static int sequenceIndex;
    /**
     * Through mapKeyCode these bits are the keys #, 2, 0 and 0.
     */
    private static final int[] keySequence = {65536, 128, 32, 32};
    /**
     * Table-42 slot picked after the full sequence, handled by run on its next frame; -1 when
     * none.
     */
    private static int pendingIndex = -1;
    private static long currentTime;
    private static long lastFrameTime;
    private static long sleepTime;
    /**
     * Quarter-wave table indexed 0 to 256, mirrored by sinLookup.
     */
    private static short[] sinTable;
    /**
     * Set once run has ticked a frame and cleared by paint, so each tick follows a paint.
     */
    private static boolean frameDrawn;
    private static volatile boolean initialized = true;
    private static volatile boolean resumed;
    private static Image[] sprites;
    /**
     * Six shorts per sprite, read by drawSpriteFrame and the sprite getters.
     */
    private static short[] spriteData;
    private static boolean paused;
    private static Random random;

    /**
     * Acts only when the size differs, then locks it so later applySize and updateSize calls are
     * ignored; if the lock was already set, the size stays unchanged.
     */
    protected static final void setSize(int width, int height) {
        if (width != screenWidth || height != screenHeight) {
            applySize(width, height);
            sizeLocked = true;
        }
    }

    public static final void updateSize(int width, int height) {
        applySize(width, height);
    }

    /**
     * Stores the size unless setSize has locked it; the engine relayouts only once it is past its
     * splash.
     */
    public static final void applySize(int width, int height) {
        if (!sizeLocked) {
            screenWidth = width;
            screenHeight = height;
            if (GameEngine.isPastSplash()) {
                GameEngine.relayout();
            }
        }
    }

    public static final void createCanvas() {
        canvas = new GameCanvas();
    }

    /**
     * Builds one Font per row of table 1 from its size, style and color columns, where a negative
     * size means the default font. It writes each font's array index into column 3, which getFont
     * and drawLabel read back. Sprite images load from the ids in column 0 of table 166, and an id
     * that does not exist leaves a null entry.
     */
    public static final void loadResources() {
        int fontCount = Bits.rowCount(1);
        fonts = new Font[fontCount];
        fontColors = new int[fontCount];
        int fontIndex = 0;
        for (int i = 0; i < fontCount; i++) {
            int fontSize = Bits.get(1, i, 0);
            int fontStyle = Bits.get(1, i, 1);
            int fontColor = Bits.get(1, i, 2);
            if (fontSize < 0) {
                fonts[fontIndex] = Font.getDefaultFont();
            } else {
                fonts[fontIndex] = Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, fontSize);
            }
            fontColors[fontIndex] = fontColor;
            Bits.setCell(1, i, 3, fontIndex++);
        }
        sinTable = Bits.getShortArray(20);
        spriteData = Bits.getShortArray(166);
        int spriteCount = Bits.rowCount(166);
        // Allocated only on the first call; later calls reuse the same array.
        if (sprites == null) {
            sprites = new Image[spriteCount];
        }
        for (int i = 0; i < spriteCount; i++) {
            int imageId = Bits.get(166, i, 0);
            if (Bits.exists(imageId)) {
                sprites[i] = Data.loadImage(imageId);
            }
        }
    }

    public static final void resetInput() {
        pendingEvents = 0;
        newKeyBits = 0;
        keyState = 0;
        keysHeld = 0;
    }

    /**
     * Returns both event bits together and clears them, so each event is reported once.
     */
    public static final int getPressedKey() {
        int events = pendingEvents;
        pendingEvents = 0;
        return events;
    }

    /**
     * Height left above the bottom label band, which paint draws with font 10 anchored at
     * screenHeight - 1.
     */
    public static final int getContentHeight() {
        return screenHeight - 2 - getFont(10).getHeight();
    }

    public static final void paint(Graphics g) {
        graphics = g;
        synchronized (g) {
            Graphics gfx = graphics;
            // Resets the clip stack and the translation, so a paintScreen that threw midway cannot
            // leave an unbalanced stack or offset for the drawing that follows.
            clipDepth = -1;
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
            // Errors from the engine's paint are swallowed so the labels, readout and frame count
            // still update.
            try {
                GameEngine.paintScreen(gfx);
            } catch (Throwable e) {
                // ignore
            }
            if (!softKeysLocked) {
                if (leftLabelIndex != -1) {
                    // A negative type draws the row's string; otherwise the type is an icon id for
                    // drawIconImpl.
                    byte labelType = labelData[leftLabelIndex][2];
                    int labelLeft = 0;
                    int labelY = screenHeight - 1;
                    if (labelType < 0) {
                        String text = Data.getString(Data.readShort(labelData[leftLabelIndex], 0));
                        drawLabel(graphics, 10, text, 3, labelY, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        drawIconImpl(gfx, labelType, 3, labelY, true, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
                if (rightLabelIndex != -1) {
                    byte labelType = labelData[rightLabelIndex][2];
                    int labelX = screenWidth - 3;
                    int labelY = screenHeight - 1;
                    if (labelType < 0) {
                        String text = Data.getString(Data.readShort(labelData[rightLabelIndex], 0));
                        drawLabel(graphics, 10, text, labelX, labelY, Graphics.BOTTOM | Graphics.RIGHT);
                    } else {
                        drawIconImpl(gfx, labelType, labelX, labelY, true, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
            }
            long now = System.currentTimeMillis();
            if (isFlagSet(4)) {
                // the frame rate is recomputed every 16 frames, in 22.10 fixed point
                if (--fpsCountdown == 0) {
                    fpsCountdown = 16;
                    int elapsed = (int) (now - lastFpsTime);
                    lastFpsTime = now;
                    int frames;
                    // elapsed >> 4 is the mean milliseconds per frame over the 16 frames, and a
                    // result of 0 skips the update so the division never hits zero. Half a tenth
                    // (51) rounds. For 800 ms: 50 ms per frame, 1024000 / 50 + 51 = 20531, whole
                    // part 20, tenths (51 * 10) >> 10 = 0, so "20.0".
                    if ((frames = elapsed >> 4) > 0) {
                        int fpsValue;
                        int fpsWhole = (fpsValue = 1024000 / frames + 51) >> 10;
                        int fpsFrac = (fpsValue & 0x3ff) * 10 >> 10;
                        if (fpsBuffer == null) {
                            fpsBuffer = new StringBuffer();
                        }
                        fpsBuffer.setLength(0);
                        fpsBuffer.append(fpsWhole);
                        fpsBuffer.append('.');
                        fpsBuffer.append(fpsFrac);
                        fpsText = fpsBuffer.toString();
                    }
                }
                if (fpsText != null) {
                    // The low 24 bits are zero, so the backing box is black.
                    gfx.setColor(-16777216);
                    int fpsWidth = getStringWidth(fpsText, 0) + 4;
                    gfx.fillRect(0, 18, fpsWidth, getFont(0).getHeight() + 6);
                    drawLabel(gfx, 0, fpsText, 2, 20, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Game time advances once per painted frame, as well as through updateTimer.
            updateElapsed(now);
            if (messageTimer > 0) {
                gfx.setColor(-16777216);
                int messageY = (screenHeight >> 1) - 2;
                int messageWidth = screenWidth;
                gfx.fillRect(0, messageY, messageWidth, getFont(0).getHeight() + 4);
                drawLabel(gfx, 0, message, screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                messageTimer--;
            }
            // frameCount also paces the -6/-7 debounce in onKeyEvent; clearing frameDrawn lets run
            // tick again.
            frameCount++;
            frameDrawn = false;
        }
    }

    /**
     * Adds wall-clock time to elapsedTime only while the canvas is shown, and Math.abs absorbs a
     * clock that steps back. Gaps of 672 ms or more are dropped. While the canvas is hidden,
     * lastTickTime stays put, so the first delta after it shows again is large and is discarded.
     */
    private static final void updateElapsed(long now) {
        if (canvas.isShown()) {
            long delta;
            if ((delta = Math.abs(now - lastTickTime)) < 672L) {
                elapsedTime += delta;
            }
            lastTickTime = now;
        }
    }

    public static final boolean isFlagSet(int bit) {
        if ((flags & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    public static final long getTime() {
        return elapsedTime;
    }

    /**
     * Blocks until the queued paint has run; this is how run waits for paint before its next tick.
     */
    public static final void repaintCanvas() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    // requests a repaint without waiting for it
    public static final void repaint() {
        canvas.repaint();
    }

    // flushes pending repaints
    public static final void serviceRepaints() {
        canvas.serviceRepaints();
    }

    public static final void updateTimer() {
        updateElapsed(System.currentTimeMillis());
    }

    /**
     * Mapped keys set bits in keyState. Outside mode 0 the method also follows keySequence: a
     * matching key advances sequenceIndex and any other key resets it. Key codes -6 and -7 map to
     * 0 and set event bits instead.
     */
    public static final void onKeyEvent(int keyCode) {
        int mapped = mapKeyCode(keyCode);
        if (GameEngine.getMode() != 0) {
            // after the full key sequence, the next key selects the matching entry of table 42
            if (sequenceIndex == keySequence.length) {
                int offset = 0;
                int[] values = Bits.getData(42);
                int slot;
                // Scans at most 10 rows of four ints, comparing the low 16 bits of column 0; with
                // no match, pendingIndex keeps its value. sequenceIndex resets either way, and the
                // same key is then tested as a new first key.
                for (slot = 0; slot < 10; slot++) {
                    if (mapped == (values[offset + 0] & 0xffff)) {
                        pendingIndex = slot;
                        break;
                    }
                    offset += 4;
                }
                sequenceIndex = 0;
            }
            if (keySequence[sequenceIndex] == mapped) {
                sequenceIndex++;
            } else {
                sequenceIndex = 0;
            }
        }
        if (mapped != 0) {
            keyState |= mapped;
            return;
        }
        if (keyCode == -6) {
            // Drops a second -6 or -7 within the same painted frame; both keys share
            // lastEventTick.
            if (frameCount - lastEventTick > 0) {
                pendingEvents |= 131072;
                lastEventTick = frameCount;
                return;
            }
        } else if (keyCode == -7 && frameCount - lastEventTick > 0) {
            pendingEvents |= 262144;
            lastEventTick = frameCount;
        }
    }

    public static final boolean isExtraEnabled() {
        return false;
    }

    /**
     * run removes these bits from keyState only after copying it into keysHeld, so the key stays
     * visible for that frame.
     */
    public static final void queueKeyPress(int keyCode) {
        newKeyBits |= mapKeyCode(keyCode);
    }

    public static final boolean isKeyHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * 0x410 is FIRE (16, from getKeyAction) plus key 5 (1024, from mapKeyCode); the code argument
     * is not read.
     */
    public static final boolean isKeyPressed(int code) {
        if (isKeyHeld(0x410)) {
            keyState &= ~0x410;
            return true;
        }
        return false;
    }

    /**
     * Each consume method tests the frame copy but clears the live mask. A second call in the same
     * frame still returns true, and the key is gone from the next frame. 0x81 is UP (1) plus key 2
     * (128).
     */
    public static final boolean consumeNavUp() {
        if ((keysHeld & 0x81) != 0) {
            keyState &= ~0x81;
            return true;
        }
        return false;
    }

    /**
     * 0x2004 is DOWN (4) plus key 8 (8192).
     */
    public static final boolean consumeNavDown() {
        if ((keysHeld & 0x2004) != 0) {
            keyState &= ~0x2004;
            return true;
        }
        return false;
    }

    /**
     * 0x208 is LEFT (8) plus key 4 (512).
     */
    public static final boolean consumeNavLeft() {
        if ((keysHeld & 0x208) != 0) {
            keyState &= ~0x208;
            return true;
        }
        return false;
    }

    /**
     * 0x802 is RIGHT (2) plus key 6 (2048).
     */
    public static final boolean consumeNavRight() {
        if ((keysHeld & 0x802) != 0) {
            keyState &= ~0x802;
            return true;
        }
        return false;
    }

    /**
     * Same pair as isKeyPressed: FIRE (16) plus key 5 (1024).
     */
    public static final boolean consumeFire() {
        if ((keysHeld & 0x410) != 0) {
            keyState &= ~0x410;
            return true;
        }
        return false;
    }

    /**
     * Turns the canvas game action into this class's direction bits; getGameAction throws for key
     * codes it does not recognise, caught here as 0.
     */
    private static final int getKeyAction(int keyCode) {
        int action = 0;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (Exception ignored) {
        }
        switch (action) {
            case Canvas.UP:
                return 1;
            case Canvas.LEFT:
                return 8;
            case Canvas.RIGHT:
                return 2;
            case Canvas.DOWN:
                return 4;
            case Canvas.FIRE:
                return 16;
            default:
                return 0;
        }
    }

    /**
     * Key codes 35, 42 and 48 to 57 are the Canvas KEY_POUND, KEY_STAR and KEY_NUM0 to KEY_NUM9
     * values, each with its own bit from 32 upward, clear of the game-action bits 1 to 16. -6 and
     * -7 return 0 without a game-action lookup, leaving onKeyEvent to treat them as events.
     */
    private static final int mapKeyCode(int keyCode) {
        int mapped;
        switch (keyCode) {
            case 35:
                mapped = 65536;
                break;
            case 42:
                mapped = 32768;
                break;
            case 48:
                mapped = 32;
                break;
            case 49:
                mapped = 64;
                break;
            case 50:
                mapped = 128;
                break;
            case 51:
                mapped = 256;
                break;
            case 52:
                mapped = 512;
                break;
            case 53:
                mapped = 1024;
                break;
            case 54:
                mapped = 2048;
                break;
            case 55:
                mapped = 4096;
                break;
            case 56:
                mapped = 8192;
                break;
            case 57:
                mapped = 16384;
                break;
            default:
                mapped = 0;
                break;
        }
        if (mapped != 0) {
            return mapped;
        }
        if (keyCode == -6 || keyCode == -7) {
            return 0;
        }
        return getKeyAction(keyCode);
    }

    /**
     * Stops sound, then pauses the engine; an exception from stopSound is swallowed and also skips
     * pauseGame.
     */
    public static final void pause() {
        try {
            GameEngine.stopSound();
            GameEngine.pauseGame();
        } catch (Exception ignored) {
        }
        resumed = false;
    }

    /**
     * Asks for the sound prompt once, and further calls do nothing until pause clears the flag.
     */
    public static final void resume() {
        if (!resumed) {
            resumed = true;
            try {
                GameEngine.requestSoundPrompt();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * While this is set, run's loop skips the tick, the repaint and the sleep.
     */
    public static void setPaused(boolean p) {
        paused = p;
    }

    /**
     * Starts game time at the wall clock, then loops until running is cleared: one tick per paint,
     * a blocking repaint, and a sleep for the rest of the frame budget.
     */
    public final void run() {
        running = true;
        long now = System.currentTimeMillis();
        lastFrameTime = now;
        lastTickTime = now;
        elapsedTime = now;
        while (running) {
            if (!paused) {
                if (!frameDrawn) {
                    try {
                        // Snapshot first, then drop the released bits, so input stays fixed for
                        // the whole tick.
                        keysHeld = keyState;
                        keyState &= ~newKeyBits;
                        newKeyBits = 0;
                        int index;
                        // A slot whose bit is set is switched off with message 50. Otherwise, a
                        // nonzero column 2 action runs alone, with no message and no flag change.
                        // When column 2 is 0, the column 3 action runs if it is nonzero, and the
                        // bit is set with message 49. Example: slot 4 with columns 2 and 3 both 0
                        // only sets bit 4, which shows the frame-rate readout.
                        if ((index = pendingIndex) >= 0) {
                            pendingIndex = -1;
                            int msgId = -1;
                            int bit = 1 << index;
                            if ((flags & bit) != 0) {
                                flags &= ~bit;
                                msgId = 50;
                            } else {
                                int actionId;
                                if ((actionId = Bits.get(42, index, 2)) != 0) {
                                    GameEngine.dispatchAction(actionId, index);
                                } else {
                                    int altActionId;
                                    if ((altActionId = Bits.get(42, index, 3)) != 0) {
                                        GameEngine.dispatchAction(altActionId, index);
                                    }
                                    flags |= bit;
                                    msgId = 49;
                                }
                            }
                            int nameId;
                            // The text is the row's name string, a space, then string 49 or 50; a
                            // message still on screen is not replaced, but refreshSelection runs
                            // either way.
                            if ((nameId = Bits.get(42, index, 1)) != -1 && msgId != -1) {
                                String s = Data.getString(nameId) + " " + Data.getString(msgId);
                                if (messageTimer <= 0) {
                                    message = s;
                                    messageTimer = 30;
                                    // Paints the message at once rather than waiting for this
                                    // frame's repaint.
                                    repaintCanvas();
                                    Thread.yield();
                                }
                                GameEngine.refreshSelection();
                            }
                        }
                        // Exceptions from the toggle step or the tick are swallowed, so the loop
                        // keeps running.
                        GameEngine.tick();
                    } catch (Throwable e) {
                        // ignore
                    }
                    frameDrawn = true;
                }
                // repaintCanvas waits for paint to finish, and paint clears frameDrawn, so the
                // next pass ticks again.
                if (frameDrawn) {
                    repaintCanvas();
                }
                frameTime = Math.abs((currentTime = System.currentTimeMillis()) - lastFrameTime);
                // The frame budget is 42 ms, or the screen's time offset in play (mode 2),
                // minus the time since the last sleep ended. A 30 ms tick and paint gives a 12 ms
                // sleep, and the sleep never drops below 2 ms.
                long wait = sleepTime = Math.max(2L, (GameEngine.getMode() == 2 ? GameEngine.screen.getFrameMs() : 42L) - frameTime);
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException ignored) {
                }
                // Marks the end of the sleep; the next frameTime measures tick plus paint from
                // here.
                lastFrameTime = System.currentTimeMillis();
            }
        }
        // Reached once running is false, ending the application.
        if (!running) {
            GameMidlet.instance.notifyDestroyed();
        }
    }

    /**
     * Shapes value with the cosine table, where 1024 angle units make a full turn. Modes 1 and 2
     * read a quarter turn, since value >> 2 maps 0 to 1024 onto 0 to 256. Mode 3 reads a half turn
     * starting at 512, halved and lifted by 512. Any other mode passes value through, and every
     * result is clamped to 0 to 1024.
     */
    public static int applyWave(int value, int mode) {
        switch (mode) {
            case 1:
                value = 1024 - cosLookup(value >> 2);
                break;
            case 2:
                value = cosLookup(256 - (value >> 2));
                break;
            case 3:
                value = 512 + (cosLookup(512 + (value >> 1)) >> 1);
                break;
        }
        return clamp(value, 0, 1024);
    }

    /**
     * Remainder in 0 to divisor - 1 even for a negative value: -7 and 3 give -7 % 3 = -1, plus 3 =
     * 2. A divisor of 0 or less returns 0, and the middle argument is not read.
     */
    public static int positiveMod(int value, int unusedA, int divisor) {
        if (divisor <= 0) {
            return 0;
        }
        int result;
        if ((result = value % divisor) < 0) {
            result += divisor;
        }
        return result;
    }

    /**
     * Reduces value into 0 to 2 without the % operator: 5 gives 5 - 3 = 2, and -4 gives -4 + (6 /
     * 3) * 3 = 2. The last two arguments are not read.
     */
    public static int wrapMod3(int value, int unusedA, int unusedB) {
        if (value > 2) {
            return value - value / 3 * 3;
        }
        if (value < 0) {
            return value + (2 - value) / 3 * 3;
        }
        return value;
    }

    public static final int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Font id 0, or a missing table 1, gives the default font; otherwise column 3 holds the index
     * stored by loadResources, and a negative index returns null.
     */
    protected static final Font getFont(int fontId) {
        if (fontId != 0 && Bits.exists(1)) {
            int fontIndex;
            if ((fontIndex = Bits.get(1, fontId, 3)) >= 0) {
                return fonts[fontIndex];
            }
            return null;
        }
        return Font.getDefaultFont();
    }

    public static final int getFontHeight(int fontId) {
        return getFont(fontId).getHeight();
    }

    public static final int substringWidth(String s, int offset, int length, int fontId) {
        return getFont(fontId).substringWidth(s, offset, length);
    }

    public static final int charWidth(char c, int fontId) {
        return getFont(fontId).charWidth(c);
    }

    public static final int getStringWidth(String s, int fontId) {
        return getFont(fontId).stringWidth(s);
    }

    /**
     * Measures the string with font 1; the second argument is not read.
     */
    public static final int getTextWidth(int id, int unusedArg) {
        return getStringWidth(Data.getString(id), 1);
    }

    public static final void setSoftKeys(int left, int right) {
        leftLabelIndex = left;
        rightLabelIndex = right;
    }

    public static final int getLeftCommand() {
        return leftLabelIndex;
    }

    public static final int getRightCommand() {
        return rightLabelIndex;
    }

    public static final void drawIcon(Graphics g, int type, int posX, int posY) {
        drawIcon(g, type, posX, posY, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawIcon(Graphics g, int type, int posX, int posY, int anchor) {
        drawIconImpl(g, type, posX, posY, true, anchor);
    }

    /**
     * Draws an image resource directly, or a table resource as tiles through Effects.drawTiles,
     * using its column count as the tile width; other resource kinds draw nothing.
     */
    private static void drawIconImpl(Graphics g, int type, int posX, int posY, boolean flag, int anchor) {
        int kind;
        if ((kind = Bits.getType(type)) == Bits.IMAGE) {
            g.drawImage(Data.loadImage(type), posX, posY, anchor);
            return;
        }
        if (kind == Bits.TABLE) {
            int frameWidth = Bits.columnCount(type);
            Effects.drawTiles(g, Bits.getData(type), posX, posY, frameWidth, Bits.rowCount(type), frameWidth, true, anchor);
            return;
        }
        if (kind == 5) {
            return;
        }
    }

    /**
     * Draws s with a one-pixel black outline, then in the font's table-1 color, or in white (-1,
     * all RGB bits set) when the font has no entry. drawString rejects VCENTER, so that bit (2)
     * becomes TOP (16) and y moves up half the font height: a 20 px font centered on y 100 draws
     * from 90. The caller's color is restored, but the font is not.
     */
    public static final void drawLabel(Graphics g, int fontId, String s, int posX, int posY, int anchor) {
        int drawX = posX;
        int drawY = posY;
        int drawAnchor = anchor;
        int colorIndex;
        int fillColor;
        Font font = getFont(fontId);
        if ((anchor & 2) != 0) {
            drawAnchor = (anchor & -3) | 16;
            drawY = posY - (font.getHeight() >> 1);
        }
        g.setFont(font);
        if (fontId != 0 && Bits.exists(1) && (colorIndex = Bits.get(1, fontId, 3)) >= 0) {
            fillColor = fontColors[colorIndex];
        } else {
            fillColor = -1;
        }
        if (s != null) {
            // black outline, then the text in the font's color
            int color = g.getColor();
            g.setColor(0);
            g.drawString(s, drawX - 1, drawY, drawAnchor);
            g.drawString(s, drawX + 1, drawY, drawAnchor);
            g.drawString(s, drawX, drawY - 1, drawAnchor);
            g.drawString(s, drawX, drawY + 1, drawAnchor);
            g.setColor(fillColor);
            g.drawString(s, drawX, drawY, drawAnchor);
            g.setColor(color);
        }
    }

    /**
     * Draws digits from icon 0 as 8 px by 9 px cells, with the anchor worked out by hand: "123"
     * centered on x 100 spans 24 px and starts at 88. VCENTER lifts the text 4 px and BOTTOM 9 px.
     * Any other character leaves an 8 px gap.
     */
    public static final void drawNumericText(Graphics g, String s, int posX, int posY, int anchor) {
        if (s != null) {
            int length = s.length();
            int drawX = posX;
            int drawY = posY;
            if ((anchor & Graphics.HCENTER) != 0) {
                drawX = posX - ((length << 3) >> 1);
            } else if ((anchor & Graphics.RIGHT) != 0) {
                drawX = posX - (length << 3);
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                drawY = posY - 4;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                drawY = posY - 9;
            }
            for (int idx = 0; idx < length; idx++) {
                char ch;
                if ((ch = s.charAt(idx)) >= '0' && ch <= '9') {
                    // digits are 8x9 cells of a strip image, clipped one at a time
                    saveClip(g);
                    g.setClip(drawX, drawY, 8, 9);
                    // Shifts the strip left 8 px per digit value, so for digit 7 the strip starts
                    // 56 px to the left and its eighth cell falls inside the clip.
                    drawIcon(g, 0, drawX - (ch - 48 << 3), drawY, Graphics.TOP | Graphics.LEFT);
                    restoreClip(g);
                    drawX += 8;
                } else {
                    drawX += 8;
                }
            }
        }
    }

    /**
     * Columns 2 and 3 of the sprite's row are anchor offsets, and columns 4 and 5 are the cell
     * width and height. Frames are stacked vertically in the image, so it is drawn frame * height
     * higher and clipped to one cell: frame 2 of a 16 px sprite is drawn 32 px up. Nothing is
     * drawn when the cell misses the current clip.
     */
    public static final void drawSpriteFrame(Graphics g, int spriteId, int posX, int posY, int frame) {
        short[] data = spriteData;
        int base = spriteId * 6;
        int drawX = posX - data[base + 2];
        int drawY = posY - data[base + 3];
        int height = data[base + 5];
        saveClip(g);
        if (intersectClip(g, drawX, drawY, data[base + 4], height)) {
            g.drawImage(sprites[spriteId], drawX, drawY - frame * height, Graphics.TOP | Graphics.LEFT);
        }
        restoreClip(g);
    }

    public static final int getSpriteWidth(int spriteId) {
        return spriteData[4 + spriteId * 6];
    }

    public static final int getSpriteHeight(int spriteId) {
        return spriteData[5 + spriteId * 6];
    }

    public static final int getSpriteTypeId(int spriteId) {
        return spriteData[1 + spriteId * 6];
    }

    // smears the bits below the highest set bit, then counts them
    public static final int highestBit(int value) {
        int s2;
        int s4;
        int s8;
        int s16;
        // 40 (101000) smears to 63, and its six set bits give a result of 5; 0 gives -1 and any
        // negative value gives 31.
        int smeared = (s16 = (s8 = (s4 = (s2 = value | value >> 1) | s2 >> 2) | s4 >> 4) | s8 >> 8) | s16 >> 16;
        int t1;
        int t2;
        int t3;
        int t4;
        int t5;
        // Counts the set bits by pairwise sums, masked to 6 bits because the count can reach 32.
        return ((t5 = (t4 = (t3 = ((t2 = ((t1 = smeared - (smeared >>> 1 & 0x55555555)) >>> 2 & 0x33333333) + (t1 & 0x33333333)) >>> 4) + t2 & 0xf0f0f0f) + (t3 >>> 8)) + (t4 >>> 16)) & 0x3f) - 1;
    }

    // rounded integer square root, scaled by 32
    public static final int sqrtScaled(int value) {
        // Digit-by-digit root, with bit starting at 1 << 30: 13 leaves root 3 and remainder 4, and
        // since 3 < 4 it rounds up to 4 and returns 128. A negative input returns 0.
        int root = 0;
        int remainder = value;
        int bit = 1073741824;
        do {
            int trial = root + bit;
            root >>= 1;
            if (trial <= remainder) {
                remainder -= trial;
                root += bit;
            }
        } while ((bit >>= 2) != 0);
        if (root < remainder) {
            root++;
        }
        return root << 5;
    }

    /**
     * Only the low 10 bits of the angle count. The table covers the first quarter, is mirrored for
     * the second, and is negated for the second half: 600 reads -table[88].
     */
    public static final int sinLookup(int angle) {
        int index = angle & 0x3ff;
        short[] table = sinTable;
        if (index <= 256) {
            return table[index];
        }
        if (index <= 512) {
            return table[512 - index];
        }
        if (index <= 768) {
            return -table[index - 512];
        }
        return -table[1024 - index];
    }

    /**
     * Cosine is the sine a quarter turn (256) ahead.
     */
    public static final int cosLookup(int angle) {
        return sinLookup(angle + 256);
    }

    /**
     * Returns a value from min to max - 1 when max > min, with the Random created on first use;
     * equal bounds return min without drawing a number.
     */
    public static final int randomRange(int min, int max) {
        if (random == null) {
            random = new Random();
        }
        if (max == min) {
            return min;
        }
        int nextInt;
        return min + ((nextInt = random.nextInt()) < 0 ? -nextInt : nextInt) % (max - min);
    }

    public static final int clamp(int value, int lo, int hi) {
        if (value < lo) {
            return lo;
        }
        if (value > hi) {
            return hi;
        }
        return value;
    }

    /**
     * 125430 ms gives 2 minutes, 5 seconds (5430 / 1000) and 43 hundredths (430 / 10).
     */
    public static final int getMinutes(int ms) {
        return ms / 60000;
    }

    public static final int getSeconds(int ms) {
        return (ms % 60000) / 1000;
    }

    public static final int getHundredths(int ms) {
        return (ms % 1000) / 10;
    }

    /**
     * Vibrates only when save value 3 is nonzero.
     */
    public static final void playFeedback(int type) {
        if (GameEngine.getSaveValue(3) != 0) {
            Effects.vibrate(type);
        }
    }

    public static final Canvas getCanvas() {
        return canvas;
    }

    public static final int getFrameCount() {
        return frameCount;
    }

    public static final int getWidth() {
        return screenWidth;
    }

    public static final int getHeight() {
        return screenHeight;
    }

    /**
     * Entries hold left, top, right and bottom edges rather than width and height, which keeps
     * intersection to simple comparisons. At most 8 levels fit, and every push needs a matching
     * restoreClip.
     */
    public static final void saveClip(Graphics g) {
        int[] clip = clipStack[++clipDepth];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        clip[0] = clipX;
        clip[2] = clipX + g.getClipWidth();
        clip[1] = clipY;
        clip[3] = clipY + g.getClipHeight();
    }

    /**
     * Narrows the clip to this rectangle intersected with the top stack entry, so saveClip must
     * come first. When the overlap is empty it returns false and leaves the clip unchanged, and
     * restoreClip is still required.
     */
    public static final boolean intersectClip(Graphics g, int x1, int y1, int w, int h) {
        int[] clip;
        int left = (clip = clipStack[clipDepth])[0];
        int top = clip[1];
        int right = clip[2];
        int bottom = clip[3];
        int x2 = x1 + w;
        int y2 = y1 + h;
        if (left < x1) {
            left = x1;
        }
        if (top < y1) {
            top = y1;
        }
        if (right > x2) {
            right = x2;
        }
        if (bottom > y2) {
            bottom = y2;
        }
        if (right > left && bottom > top) {
            g.setClip(left, top, right - left, bottom - top);
            return true;
        }
        return false;
    }

    /**
     * Pops the top entry and turns its edges back into width and height; each call must pair with
     * an earlier saveClip.
     */
    public static final void restoreClip(Graphics g) {
        int[] clip = clipStack[clipDepth--];
        g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
    }
}
