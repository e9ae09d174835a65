/*
 * Keeps sixteen high-score tables of up to five entries, the best score for each of 15 levels, and
 * pending-score state, all in static fields, and reads and writes them in a fixed order through
 * RecordStorage. initialize must run before anything else because it allocates levelBest and
 * levelScores and, on first use, slots, which every other method indexes. loadScores then
 * overwrites those defaults. A new score goes through checkScore or submitScore to queueScore,
 * which parks it in levelScores[16], sets bit 65536 of unlockFlags and at once calls commitScores.
 * commitScores inserts each pending positive score into its table and clears the pending state.
 */
package unnamed;

import com.ixtatec.wcp2010.WCP2010;

public final class ScoreTable {

    /**
     * One table per slot: checkScore targets slot 0 and submitScore targets slot levelIndex + 1.
     * commitScores keeps each table's scores in descending order.
     */
    public static ItemRecord[] slots = null;
    public static ItemRecord current;

    /**
     * Starts at 1; selectSlot leaves it unchanged when passed -1.
     */
    private static int currentSlot = 1;
    public static boolean useAlternate = false;

    /**
     * Seventeen pending scores. Entries 0 to 15 belong to the matching slot, and entry 16 is the
     * queued score whose target slot is newEntryIndex. commitScores acts only on positive entries
     * and zeroes each one it consumes.
     */
    private static int[] levelScores;
    /**
     * Best score per level: -1 marks a locked level and 0 or more an unlocked one. initialize
     * unlocks only level 0.
     */
    private static int[] levelBest;
    /**
     * Bit 65536 marks a queued score waiting for commitScores. The mask -65537 is its complement
     * and clears only that bit.
     */
    private static int unlockFlags;
    /**
     * Slot that the queued score in levelScores[16] is inserted into; it is saved and loaded with
     * the tables.
     */
    public static int newEntryIndex;
    private static int byteCount;

    static {
        "Player".toCharArray();
        unlockFlags = 0;

        newEntryIndex = 0;
    }

    /**
     * Calls initialize, so creating an instance resets every static table to its defaults.
     */
    public ScoreTable() {
        initialize();
    }

    /**
     * Reads the same sequence saveScores writes: per slot a count byte, then that many name and
     * score pairs, then 17 pending scores, 15 level bests, newEntryIndex and unlockFlags. Each
     * slot's arrays must already hold count entries, and initialize sizes them to five.
     */
    public static final void loadScores() {
        ItemRecord k1 = new ItemRecord();
        k1.configure(5, 0);
        for (int i = 0; i < 16; i++) {
            byte count = RecordStorage.readByte();

            for (int i1 = 0; i1 < count; i1++) {
                slots[i].names[i1] = new String(RecordStorage.readChars());
                slots[i].scores[i1] = RecordStorage.readInt();

                k1.names[i1] = new String(slots[i].names[i1]);
                k1.scores[i1] = slots[i].scores[i1];
            }
        }
        for (int i = 0; i <= 16; i++) {
            levelScores[i] = RecordStorage.readInt();
            // The values are still read when discarded, so that the stream position stays aligned
            // for the fields that follow.
            if (!WCP2010.flagF) {
                levelScores[i] = 0;
            }
        }
        for (int i = 0; i < 15; i++) {
            levelBest[i] = RecordStorage.readInt();
        }
        newEntryIndex = RecordStorage.readInt();
        unlockFlags = RecordStorage.readInt();
        if (!WCP2010.flagF) {
            newEntryIndex = 0;
            unlockFlags = 0;
        }

    }

    /**
     * Writes each table's full length before its entries so that loadScores knows how many pairs
     * to read. Any change to the order here must be mirrored in loadScores.
     */
    public static final void saveScores() {
        ItemRecord k1;
        for (int i = 0; i < 16; i++) {
            k1 = slots[i];
            RecordStorage.writeByte((byte) k1.names.length, false);
            for (int i1 = 0; i1 < k1.names.length; i1++) {
                RecordStorage.writeChars(k1.names[i1].toCharArray());
                RecordStorage.writeInt(k1.scores[i1], false);
            }
        }
        for (int i = 0; i <= 16; i++) {
            RecordStorage.writeInt(levelScores[i], false);
        }
        for (int i = 0; i < 15; i++) {
            RecordStorage.writeInt(levelBest[i], false);
        }
        RecordStorage.writeInt(newEntryIndex, false);
        RecordStorage.writeInt(unlockFlags, false);
    }
    
    public static final void selectSlot(int slot, boolean alternate) {
        if (slot != -1) {
            currentSlot = slot;
        }
        // A null entry causes all sixteen slots to be rebuilt, not just the missing one.
        if (slots[currentSlot] == null) {
            createSlots();
        }
        current = slots[currentSlot];

        useAlternate = alternate;
        // Falls back to the main record when the alternate is requested but absent.
        if (useAlternate && current.alt != null) {
            current = current.alt;
        }
        
    }

    /**
     * Returns 0 on every path. Nothing happens unless hasScores reports a pending flag.
     */
    public static final int commitScores() {
        int i = 0;
        int k = 0;
        int i1 = 0;
        if (!hasScores()) {
            return 0;
        }
        ItemRecord k1;
        for (i1 = 0; i1 <= 16; i1++) {
            if (levelScores[i1] <= 0) {
                continue;
            }
            i = i1;
            if (i1 == 16) {
                // Entry 16 does not name its slot itself; the slot comes from newEntryIndex, set
                // by checkScore or submitScore.
                i = newEntryIndex;
            }

            // A slot without a table gets a one-row table with a placeholder score 0, which the
            // insertion below then overwrites or pushes down.
            if (slots[i].scores == null) {
                slots[i].scores = new int[1];
                slots[i].scores[0] = 0;
                slots[i].names = new String[1];
                slots[i].names[0] = new String(BitmapFont.getStringChars(47 + LayoutEngine.getPlayerType(0) * 2));
            } else if (slots[i].scores.length < 5) {
                int[] score1 = new int[slots[i].scores.length + 1];

                String[] name1 = new String[slots[i].scores.length + 1];

                System.arraycopy(slots[i].scores, 0, score1, 0, slots[i].scores.length);
                System.arraycopy(slots[i].names, 0, name1, 0, slots[i].names.length);
                slots[i].scores = score1;

                slots[i].names = name1;
            }

            // The new score enters from the bottom and moves up past every score that is lower or
            // equal. With [250,200,150,100,50] and 160, rows 3 and 2 shift down and 160 lands at
            // index 2, giving [250,200,160,150,100]. The 50 drops out.
            k = slots[i].scores.length - 1;
            while ((k > 0) && slots[i].scores[(k - 1)] <= levelScores[i1]) {
                slots[i].scores[k] = slots[i].scores[(k - 1)];
                slots[i].names[k] = new String(slots[i].names[(k - 1)]);
                // Slot 0 also carries an extras value per row, which must move with its row.
                if (i == 0) {
                    slots[i].extras[k] = slots[i].extras[(k - 1)];
                }
                k--;
            }
            slots[i].scores[k] = levelScores[i1];
            slots[i].names[k] = new String(PlayerState.describe(LayoutEngine.getCurrentPlayer().type));
            if (i == 0) {
                k1 = new ItemRecord();
                k1.configure(1, 0);
                slots[i].extras[k] = k1.extras[0];
            }
            // Type 0 zeroes this pending entry and levelScores[16], so the same score is never
            // inserted twice.
            storeEntry(i, 0, 0);
        }
        clearFlag();
        RecordStorage.save();

        return 0;
    }

    /**
     * Always returns true for a positive score, whether or not it made the slot 0 table. It only
     * queues the score when it beats the fifth entry or reaches one of the entries above it.
     */
    public static final boolean checkScore(int arg) {
        if (arg <= 0) {
            return false;
        } else {
            int k = 0;
            newEntryIndex = 0;
            boolean flag = false;
            // Assumes slot 0 holds five scores, which initialize guarantees.
            if (slots[0].scores[4] < arg) {
                flag = true;
            }
            int i1 = slots[0].scores.length - 1;
            while (i1 > 0 && slots[0].scores[i1 - 1] <= arg) {
                flag = true;
                i1--;
            }
            if (flag) {
                queueScore(newEntryIndex, arg);
            }
            return true;
        }
    }


    public static final boolean logEntry(int score) {
        boolean flag1 = false;

        String s = new StringBuffer().append("Entering Survival Score: ").append(score).toString();
        return flag1;
    }

    /**
     * A score equal to the fifth entry does not qualify unless it also reaches the fourth.
     * Independently, the level's best is raised and the next level is unlocked once the score
     * reaches the level's lowest threshold. The last next level it can unlock is index 14.
     */
    public static final boolean submitScore(int levelIndex, int score) {
        int i = 0;
        boolean flag1 = false;
        newEntryIndex = (1 + levelIndex);
        int j = 1 + levelIndex;
        if (slots[j].scores[4] < score) {
            flag1 = true;
        }
        int l = slots[j].scores.length - 1;
        while ((l > 0) && slots[j].scores[(l - 1)] <= score) {
            flag1 = true;
            l--;
        }
        if (flag1) {
            queueScore(newEntryIndex, score);
        }

        if (levelBest[levelIndex] < score) {
            levelBest[levelIndex] = score;
        }
        // getStars returns 0 or more only when the score meets penaltyTable[levelIndex][0]. A
        // value of -1 in levelBest means the next level is still locked.
        if (getStars(levelIndex, score) >= 0 && levelIndex < 14 && levelBest[levelIndex + 1] < 0) {
            levelBest[levelIndex + 1] = 0;
        }
        RecordStorage.save();
        return flag1;
    }

    /**
     * Type 1 stores a score and sets the slot's bit. Any other type clears both. Either way, the
     * queued entry 16 and bit 65536 are reset and the data is saved.
     */
    private static void storeEntry(int levelIndex, int type, int score) {
        if (type == 1) {
            levelScores[levelIndex] = score;
            unlockFlags |= 1 << levelIndex;
            unlockFlags &= -65537;
        } else {
            levelScores[levelIndex] = 0;

            unlockFlags &= ~(1 << levelIndex);
        }
        levelScores[16] = 0;
        unlockFlags &= -65537;
        RecordStorage.save();
    }

    /**
     * Without WCP2010.flagF, a score that cannot displace the fifth entry of a full table is
     * dropped. With the flag set, only scores of 0 or below are dropped.
     */
    private static void queueScore(int levelIndex, int score) {
        if (!WCP2010.flagF
                && (slots[levelIndex].scores.length == 5)
                && (score <= slots[levelIndex].scores[4])) {
            return;
        }
        if ((WCP2010.flagF) && (score <= 0)) {
            return;
        }
        levelScores[16] = score;
        unlockFlags |= 65536;
        commitScores();
    }

    /**
     * True when a queued score is flagged or bit 0 is set.
     */
    public static final boolean hasScores() {
        if (((unlockFlags & 65536) == 0)
                && ((unlockFlags & 1) == 0)) {
            return false;
        }
        return true;
    }

    public static final int getLevelScore(int levelIndex) {
        return levelScores[levelIndex];
    }

    public static final int getLastRank() {
        return newEntryIndex;
    }

    private static void clearFlag() {
        unlockFlags &= -65537;
        RecordStorage.save();
    }

    private static void createSlots() {
        for (int i = 0; i < 16; i++) {
            slots[i] = new ItemRecord();
            slots[i].configure(5, i);
        }
    }

    public static final int getCurrentSlot(){
        return currentSlot;
    }

    /**
     * Reports a locked level (-1) as 0.
     */
    public static final int getLevelBest(int levelIndex) {
        int i1 = levelBest[levelIndex];
        if (i1 == -1) {
            return 0;
        }
        return i1;
    }

    /**
     * Passing -1 as score grades the stored best instead. The thresholds are checked from highest
     * to lowest: a score at or above penaltyTable[levelIndex][2] returns 2, and so on down to 0. A
     * non-negative score below every threshold returns -1; a negative one, such as a locked
     * level's -1, returns -2.
     */
    public static final int getStars(int levelIndex, int score) {
        if (levelIndex > 15) {
            return -2;
        }

        int i = score == -1 ? levelBest[levelIndex] : score;

        if (i >= LayoutEngine.penaltyTable[levelIndex][2]) {
            return 2;
        }
        if (i >= LayoutEngine.penaltyTable[levelIndex][1]) {
            return 1;
        }

        if (i >= LayoutEngine.penaltyTable[levelIndex][0]) {
            return 0;
        }
        if (i >= 0) {
            return -1;
        } else {
            return -2;
        }
    }

    public static final int getInvalidId() {
        return -2;
    }

    public static final int getBaseRank() {
        return 0;
    }

    /**
     * Slot 0's first name is empty only when initialize ran before BitmapFont was loaded. In that
     * case every table's names are rebuilt from PlayerState.describe.
     */
    public static final void fillDefaultNames() {
        if (slots[0].names[0].compareTo("") == 0) {
            for (int i = 0; i < 16; i++) {
                slots[i].names = new String[5];
                for (int j = 0; j < 5; j++) {
                    slots[i].names[j] = new String(PlayerState.describe(9 - j));
                }
            }
        }
    }

    /**
     * Resets every table to the same defaults: scores 250, 200, 150, 100, 50, ranks 1 to 5, and
     * names from PlayerState.describe(9) down to (5), or empty when the font is not loaded. Slot 0
     * also clears extras. The returned count is 4 + 4 + 15 × 4 + 17 × 4 + 5 = 141.
     */
    public static final int initialize() {

        if (slots == null) {
            slots = new ItemRecord[16];

            for (int i = 0; i < 16; i++) {
                slots[i] = new ItemRecord();
                slots[i].configure(5, i);
            }
        }

        byteCount = 0;
        newEntryIndex = 0;

        byteCount += 4;
        byteCount += 4;

        for (int i = 0; i < 16; i++) {
            slots[i].names = new String[5];
            slots[i].scores = new int[5];
            if (i >= 1) {
                for (int l = 0; l < 5; l++) {
                    if (BitmapFont.isLoaded()) {
                        slots[i].names[l] = new String(PlayerState.describe(9 - l));
                    } else {
                        slots[i].names[l] = new String("");
                    }
                    if (i >= 1) {
                        slots[i].scores[l] = (50 * (5 - l));
                    }
                    slots[i].ranks[l] = (l + 1);
                }
            } else {
                for (int l = 0; l < 5; l++) {
                    if (BitmapFont.isLoaded()) {
                        slots[i].names[l] = new String(PlayerState.describe(9 - l));
                    } else {
                        slots[i].names[l] = new String("");
                    }
                    slots[i].scores[l] = (50 * (5 - l));
                    slots[i].extras[l] = null;
                    slots[i].ranks[l] = (l + 1);
                }
            }
        }

        levelBest = new int[15];
        for (int i = 0; i < 15; i++) {
            // Only level 0 starts unlocked; -1 marks every other level as locked.
            levelBest[i] = i == 0 ? 0 : -1;
            byteCount ++;
            byteCount += 3;
        }

        levelScores = new int[17];
        for (int i = 0; i <= 16; i++) {
            levelScores[i] = 0;
            byteCount ++;
            byteCount += 3;
        }
        unlockFlags = 0;

        byteCount ++;
        byteCount += 3;
        byteCount ++;

        return byteCount;
    }
}
