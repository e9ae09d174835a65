/*
 * Runs the game's main canvas. Key events become a bitmask, and a per-frame tick turns that mask
 * into hold amounts that it feeds to the RootScene tree, then advances loading and animation;
 * paint draws the tree, a loading bar and optional debug readouts. All state is static and shared
 * with other classes through public fields. initGame must run before tick or paint, since both
 * dereference gameField. showNotify, hideNotify and landscape resizes go through suspend and
 * resume, which clear key state and flag a redraw that the next tick performs.
 */
package unnamed;

import com.ixtatec.wcp2010.WCP2010;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends GameView implements CommandListener {

    /**
     * Filled in by resize; centerX and centerY are half the width and height, taken with a right
     * shift.
     */
    public static int screenWidth, screenHeight, centerX, centerY;

    /**
     * While false, tick returns 1 and does no work; sizeChanged sets it back to true even when
     * resize throws.
     */
    public static boolean ready = true;

    public static WCP2010 platform;

    private static TextInput pendingView = null;

    public static RootScene gameField;

    private static boolean needsReset;

    /**
     * keyMask holds the keys that are down now, while keyMaskFrame keeps each press until
     * updateKeys consumes it, so a press and release between two ticks still counts for one tick.
     * Bit layout: digit n is bit n, star is 10, pound 11, -22/22 is 12, -21/21 is 13, -20 is 14,
     * 15 is 15, -2 is 16, -1 is 17, -5 is 18, -6 is 19 and 240 is 20.
     */
    public static int keyMask, keyMaskFrame;

    /**
     * Hold amount per bit index, grown in updateKeys and capped at 100; only indices 0 to 20 are
     * used.
     */
    private static int[] keyHold = new int[24];

    /**
     * Each key's hold amount from the previous tick; zero there means the key went down this tick.
     */
    public static int[] keyHoldPrev = new int[24];

    public static boolean paused = false;

    /**
     * Apart from clearHolds, only index 3 changes here: it sums elapsed time and drops to 0 on any
     * tick where a key is held.
     */
    public static int[] holdCounters = new int[11];

    /**
     * progressMax comes from updateTree, and progressCurrent rises by one per blocked tick until
     * it reaches progressMax.
     */
    public static int progressCurrent, progressMax;

    private static final int KEY_0 = KEY_NUM0, KEY_1 = KEY_NUM1, KEY_2 = KEY_NUM2, KEY_3 = KEY_NUM3, KEY_4 = KEY_NUM4, KEY_5 = KEY_NUM5, KEY_6 = KEY_NUM6, KEY_7 = KEY_NUM7, KEY_8 = KEY_NUM8, KEY_9 = KEY_NUM9;

    // Typing this sequence sets Options.debugUnlocked
    private static final int[] cheatSequence = {KEY_POUND, KEY_8, KEY_3, KEY_7, KEY_8, KEY_3, KEY_7, KEY_7, KEY_6, KEY_6, KEY_5, KEY_9};

    /**
     * Count of cheatSequence keys matched in a row so far.
     */
    private static int cheatIndex = 0;

    /**
     * Bits 0x2, 0x10 and 0x1000 are each toggled by one code, and each adds one overlay line in
     * paint.
     */
    public static int debugFlags = 0;

    // splash pages show string 104 unless this is set (never in this build)
    public static boolean flagK = false;

    /**
     * The last five keys, oldest first; a code fires when entry 0 is pound and entries 1 to 4
     * equal a cheatCodes row.
     */
    private static int[] keyHistory = new int[5];

    // Four-digit codes entered after '#'
    private static final int[][] cheatCodes =
    {{KEY_1, KEY_9, KEY_7, KEY_9},
     {KEY_7, KEY_3, KEY_7, KEY_7},
     {KEY_6, KEY_6, KEY_7, KEY_9},
     {KEY_7, KEY_5, KEY_2, KEY_9},
     {KEY_2, KEY_0, KEY_0, KEY_6},
     {KEY_3, KEY_0, KEY_0, KEY_0},
     {KEY_7, KEY_8, KEY_3, KEY_7},
     {KEY_7, KEY_2, KEY_8, KEY_3},
     {KEY_4, KEY_4, KEY_6, KEY_3},
     {KEY_8, KEY_3, KEY_7, KEY_8},
     {KEY_9, KEY_6, KEY_6, KEY_6},
     {KEY_3, KEY_3, KEY_7, KEY_8},
     {KEY_7, KEY_4, KEY_6, KEY_8}};

    /**
     * One row per stage: [0] is the BitmapFont string id, and a nonzero [1] means the text is
     * formatted with a frame value; in every nonzero row [1] equals the length of the matching
     * levelFrames row.
     */
    public static final int[][] levelParams =
    {{142, 1},
     {143, 1},
     {297, 0},
     {298, 0},
     {299, 0},
     {300, 0},
     {301, 0},
     {302, 0},
     {303, 0},
     {304, 0},
     {305, 0},
     {306, 0},
     {307, 0},
     {308, 0},
     {146, 4},
     {25, 21},
     {23, 1},
     {24, 1},
     {170, 0},
     {172, 4}};

    /**
     * Indexed as [stage][frameIndex] by getLevelText; the empty rows belong to stages whose [1] is
     * 0, which never read them.
     */
    public static final int[][] levelFrames =
    {{48},
     {48},
     {},
     {},
     {},
     {},
     {},
     {},
     {},
     {},
     {},
     {},
     {},
     {},
     {90, 91, 92, 93},
     {196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215, 216},
     {48},
     {48},
     {},
     {90, 91, 92, 93}};

    /**
     * When 13, paint adds the billiards ball readout.
     */
    public static int currentLevel = -1;

    public static int stage = 0;

    public static int frameIndex = 0;

    public static boolean isLandscape = false;

    public static boolean showCrosshair = false;

    /**
     * crossX and crossY place the crosshair lines; nothing here changes them from 0.
     */
    private static int crossX = 0;

    private static int crossY = 0;

    /**
     * Set by drawProgressBar and cleared when a new non-empty update starts; tick waits on it
     * before it runs canFinish.
     */
    private static boolean barDrawn = false;

    public MainCanvas(boolean suppressKeyEvents, WCP2010 app) {
        super(suppressKeyEvents);
        platform = app;
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Sizing comes first so the RootScene is built at the current screen size. The tree is built
     * only while gameField is null, so a call after disposeGame builds a new one.
     */
    public final void initGame() {
        resize(getWidth(), getHeight());
        clearHolds(-1);
        MenuItem.setMainCanvas(this);
        if (gameField == null) {
            gameField = new RootScene(0, 0, screenWidth, screenHeight);
            gameField.layoutChildren(0);
        }
    }

    public final void showNotify() {
        resume();
    }

    public final void hideNotify() {
        suspend();
    }

    /**
     * Every Throwable is swallowed, so hideNotify never throws. The injected -22 becomes -21 in
     * simulateKey and sets bit 13 for one tick. It is skipped when no field exists, when
     * RootScene.commandIndex is nonzero or when WCP2010.flagG is set.
     */
    private static void suspend() {
        try {
            resetKeys();
            WCP2010.state = 3;
            SoundBank.pauseAll();
            if (gameField == null) {
                return;
            }
            if (RootScene.commandIndex != 0 || WCP2010.flagG) {
                return;
            }
            WCP2010.game.simulateKey(-22);
        } catch (Throwable ignored) {
        }
    }

    /**
     * WCP2010.state goes to 2 only when WCP2010.idle is set, but needsReset is always set, so the
     * next tick asks gameField for a redraw.
     */
    private static void resume() {
        if (WCP2010.idle) {
            WCP2010.state = 2;
            if (pendingView != null) {
                pendingView = null;
            }
        }
        needsReset = true;
    }

    public final void sizeChanged(int width, int height) {
        try {
            resize(width, height);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            ready = true;
        }
    }

    /**
     * The splash margin is a seventh of the height, e.g. 320 gives 45. The new size is also pushed
     * onto the root and its first child.
     */
    private static void resize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        SplashScreen.margin = screenHeight * 1 / 7;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        if (gameField != null) {
            gameField.width = width;
            gameField.height = height;
            if (gameField.firstChild != null) {
                gameField.firstChild.width = width;
                gameField.firstChild.height = height;
            }
        }
        updateOrientation();
    }

    /**
     * Only strictly wider than tall counts as landscape, so a square screen is portrait. Each
     * resize into landscape runs suspend then resume: keys clear, sounds pause, the key may be
     * injected and a redraw is flagged.
     */
    public static final void updateOrientation() {
        if (screenWidth > screenHeight) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }
        if (isLandscape) {
            suspend();
            resume();
        }
    }

    public static final boolean isRegistered() {
        return WCP2010.isDemoMode(platform);
    }

    /**
     * stage must be 0 to 19, and frameIndex must fall inside levelFrames[stage] when the row
     * formats. Stage 14 with frameIndex 2 gives formatString(146, {92, 0}), stage 2 gives
     * getStringChars(297), and stage 15 passes 195 first and the frame second.
     */
    public static final char[] getLevelText() {
        switch (stage) {
        case 15:
            return BitmapFont.formatString(levelParams[15][0], new int[] {195, levelFrames[15][frameIndex]});
        default:
            if (levelParams[stage][1] != 0) {
                return BitmapFont.formatString(levelParams[stage][0], new int[] {levelFrames[stage][frameIndex], 0});
            }
            return BitmapFont.getStringChars(levelParams[stage][0]);
        }
    }

    /**
     * Two matchers share each key. Once two or more keys of cheatSequence have matched, more
     * matching keys return before reaching keyHistory, and a mismatch resets to 0 without testing
     * that key as a new start. Example: pound, 7, 3, 7, 7: pound matches entry 0 but is still
     * recorded, 7 resets the index, and the history ends on row 1, which toggles bit 0x2 so paint
     * shows the fps.
     */
    private static void recordCheat(int keyCode) {
        if (keyCode == cheatSequence[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex == cheatSequence.length) {
                Options.debugUnlocked = true;
                cheatIndex = 0;
            }
            if (cheatIndex > 1) {
                return;
            }
        } else {
            cheatIndex = 0;
        }
        // Moves entries 1 to 4 down one place through a temporary array, dropping the oldest, and
        // the new key goes into the last slot.
        int[] shifted = new int[5];
        System.arraycopy(keyHistory, 1, shifted, 0, 4);
        System.arraycopy(shifted, 0, keyHistory, 0, 4);
        keyHistory[4] = keyCode;
        if (keyHistory[0] != KEY_POUND) {
            return;
        }
        int codeIndex = 0;
        int found = -1;
        byte done = 0;
        // A mismatch moves on to the next row, a match on the fourth digit stops the search, and
        // if no row matches, found stays -1.
        while ((done == 0) && (codeIndex < cheatCodes.length)) {
            for (byte digit = 0; digit < 4; digit++) {
                if (keyHistory[digit + 1] != cheatCodes[codeIndex][digit]) {
                    codeIndex++;
                    break;
                }
                if (digit == 3) {
                    found = codeIndex;
                    done = 1;
                    break;
                }
            }
        }
        if (found == -1) {
            return;
        }
        // Only rows 0, 1, 4 and 12 have an effect; any other row, 5 and 6 included, does nothing.
        switch (found) {
        case 0:
            RecordStorage.flushAll();
            return;
        case 1:
            debugFlags ^= 0x2;
            return;
        case 4:
            debugFlags ^= 0x10;
            return;
        case 5:
        case 6:
            return;
        case 12:
            debugFlags ^= 0x1000;
            break;
        }
    }

    /**
     * Clearing keyHoldPrev too means a key that is still down counts as a new press once it is
     * seen again.
     */
    public static final void resetKeys() {
        keyMask = keyMaskFrame = 0;
        for (int i = 0; i < keyHold.length; i++) {
            keyHold[i] = keyHoldPrev[i] = 0;
        }
    }

    /**
     * Every key goes through recordCheat first, then sets the same bit in both masks; codes with
     * no case change neither mask.
     */
    public final void keyPressed(int keyCode) {
        recordCheat(keyCode);
        switch (keyCode) {
        case KEY_1:
            keyMask |= 0x2;
            keyMaskFrame |= 0x2;
            return;
        case KEY_2:
            keyMask |= 0x4;
            keyMaskFrame |= 0x4;
            return;
        case KEY_3:
            keyMask |= 0x8;
            keyMaskFrame |= 0x8;
            return;
        case KEY_4:
            keyMask |= 0x10;
            keyMaskFrame |= 0x10;
            return;
        case KEY_5:
            keyMask |= 0x20;
            keyMaskFrame |= 0x20;
            return;
        case KEY_6:
            keyMask |= 0x40;
            keyMaskFrame |= 0x40;
            return;
        case KEY_7:
            keyMask |= 0x80;
            keyMaskFrame |= 0x80;
            return;
        case KEY_8:
            keyMask |= 0x100;
            keyMaskFrame |= 0x100;
            return;
        case KEY_9:
            keyMask |= 0x200;
            keyMaskFrame |= 0x200;
            return;
        case KEY_STAR:
            keyMask |= 0x400;
            keyMaskFrame |= 0x400;
            return;
        case KEY_POUND:
            keyMask |= 0x800;
            keyMaskFrame |= 0x800;
            return;
        case KEY_0:
            keyMask |= 0x1;
            keyMaskFrame |= 0x1;
            return;
        case -1:
            keyMask |= 0x20000;
            keyMaskFrame |= 0x20000;
            return;
        case -2:
            keyMask |= 0x10000;
            keyMaskFrame |= 0x10000;
            return;
        case -5:
            keyMask |= 0x40000;
            keyMaskFrame |= 0x40000;
            return;
        case -6:
            keyMask |= 0x80000;
            keyMaskFrame |= 0x80000;
            return;
        case 240:
            keyMask |= 0x100000;
            keyMaskFrame |= 0x100000;
            return;
        case 15:
            keyMask |= 0x8000;
            keyMaskFrame |= 0x8000;
            return;
        case -20:
            keyMask |= 0x4000;
            keyMaskFrame |= 0x4000;
            return;
        case -21:
        case 21:
            keyMask |= 0x2000;
            keyMaskFrame |= 0x2000;
            return;
        case -22:
        case 22:
            keyMask |= 0x1000;
            keyMaskFrame |= 0x1000;
            return;
        }
    }

    /**
     * Clears only keyMask, so a bit still held in keyMaskFrame lasts one more tick. Codes 10 and 9
     * clear the star and pound bits. Releasing code 15 also zeroes its hold at once.
     */
    public final void keyReleased(int keyCode) {
        switch (keyCode) {
        case KEY_1:
            keyMask &= 0xFFFFFFFD;
            return;
        case KEY_2:
            keyMask &= 0xFFFFFFFB;
            return;
        case KEY_3:
            keyMask &= 0xFFFFFFF7;
            return;
        case KEY_4:
            keyMask &= 0xFFFFFFEF;
            return;
        case KEY_5:
            keyMask &= 0xFFFFFFDF;
            return;
        case KEY_6:
            keyMask &= 0xFFFFFFBF;
            return;
        case KEY_7:
            keyMask &= 0xFFFFFF7F;
            return;
        case KEY_8:
            keyMask &= 0xFFFFFEFF;
            return;
        case KEY_9:
            keyMask &= 0xFFFFFDFF;
            return;
        case KEY_STAR:
        case 10:
            keyMask &= 0xFFFFFBFF;
            return;
        case KEY_POUND:
        case 9:
            keyMask &= 0xFFFFF7FF;
            return;
        case KEY_0:
            keyMask &= 0xFFFFFFFE;
            return;
        case -1:
            keyMask &= 0xFFFDFFFF;
            return;
        case -2:
            keyMask &= 0xFFFEFFFF;
            return;
        case -5:
            keyMask &= 0xFFFBFFFF;
            return;
        case -6:
            keyMask &= 0xFFF7FFFF;
            return;
        case 240:
            keyMask &= 0xFFEFFFFF;
            return;
        case 15:
            keyMask &= 0xFFFF7FFF;
            keyHold[15] = 0;
            return;
        case -20:
            keyMask &= 0xFFFFBFFF;
            return;
        case -21:
        case 21:
            keyMask &= 0xFFFFDFFF;
            return;
        case -22:
        case 22:
            keyMask &= 0xFFFFEFFF;
            return;
        }
    }

    /**
     * -21 and -22 swap before dispatch. The instant release leaves the keyMaskFrame bit set, so
     * the next updateKeys still sees one tick of the press.
     */
    public final void simulateKey(int keyCode) {
        if (keyCode == -21) {
            keyCode = -22;
        } else if (keyCode == -22) {
            keyCode = -21;
        }
        keyPressed(keyCode);
        keyReleased(keyCode);
    }

    /**
     * step is 5 per 100 ms of elapsed time, at least 1: elapsed 50 gives 2 and elapsed 10 gives 1.
     * A held key grows by step each tick up to 100. computeHit gets false on a press's first tick
     * and true afterwards, and keys are walked from bit 20 down to 0.
     */
    private static void updateKeys(int elapsed) {
        holdCounters[3] += elapsed;
        int step;
        if ((step = 5 * elapsed / 100) < 1) {
            step = 1;
        }
        for (int key = 20; key >= 0; key--) {
            keyHoldPrev[key] = keyHold[key];
            if (((keyMask | keyMaskFrame) & 1 << key) != 0) {
                keyHold[key] += step;
                // Drops the latched bit once it has counted for a tick; from then on only keyMask
                // keeps the key held.
                keyMaskFrame &= (1 << key ^ 0xFFFFFFFF);
            } else {
                keyHold[key] = 0;
            }
        }
        for (int key = 20; key >= 0; key--) {
            if (keyHold[key] != 0) {
                if (keyHold[key] > 100) {
                    keyHold[key] = 100;
                }
                holdCounters[3] = 0;
                if (keyHoldPrev[key] == 0) {
                    gameField.computeHit(key, keyHold[key], false);
                } else {
                    gameField.computeHit(key, keyHold[key], true);
                }
            }
        }
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    public static final RootScene getGameField() {
        return gameField;
    }

    /**
     * Returns 1 while not ready and 2 otherwise. The redraw flagged by resume happens first, even
     * before the ready check.
     */
    public final int tick(int elapsed) {
        if (needsReset) {
            gameField.requestRedraw();
            needsReset = false;
        }
        if (!ready) {
            return 1;
        }
        updateKeys(elapsed);
        if (gameField.hasStyleBits(8192)) {
            progressMax = gameField.updateTree();
            if (progressMax > 0) {
                barDrawn = false;
            }
            progressCurrent = 0;
        }
        // While the tree is blocked, each tick moves the bar one step and returns early, and
        // animation waits until canFinish succeeds.
        if (gameField.isBlocked()) {
            long start = System.currentTimeMillis();
            // wait until the progress bar has been painted once
            if (!barDrawn) {
                return 2;
            }
            if (!gameField.canFinish()) {
                if (progressCurrent < progressMax) {
                    progressCurrent += 1;
                }
                return 2;
            }
            // On the finishing tick, the time spent in canFinish is added to WCP2010.lastTime.
            WCP2010.lastTime += System.currentTimeMillis() - start;
        }
        if (!gameField.isBlocked()) {
            gameField.updateAnimation(elapsed);
        }
        // The count returned by refreshImages is added to WCP2010.lastTime as well.
        if (SceneNode.hasPendingLoads()) {
            WCP2010.lastTime += SceneNode.refreshImages();
        }
        return 2;
    }

    /**
     * An index outside 0 to 10, such as -1, clears all eleven counters.
     */
    private static void clearHolds(int index) {
        if ((index >= 0) && (index < 11)) {
            holdCounters[index] = 0;
        } else {
            for (int i = 0; i < 11; i++) {
                holdCounters[i] = 0;
            }
        }
    }

    /**
     * serviceRepaints makes the call wait until the paint has run.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * The bar is drawn over the tree while it is blocked, and that drawing is what lets tick go on
     * to canFinish. Without a tree, the screen is filled white.
     */
    public final void paint(Graphics gr) {
        BitmapFont.initClip(gr, screenWidth, screenHeight);
        if (gameField != null) {
            gameField.paintNode(gr, 0, 0, screenWidth, screenHeight, false);
            if (gameField.isBlocked()) {
                drawProgressBar(gr, screenWidth, screenHeight);
            }
        } else {
            gr.setColor(0xffffff);
            gr.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (showCrosshair) {
            gr.setColor(0xffffff);
            gr.drawLine(crossX, 0, crossX, screenHeight);
            gr.drawLine(0, crossY, screenWidth, crossY);
        }

        // Debug overlays toggled by cheat codes
        int y = BitmapFont.lineHeight;
        if ((debugFlags & 2) != 0) {
            BitmapFont.drawText(gr, Integer.toString(WCP2010.fps).toCharArray(), -1, 5, y, 20, 0);
            y += BitmapFont.lineHeight;
        }
        if ((debugFlags & 0x10) != 0) {
            BitmapFont.drawText(gr, Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray(), -1, 5, y, 20, 0);
            y += BitmapFont.lineHeight;
        }
        if ((debugFlags & 0x1000) != 0) {
            BitmapFont.drawText(gr, Integer.toString(LayoutEngine.getCurrentPlayer().getAverage()).toCharArray(), -1, 5, y, 20, 0);
            y += BitmapFont.lineHeight;
        }

        // When focusIndex2 is -1, only the ball number is drawn.
        if (currentLevel == 13) {
            String str = new String("Current Ball: ");
            str = str + Integer.toString(BilliardsScreen.focusIndex2);
            BitmapFont.drawText(gr, str.toCharArray(), -1, 5, y, 20, 0);
            y += BitmapFont.lineHeight;
            if (BilliardsScreen.focusIndex2 != -1) {
                str = new String("xPos: ");
                str = str + Integer.toString(BilliardsScreen.balls[BilliardsScreen.focusIndex2].pos.x);
                BitmapFont.drawText(gr, str.toCharArray(), -1, 5, y, 20, 0);
                y += BitmapFont.lineHeight;
                str = new String("yPos: ");
                str = str + Integer.toString(BilliardsScreen.balls[BilliardsScreen.focusIndex2].pos.y);
                BitmapFont.drawText(gr, str.toCharArray(), -1, 5, y, 20, 0);
            }
        }
    }

    /**
     * For 240 by 320: left 24, right 216, top 304 and bottom 316, so the bar's inner width is 190
     * and half progress fills 95 pixels.
     */
    private static final void drawProgressBar(Graphics gr, int width, int height) {
        int left = width / 10;
        int right = width - left;
        int top;
        int bottom = (top = height * 95 / 100) + height * 4 / 100;
        BitmapFont.pushClip(gr, left, top, right, bottom);
        gr.setColor(811858);
        gr.fillRect(left, top, right - left, bottom - top);
        // progressMax must be nonzero here, or the division throws ArithmeticException.
        int fillWidth = progressCurrent * (right - left - 2) / progressMax;
        gr.setColor(10168874);
        gr.fillRect(left + 1, top + 1, fillWidth, bottom - (top + 2));
        BitmapFont.popClip(gr);
        barDrawn = true;
    }

    /**
     * Unlinking and clearing the field lets a later initGame build a new tree.
     */
    public static final void disposeGame() {
        if (gameField != null) {
            gameField.unlinkSelf();
            gameField = null;
        }
    }
}
