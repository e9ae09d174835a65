/*
 * Draws a vertical gauge of ball rows that slides into view and animates rows as they clear. All
 * row state lives in static arrays shared by every instance. resetRows marks each row locked when
 * its ball in BilliardsScreen.balls is not in a pocket, and it restarts a 1000-unit slide. onDrag,
 * called with an elapsed-time step, advances the slide and each row's timer, and paintChildren
 * reads those arrays to place the rows. clearRow starts a row's fade and lockRow shows a row
 * without animation. onLayout must run before painting, because it sets rowHeight and the slide
 * distance from sprite sizes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PowerGauge extends SceneNode
{
    private static int ballCount;
    private static int rowHeight;
    /**
     * Remaining slide time: resetRows sets it to 1000 and onDrag counts it down to 0. scrollOffset
     * is maxOffset scaled by this value over 1000.
     */
    private static int timeLeft2;
    private int maxOffset;
    private int scrollOffset;
    private static int selectedLevel;
    /**
     * Per-row state indexed by ball slot, sized 16, so LayoutEngine.activeCount must not exceed
     * 16. rowTimer is -1 when idle and otherwise counts from 0 toward 1000. rowShift is the pixel
     * amount a fading row has collapsed by.
     */
    private static boolean[] rowLocked;
    private static int[] rowTimer;
    private static int[] rowShift;
    public static boolean animating;
    /**
     * Set by updateGroupBits to one of three constants. In mode 2, paintChildren moves the first
     * row down by two rows, one row or none, depending on which constant it holds.
     */
    private static int groupBits;
    
    /**
     * Acts only on a locked row: unlocking it and setting its timer to 0 starts the fade that
     * onDrag advances. A second call on the same row finds it unlocked and does nothing.
     */
    public static void clearRow(final int i) {
        if (PowerGauge.rowLocked[i]) {
            PowerGauge.rowTimer[i] = 0;
            PowerGauge.rowLocked[i] = false;
            PowerGauge.rowShift[i] = 0;
        }
    }
    
    /**
     * The timer is set to idle, so onDrag leaves this row alone and paintChildren draws it as
     * present.
     */
    public static void lockRow(final int i) {
        PowerGauge.rowLocked[i] = true;
        PowerGauge.rowTimer[i] = -1;
        PowerGauge.rowShift[i] = 0;
    }
    
    public static void resetRows() {
        PowerGauge.timeLeft2 = 1000;
        for (int i = 0; i < LayoutEngine.activeCount; ++i) {
            // Row i mirrors ball i, so a ball still on the table gives a locked, drawn row.
            PowerGauge.rowLocked[i] = !BilliardsScreen.balls[i].isInPocket();
            PowerGauge.rowTimer[i] = -1;
            PowerGauge.rowShift[i] = 0;
        }
    }
    
    /**
     * The level chooses the mode and row range used by onLayout and paintChildren. groupBits is
     * refreshed only here.
     */
    public static final void selectLevel(final int id_level) {
        PowerGauge.selectedLevel = id_level;
        updateGroupBits();
    }
    
    public PowerGauge(final int x, final int y, final int w, final int h, final int anchor) {
        super(0, 8, x, y, w, h, anchor);
        this.maxOffset = 0;
        this.scrollOffset = 0;
        this.setStateFlag(66048, true);
    }
    
    @Override
    public final int computeSize() { return 0; }
    
    @Override
    public final boolean isReady() { return true; }
    
    @Override
    public final void onExit() {
    }
    
    @Override
    public final void onEnter() {
    }
    
    @Override
    public final void onReset() {
    }
    
    @Override
    public final void onUpdate() {
    }
    
    @Override
    public final void onDispose() {
    }
    
    @Override
    public final void onLayout() {
        // Any fade in progress is dropped on relayout, but the locked flags are kept.
        for (int i = 0; i < LayoutEngine.activeCount; ++i) {
            PowerGauge.rowShift[i] = 0;
            PowerGauge.rowTimer[i] = -1;
        }
        if (LayoutEngine.getMode(PowerGauge.selectedLevel) == 0) {
            this.width = SceneNode.getSpriteWidth(1073741845);
            this.height = SceneNode.getSpriteHeight(1073741845);
        }
        else {
            this.width = SceneNode.getSpriteWidth(1073741830);
            this.height = SceneNode.getSpriteHeight(1073741830);
        }
        // The gauge starts a full height above its rest position. For example, a height of 120
        // gives scrollOffset -120 at timeLeft2 1000 and -30 at 250.
        this.maxOffset = -this.height;
        // The row pitch equals the width of the row sprite, so each row's clip area is square.
        PowerGauge.rowHeight = SceneNode.getSpriteWidth(1073741840);
        this.scrollOffset = this.maxOffset * PowerGauge.timeLeft2 / 1000;
        this.acquire(1081802944);
        this.setExtra(571473920, this.width);
    }
    
    @Override
    public final void onSelected(final boolean selected) { }
    
    @Override
    public final int hitTest(final int x, final int y, final boolean pressed) { return 0; }
    
    @Override
    public final int getPriorityFor(final int priority) {
        return priority;
    }
    
    @Override
    public final void onDrag(final int dt) {
        // animating ends true only if at least one row timer is still running after this step.
        PowerGauge.animating = false;
        for (int i = LayoutEngine.activeCount - 1; i >= 0; --i) {
            if (PowerGauge.rowTimer[i] != -1) {
                final int[] rowTimer = PowerGauge.rowTimer;
                final int n = i;
                rowTimer[n] += dt;
                // A timer that reaches 1000 goes idle. For example, 900 plus a dt of 150 gives
                // 1050, so it becomes -1.
                if (PowerGauge.rowTimer[i] >= 1000) {
                    PowerGauge.rowTimer[i] = -1;
                }
                else {
                    PowerGauge.animating = true;
                }
            }
        }
        for (int i = LayoutEngine.activeCount - 1; i >= 0; --i) {
            // In the second half of a fade the row collapses linearly. With rowHeight 20 and a
            // timer of 750, the shift is 20*250/500 = 10, growing toward rowHeight.
            if (PowerGauge.rowTimer[i] > 500) {
                PowerGauge.rowShift[i] = PowerGauge.rowHeight * (PowerGauge.rowTimer[i] - 500) / 500;
            }
        }
        // The slide clamps at 0, where scrollOffset becomes 0 and the gauge rests in place.
        PowerGauge.timeLeft2 -= dt;
        if (PowerGauge.timeLeft2 < 0) {
            PowerGauge.timeLeft2 = 0;
        }
        this.scrollOffset = this.maxOffset * PowerGauge.timeLeft2 / 1000;
    }
    
    /**
     * Passes -1 rather than selectedLevel, so the result depends only on LayoutEngine's own state.
     */
    private static void updateGroupBits() {
        if (LayoutEngine.isGroupEight(-1)) {
            PowerGauge.groupBits = 8388608;
        }
        else if (LayoutEngine.isGroupTwo(-1)) {
            PowerGauge.groupBits = 4194304;
        }
        else {
            PowerGauge.groupBits = 2097152;
        }
    }
    
    @Override
    public final void paintChildren(final Graphics g, final int x, final int y, final boolean on) {
        // background of the gauge
        if (LayoutEngine.getMode(PowerGauge.selectedLevel) == 0) {
            SceneNode.drawSprite(g, 1073741846, x, y, this.anchor);
        }
        else {
            SceneNode.drawSprite(g, 1073741831, x, y, this.anchor);
        }
        int highlightedRowY = -1;
        // currentBallY tracks the clip square of the current row. It starts near the gauge bottom
        // and moves up one row, less that row's shift, for each drawn row. drawY separately tracks
        // where the row sprites are anchored.
        int currentBallY = this.screenY + this.drawHeight + this.scrollOffset - ((this.width >> 1) + (PowerGauge.rowHeight >> 1));
        int firstRow;
        // By default the rows run from 1 to activeCount-1. In modes 1 and 2 the level group
        // narrows this to 9 upward, 1 to 7, or only row 8.
        if ((LayoutEngine.getMode(PowerGauge.selectedLevel) == 1 || LayoutEngine.getMode(PowerGauge.selectedLevel) == 2) && LayoutEngine.isGroupTwo(PowerGauge.selectedLevel)) {
            firstRow = 9;
        }
        else {
            firstRow = 1;
        }
        int lastRow;
        if ((LayoutEngine.getMode(PowerGauge.selectedLevel) == 1 || LayoutEngine.getMode(PowerGauge.selectedLevel) == 2) && LayoutEngine.isGroupOne(PowerGauge.selectedLevel)) {
            lastRow = 7;
        }
        else {
            lastRow = LayoutEngine.activeCount - 1;
        }
        if ((LayoutEngine.getMode(PowerGauge.selectedLevel) == 1 || LayoutEngine.getMode(PowerGauge.selectedLevel) == 2) && LayoutEngine.isGroupEight(PowerGauge.selectedLevel)) {
            firstRow = 8;
            lastRow = 8;
        }
        int drawY = this.screenY + this.drawHeight + this.scrollOffset - (this.width >> 1) + (PowerGauge.rowHeight >> 1) + 1 + (firstRow - 1) * PowerGauge.rowHeight;
        // Mode 2 starts as if firstRow were 16. It adds two extra rows for the eight-group
        // constant or one for the two-group constant, then walks upward for each drawn row.
        if (LayoutEngine.getMode(PowerGauge.selectedLevel) == 2) {
            drawY = this.screenY + this.drawHeight + this.scrollOffset - (this.width >> 1) + (PowerGauge.rowHeight >> 1) + 1 + 15 * PowerGauge.rowHeight;
            if (PowerGauge.groupBits == 8388608) {
                drawY += 2 * PowerGauge.rowHeight;
            }
            else if (PowerGauge.groupBits == 4194304) {
                drawY += PowerGauge.rowHeight;
            }
        }
        for (int i = firstRow; i <= lastRow; ++i) {
            // Rows that are still fading are drawn even after being unlocked, but only rows whose
            // square meets the clip are painted.
            if (PowerGauge.rowLocked[i] || PowerGauge.rowTimer[i] != -1) {
                if (BitmapFont.intersectClip(g, x + (this.width >> 1) - (PowerGauge.rowHeight >> 1), currentBallY, PowerGauge.rowHeight, PowerGauge.rowHeight)) {
                    // The ball sprite is shown only during the first 500 units of a fade, leaving
                    // the collapse after that.
                    if (PowerGauge.rowTimer[i] <= 500) {
                        if (i == GameScreen.firstHitBall) {
                            highlightedRowY = currentBallY + (PowerGauge.rowHeight >> 1);
                        }
                        // Anchor 33 is Graphics.BOTTOM | Graphics.HCENTER, so drawY is the
                        // sprite's bottom edge.
                        SceneNode.drawSprite(g, 1073741840, x + (this.width >> 1), drawY, 33);
                    }
                    // the row of the first ball hit blinks
                    if (i != GameScreen.firstHitBall || (System.currentTimeMillis() & 0x400L) == 0x0L) {
                        // Bit 0x400 of the clock flips every 1024 ms, so the blinking sprite shows
                        // for 1024 ms and then hides for 1024 ms.
                        SceneNode.drawSprite(g, 0x40000013, x, drawY, 33);
                    }
                }
                // Outside mode 2, drawn rows move drawY only by their shift, while skipped rows
                // push it down a row. Mode 2 instead moves it up a row for each drawn row.
                currentBallY -= PowerGauge.rowHeight - PowerGauge.rowShift[i];
                if (LayoutEngine.getMode(PowerGauge.selectedLevel) == 2) {
                    drawY -= PowerGauge.rowHeight;
                }
                drawY += PowerGauge.rowShift[i];
            }
            else {
                if (LayoutEngine.getMode(PowerGauge.selectedLevel) != 2) {
                    drawY += PowerGauge.rowHeight;
                }
            }
        }
        // The clip is restored before the frame sprite is drawn over the rows.
        BitmapFont.restoreClip(g);
        if (LayoutEngine.getMode(PowerGauge.selectedLevel) == 0) {
            SceneNode.drawSprite(g, 1073741845, x, y, this.anchor);
        }
        else {
            SceneNode.drawSprite(g, 1073741830, x, y, this.anchor);
        }
        // The first-hit marker is drawn last with a full-screen clip, so it can extend past the
        // gauge.
        if (highlightedRowY != -1) {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            for (int l = BitmapFont.fontIndex - 1; l >= 0; --l) {
                SceneNode.drawSprite(g, 1073741841, x + (this.width >> 1), highlightedRowY, 3);
            }
            BitmapFont.restoreClip(g);
        }
    }
    
    @Override
    public final void paintOverlay(final Graphics g) {
    }
    
    @Override
    public final void onChildAdded(final SceneNode child) {
    }
    
    @Override
    public final void onChildDetached(final SceneNode child) {
    }
    
    static {
        PowerGauge.ballCount = 9;
        PowerGauge.rowHeight = 0;
        PowerGauge.timeLeft2 = 0;
        PowerGauge.selectedLevel = 0;
        PowerGauge.rowLocked = new boolean[16];
        PowerGauge.rowTimer = new int[16];
        PowerGauge.rowShift = new int[16];
        PowerGauge.animating = false;
        PowerGauge.groupBits = 6291456;
    }
}
