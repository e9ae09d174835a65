/*
 * Keeps the level's sequence of slot values and a cursor over it, as static state. setupLevel
 * shuffles six values, fills the slots while skipping the value from
 * LayoutEngine.getPlayerType(0), writes entries that depend on the level at the end, and blanks
 * the leading entries so play starts at ballTotal - ballCounts[lvl]. advance steps the cursor, and
 * at the end it may add flags to the queue events, then resets and saves. loadState and saveState
 * use the same byte order.
 */
package unnamed;

public final class Board {

    public static final int[] ballCounts = {2, 3, 4, 4};

    public static final int ballTotal = ballCounts[3];

    public static final int[] ballOrder = {3, 3, 3, 3, 3, 5};

    private static int resetCounter = 0;

    public static int pocketIndex = 0;

    private static int[] slots = new int[ballTotal];

    private static int cursor = 0;

    public static int level = 0;

    public static int score = 0;

    public static final void setupLevel(int lvl) {
        level = lvl;

        int total = slots.length;

        int[] cards = new int[6];
        for (int i = 0; i < 6; i++) {
            cards[i] = i;
        }

        int remaining = cards.length;
        // Fisher–Yates shuffle: each pick is swapped into the shrinking tail.
        for (int i = 0; i < cards.length; i++) {
            int pick = MathUtil.random(remaining, false);
            remaining--;
            int tmp = cards[remaining];
            cards[remaining] = cards[pick];
            cards[pick] = tmp;
        }

        pocketIndex = LayoutEngine.getPlayerType(0);

        for (int i = 0; i < ballTotal; i++) {
            slots[i] = cards[i] == pocketIndex ? cards[total - 1] : cards[i];
        }

        // Fill the slots from the shuffled cards, skipping the pocket index once
        int src = 0;
        for (int dst = 0; dst < total - 1; dst++) {
            if (cards[src] == pocketIndex) {
                src++;
            }
            slots[dst] = cards[src];
            src++;
        }

        // The last slot gets 6 + lvl, so level 2 stores 8.
        slots[slots.length - 1] = 10 - (4 - lvl);

        // Levels with fewer balls blank their first slots; level 0 sets slots 0 and 1 to -1.
        int skip = ballTotal - ballCounts[lvl];
        for (int i = 0; i < skip; i++) {
            slots[i] = -1;
        }

        if (lvl == 3) {
            // Level 3 fills all four slots from the end with 9, 8, 7, 6.
            for (int i = 0; i < 4; i++) {
                slots[slots.length - i - 1] = 10 - i - 1;
            }
        }

        // Points at the first slot not blanked; level 0 starts at 2.
        cursor = ballTotal - ballCounts[lvl];
    }

    public static final int getCurrentSlot() {
        return slots[cursor];
    }

    public static final void loadState() {
        // Reads level, score, cursor, pocketIndex, then the slots, the same order saveState
        // writes.
        level = RecordStorage.readByte();
        score = RecordStorage.readByte();
        cursor = RecordStorage.readByte();
        pocketIndex = RecordStorage.readByte();
        for (int i = 0; i < ballTotal; i++) {
            slots[i] = RecordStorage.readByte();
        }
    }

    public static final void saveState() {
        RecordStorage.writeByte((byte) level, false);
        RecordStorage.writeByte((byte) score, false);
        RecordStorage.writeByte((byte) cursor, false);
        RecordStorage.writeByte((byte) pocketIndex, false);
        for (int i = 0; i < ballTotal; i++) {
            RecordStorage.writeByte((byte) slots[i], false);
        }
    }

    public static final int getCursor() {
        return cursor;
    }

    public static final void advance() {
        cursor++;

        // Reaching the end of the sequence resets the board and saves the record store.
        if (cursor == ballTotal) {
            if (ActionQueue.getMatchWinner() == 0) {
                ActionQueue.getShotEvent().addFlags(262144);
                ActionQueue.getCurrent().addFlags(2097152);
                MainCanvas.gameField.playSound(LayoutEngine.getPlayerType(1), 1);
            }

            restart();
            RecordStorage.save();
        }
    }

    public static final int reset() {
        resetCounter = 0;
        slots = new int[ballTotal];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }
        cursor = 0;
        pocketIndex = 0;
        // resetCounter is zeroed and then incremented, so each call returns 1.
        resetCounter++;
        Options.canContinue = false;
        return resetCounter;
    }

    public static final void restart() {
        reset();
    }
}
