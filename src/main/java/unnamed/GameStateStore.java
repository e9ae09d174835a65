/*
 * Holds the saved game state in static fields and moves it to and from RecordStorage. captureState
 * copies the live ball positions, pair, streak and alternate values into the fields and saves.
 * reset clears them and saves. load and save read and write the fields in one fixed order.
 * computeSize fills defaults and returns a byte total of the record.
 */
package unnamed;

public final class GameStateStore {
    /**
     * Only computeSize uses this; it holds the running byte total.
     */
    private static int sizeCounter;

    // Persistent save fields (read/written by load() and save())
    public static int activeIndex;
    public static int secondaryIndex;
    public static int[] pairValues;
    public static int[] levelValues;
    public static int[] altValues;
    public static int extraCode;
    public static int flags;
    public static int phase;

    public static int[] itemIds;
    public static int[] itemCodes;
    public static boolean[] itemActive;

    static {
        activeIndex = 0;
        secondaryIndex = 0;
        pairValues = new int[2];
        levelValues = new int[2];
        altValues = new int[2];
        // extraCode and flags start at -1 and are not changed by reset.
        extraCode = -1;
        flags = -1;
        phase = 0;
        itemIds = new int[16];
        itemCodes = new int[16];
        itemActive = new boolean[16];
    }

    /**
     * The read order and widths must match save exactly: byte, byte, six ints, byte, two ints,
     * then 16 triples of (int, int, boolean). Any change must be made in both methods.
     */
    public static final void load() {
        // – activeIndex
        activeIndex = RecordStorage.readByte();
        // – secondaryIndex
        secondaryIndex = RecordStorage.readByte();
        // – pairValues[0,1]
        pairValues[0] = RecordStorage.readInt();
        pairValues[1] = RecordStorage.readInt();
        // – levelValues[0,1]
        levelValues[0] = RecordStorage.readInt();
        levelValues[1] = RecordStorage.readInt();
        // – altValues[0,1]
        altValues[0] = RecordStorage.readInt();
        altValues[1] = RecordStorage.readInt();
        // – extraCode
        extraCode = RecordStorage.readByte();
        // – flags
        flags = RecordStorage.readInt();
        // – phase
        phase = RecordStorage.readInt();
        // – 16 item entries × 3 fields (id=int, code=int, active=bool)
        for (int i = 0; i < 16; i++) {
            itemIds[i]     = RecordStorage.readInt();
            itemCodes[i]   = RecordStorage.readInt();
            itemActive[i]  = RecordStorage.readBoolean();
        }
    }

    /**
     * The byte fields are cast to byte, so only their low 8 bits are written; for example, 200 is
     * stored as the bit pattern of -56.
     */
    public static final void save() {
        // -- activeIndex
        RecordStorage.writeByte((byte) activeIndex, false);
        // -- secondaryIndex
        RecordStorage.writeByte((byte) secondaryIndex, false);
        // -- pairValues[0,1]
        RecordStorage.writeInt(pairValues[0], false);
        RecordStorage.writeInt(pairValues[1], false);
        // -- levelValues[0,1]
        RecordStorage.writeInt(levelValues[0], false);
        RecordStorage.writeInt(levelValues[1], false);
        // -- altValues[0,1]
        RecordStorage.writeInt(altValues[0], false);
        RecordStorage.writeInt(altValues[1], false);
        // -- extraCode
        RecordStorage.writeByte((byte) extraCode, false);
        // -- flags
        RecordStorage.writeInt(flags, false);
        // -- phase
        RecordStorage.writeInt(phase, false);
        // -- 16 item entries
        for (int i = 0; i < 16; i++) {
            RecordStorage.writeInt(itemIds[i], false);
            RecordStorage.writeInt(itemCodes[i], false);
            RecordStorage.writeBoolean(itemActive[i], false);
        }
    }

    /**
     * Assumes balls has at least 16 entries. Each ball's x and y are stored as itemIds and
     * itemCodes.
     */
    public static final void captureState(Ball[] balls, int index,
            int[] pairs, int[] alts, int code, Event event, int phaseBits) {
        Options.canContinue = true;
        // canContinue is set before this check, so it becomes true even when a mode other than 0
        // skips the capture.
        if (LayoutEngine.getGameMode(-1) != 0) {
            return;
        }
        boolean active = false;
        for (int i = 0; i < 16; i++) {
            // A ball is marked active only when its z is above -1000; active is reset after each
            // ball so the flag never carries over to the next ball.
            if (balls[i].pos.z > -1000) {
                active = true;
            }
            itemIds[i] = balls[i].pos.x;
            itemCodes[i] = balls[i].pos.y;
            itemActive[i] = active;
            active = false;
        }
        pairValues[0] = pairs[0];
        pairValues[1] = pairs[1];
        levelValues[0] = LayoutEngine.getPlayer(0).streak;
        levelValues[1] = LayoutEngine.getPlayer(1).streak;
        altValues[0] = alts[0];
        altValues[1] = alts[1];
        activeIndex = index;
        extraCode = code;
        flags = event.flags;
        // At most one extra bit is added: the lag-setup bit wins over the break-shot bit.
        if (ActionQueue.getLagSetup() != null) {
            flags |= 0x8000000;
        } else if (ActionQueue.isBreakShot()) {
            flags |= 0x40000;
        }
        phase = phaseBits;
        RecordStorage.save();
    }

    /**
     * Clears the fields and saves at once, but leaves extraCode and flags as they were.
     */
    public static final void reset() {
        Options.canContinue = false;
        for (int i = 0; i < 16; i++) {
            itemIds[i] = 0;
            itemCodes[i] = 0;
            itemActive[i] = true;
        }
        // phase is read back from LayoutEngine after setPhase(0), so it stores whatever value the
        // engine holds.
        LayoutEngine.setPhase(0);
        LayoutEngine.setMode(1);
        phase = LayoutEngine.getPhase();
        activeIndex = 0;
        secondaryIndex = 0;
        pairValues[0] = 0;
        pairValues[1] = 0;
        levelValues[0] = 0;
        levelValues[1] = 0;
        altValues[0] = 0;
        altValues[1] = 0;
        RecordStorage.save();
    }

    // Resets the fields to defaults and returns the summed size of the record
    public static final int computeSize() {
        // The total counts 4 per int and 1 per byte or boolean and adds up to 184: 16 × 9 = 144,
        // plus the fixed increments that follow.
        sizeCounter = 0;
        for (int i = 0; i < 16; i++) {
            itemIds[i] = 0;
            sizeCounter += 4;
            itemCodes[i] = 0;
            sizeCounter += 4;
            itemActive[i] = true;
            sizeCounter++;
        }
        activeIndex = 0;
        sizeCounter++;
        secondaryIndex = 0;
        sizeCounter++;
        sizeCounter++;
        pairValues[0] = 0;
        sizeCounter += 4;
        pairValues[1] = 0;
        sizeCounter += 4;
        levelValues[0] = 0;
        sizeCounter += 4;
        levelValues[1] = 0;
        sizeCounter += 4;
        altValues[0] = 0;
        sizeCounter += 4;
        altValues[1] = 0;
        sizeCounter += 4;
        extraCode = 4;
        sizeCounter++;
        flags = -1;
        sizeCounter += 4;
        phase = 0;
        sizeCounter += 4;
        sizeCounter += 4;
        return sizeCounter;
    }
}
