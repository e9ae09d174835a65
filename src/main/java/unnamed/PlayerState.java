package unnamed;

/**
 * Per-player counters. slotIndex selects which GameHud label each update goes to.
 */
public final class PlayerState {

    // cost values per mode (row) and column, read by lookup()
    public static final byte[][] costTable = {
        { 80, 40, 80, 30, 50 },
        { 70, 50, 80, 30, 50 },
        { 30, 90, 30, 80, 50 },
        { 80, 30, 100, 30, 40 },
        { 20, 80, 30, 50, 90 },
        { 50, 50, 50, 50, 70 },
        { 30, 90, 20, 90, 60 },
        { 50, 50, 40, 80, 80 },
        { 90, 80, 10, 40, 60 },
        { 40, 100, 100, 10, 70 }
    };

    // slot passed to the label updates
    private int slotIndex;

    // sounds in onHit() only play while this is 0
    public int bonus;

    // row into costTable
    public int type;

    // hits added through addScore(); reset in onMiss() and commit()
    private int hits;

    // highest value hits has reached
    private int bestHits;

    // Running score total.
    public int total;

    // Best streak seen since the last resetCounters().
    public int bestStreak;

    // Divisor for getAverage().
    public int miss;

    public int level;

    // Current streak length (resets in onMiss() and commit()).
    public int streak;

    // Accumulator averaged in getAverage().
    public long track = 0L;

    public int progress = 0;

    // Sum of the streaks folded in by commit().
    public int runTotal;

    // Items counted by onHit() since the last apply().
    public int itemCount;

    public PlayerState(int classId, int startSlot) {
        type = classId;
        slotIndex = startSlot;
        bonus = 0;
    }

    public final void reset() {
        level = 0;
        resetCounters();
        GameHud.updateMenuLabels();
    }

    public final void resetCounters() {
        miss = 0;
        runTotal = 0;
        streak = 0;
        itemCount = 0;
        bestHits = 0;
        total = 0;
        bestStreak = 0;
        track = 0L;
    }

    public final void endRun() {
        streak = 0;
        hits = 0;
        GameHud.setLabelText(slotIndex, 1);
    }

    public final void endTurn() {
        runTotal += streak;
        streak = 0;
        hits = 0;
        GameHud.setLabelText(slotIndex, 1);
    }

    public final void setAutoFlag(boolean hit) {
        if (hit) {
            // itemCount is folded into the streak. Sound 9 plays at 15 or more and sound 8 at 8 or
            // more.
            streak += itemCount;
            if (streak >= 15) {
                MainCanvas.gameField.playSound(9, 0);
            } else if (streak >= 8) {
                MainCanvas.gameField.playSound(8, 0);
            }
            GameHud.setLabelText(slotIndex, streak + 1);
            if (streak > bestStreak) bestStreak = streak;
        }
        // These are cleared whether or not there was a hit.
        itemCount = 0;
        progress = 0;
    }

    public final void addWin() {
        itemCount++;
        if (GameScreen.state == 5 && bonus == 0) {
            if (LayoutEngine.getGameMode(-1) == 1) return;
            // Uses the pending streak: for example, streak 3 plus itemCount 2 reaches the 5
            // threshold.
            if (streak + itemCount >= 10) MainCanvas.gameField.playSound(9, 0);
            else if (streak + itemCount >= 5) MainCanvas.gameField.playSound(8, 0);
        }
    }

    public final void addScore(int n, boolean extend) {
        total += n;
        GameHud.addScore(slotIndex, n);
        if (extend) {
            hits += n;
            if (hits > bestHits) bestHits = hits;
        }
    }

    public final int getScore() {
        // Stays 0 until some streak has been recorded.
        return total * bestStreak;
    }

    public final int getAverage() {
        // Returns 0 when miss is 0, avoiding division by zero. The cast applies before the
        // division, so track keeps only its low 32 bits.
        return miss == 0 ? 0 : (int)track / miss;
    }

    public final void addPoints(int n) {
        progress += n;
        if (GameScreen.state != 5) return;
        // Above 4000, both sounds play.
        if (progress > 2000) MainCanvas.gameField.playSound(6, 0);
        if (progress > 4000) MainCanvas.gameField.playSound(7, 0);
    }

    private final void applyLevel(int n) {
        level = n;
        GameHud.setLabelWidth(slotIndex, level);
    }

    public final void setRun(int v) {
        if (v < 0) v = 0;
        applyLevel(v);
    }

    public final void finishFrame() {
        applyLevel(level + 1);
    }

    public static final int lookup(int choiceIdx, int itemIdx) {
        // Negative indices give 0. Indices past the table throw ArrayIndexOutOfBoundsException.
        if (choiceIdx < 0 || itemIdx < 0) return 0;
        return costTable[choiceIdx][itemIdx];
    }

    public final int adjust(int base) {
        // Each division truncates. For example, base 300 with type 0 (cost 80) gives 300 +
        // 24000/3/100 = 380.
        return base + (base * lookup(type, 0)) / 3 / 100;
    }

    public final int getCode() {
        // This is the same odd index as describe(type). For example, type 2 gives 52, and
        // describeAlt(2) gives 51.
        return 47 + type * 2 + 1;
    }

    public static final char[] describe(int idx) {
        return BitmapFont.getStringChars(47 + idx * 2 + 1);
    }

    public static final char[] describeAlt(int idx) {
        return BitmapFont.getStringChars(47 + idx * 2);
    }

    public final void addTime(long n) {
        track += n;
    }
}
