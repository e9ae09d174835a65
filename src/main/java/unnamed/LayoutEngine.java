/*
 * Places balls on a billiards table for racks, ball-in-hand, fixed formations and saved positions,
 * and packs the rule state (slot targets, groups, free shot, mode, phase) into one int, stateBits.
 * initLayout caches the table extents from BilliardsScreen.tableDimensions and must run first,
 * since every placement method reads them. applyLayout is the main entry: layoutMode bits choose a
 * rerack, a restore from GameStateStore or lifting balls off the table, the mode picks the target
 * mask, game mode 2 lays out a formation, and the simulation, power rows and ShotPlanner are then
 * refreshed. captureLayout and restoreLayout share the snapshots array and copy only the first
 * activeCount balls. A small two-slot players array holds per-player state, indexed by
 * currentIndex.
 */
package unnamed;

public final class LayoutEngine {
    /**
     * Row of each of the 15 rack slots (index slot-1); row r holds r+1 slots, so the rows fill a
     * triangle of 1+2+3+4+5 positions.
     */
    private static final int[] slotRow = new int[] { 0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4 };
    /**
     * Column of each rack slot within its row, from 0 up to the row number; racks turn it into x =
     * 2070*col - 1035*row, so every row is centred on x 0, e.g. row 2 gives -2070, 0, 2070.
     */
    private static final int[] slotCol = new int[] { 0, 0, 1, 0, 1, 2, 0, 1, 2, 3, 0, 1, 2, 3, 4 };
    /**
     * Ball number for each slot of the 15-ball rack; ball 1 is at the apex and ball 8 in slot 5,
     * the middle of the third row.
     */
    public static final int[] slotOrder = new int[] { 1, 9, 2, 3, 8, 10, 11, 4, 12, 5, 6, 13, 14, 7, 15 };
    /**
     * Ball number per slot for the short rack: only numbers below 10 are placed, which puts balls
     * 1-9 in slots 1-6, 8, 9 and 13 with ball 9 in slot 5, and lifts balls 10-15.
     */
    private static final int[] slotOrderAlt = new int[] { 1, 2, 3, 4, 9, 5, 10, 6, 7, 11, 12, 13, 8, 14, 15 };
    public static final int[] palette = new int[] { 16777215, 16763904, 4210943, 16719904, 10027212, 16737792, 39219,
            10027059, 4210752, 16763904 };
    /**
     * Fourteen offsets derived from the table size in initLayout; runAutoSequence reads offsets[1]
     * as the y for a mass-0 ball.
     */
    public static int[] offsets;
    /**
     * Table extents cached by initLayout; constrainBall clamps x into [-fieldWidth+128,
     * fieldWidth-128], so positions span both signs around a centre of 0.
     */
    private static int fieldWidth;
    private static int fieldHeight;
    /**
     * Half and quarter extents come from right shifts, e.g. fieldWidth 30000 gives halfWidth 15000
     * and quarterWidth 7500; several formations place balls on these lines.
     */
    private static int halfWidth;
    private static int halfHeight;
    private static int quarterWidth;
    private static int quarterHeight;
    /**
     * Return value of applyFormation; it is set to 16 whichever formation was chosen.
     */
    private static int placedCount;
    /**
     * Eighteen rows of three values each, with 100 in the first column of every row.
     */
    public static final int[][] penaltyTable;
    public static final int[][] bonusTable;
    public static final int[] fixedFlags;
    public static final int[] potScores;
    public static int selectedIndex;
    public static int formation;
    /**
     * Number of players entries in use; players has room for two, so setPlayerCount and every loop
     * here rely on it being at most 2.
     */
    public static int playerCount;
    /**
     * Index of the player whose turn it is, used by getCurrentPlayer, getInputMode and
     * captureLayout; setCurrentIndex does no range check.
     */
    private static int currentIndex;
    /**
     * Created with length 2 by the first setPlayerCount call; entries are filled lazily and reused
     * by later calls.
     */
    private static PlayerState[] players;
    public static int stateSlot;
    public static int levelIndex;
    /**
     * Number of leading balls applyLayout treats as in play, 10 when mode is 0 and 16 otherwise;
     * captureLayout and restoreLayout copy exactly this many, and ShotPlanner is initialised with
     * it.
     */
    public static int activeCount;
    public static int activePlayer;
    /**
     * Packed rule state: bits 0-15 a slot target mask, bits 21-23 the slot group, bit 24 set for
     * game mode 3, bit 25 the free-shot flag, bits 26-28 the mode and bits 29-31 the phase, which
     * getGameMode reads back.
     */
    private static int stateBits;
    /**
     * One Track per ball, created on the first captureLayout; while it is null restoreLayout does
     * nothing.
     */
    public static Track[] snapshots;
    public static int savedState;
    public static int savedLevel;
    /**
     * Bit flags for applyLayout: 2 or 4 rerack, 4 also forcing the short rack, 16 restores from
     * GameStateStore, 1 lifts the active balls off the table.
     */
    public static int layoutMode;
    public static int potStreak;

    static {
        penaltyTable = new int[][] { { 100, 3000, 11600 }, { 100, 300, 1350 }, { 100, 3375, 3300 },
                { 100, 11000, 19600 }, { 100, 3000, 7350 }, { 100, 2000, 4000 }, { 100, 2500, 6800 },
                { 100, 6000, 15000 }, { 100, 2000, 5600 }, { 100, 1500, 3800 }, { 100, 4000, 7000 },
                { 100, 3000, 6500 }, { 100, 4000, 7000 }, { 100, 1000, 1500 }, { 100, 200, 450 }, { 100, 450, 900 },
                { 100, 450, 900 }, { 100, 450, 900 } };
        bonusTable = new int[][] { { 2000, 5000, 12000 }, { 2000, 5000, 12000 }, { 2000, 5000, 12000 } };
        fixedFlags = new int[] { 0, 0, 0, 1, 1, 0, 1, 1, 1, 0, 1, 1, 0, 0, 0, 0 };
        potScores = new int[] { 100, 100, 100, 150, 150, 500 };
        selectedIndex = 0;
        stateSlot = 0;
        activeCount = 0;
        snapshots = null;
        savedState = 0;
        savedLevel = 0;
        layoutMode = 0;
    }

    /**
     * Offsets multiply before dividing and Java truncates toward zero, e.g. tableDimensions[1]
     * 15000 gives offsets[1] = -60000/7 = -8571.
     */
    public static final void initLayout() {
        fieldWidth = BilliardsScreen.tableDimensions[0];
        fieldHeight = BilliardsScreen.tableDimensions[1];
        halfWidth = fieldWidth >> 1;
        halfHeight = fieldHeight >> 1;
        quarterWidth = halfWidth >> 1;
        quarterHeight = halfHeight >> 1;
        offsets = new int[14];
        offsets[0] = -BilliardsScreen.tableDimensions[0] * 11 / 60;
        offsets[1] = -BilliardsScreen.tableDimensions[1] * 4 / 7;
        offsets[2] = -BilliardsScreen.tableDimensions[0] * 11 / 30;
        offsets[3] = -BilliardsScreen.tableDimensions[1] * 4 / 7;
        offsets[4] = BilliardsScreen.tableDimensions[0] * 11 / 30;
        offsets[5] = offsets[3];
        offsets[6] = 0;
        offsets[7] = offsets[3];
        offsets[8] = 0;
        offsets[9] = 0;
        offsets[10] = 0;
        offsets[11] = BilliardsScreen.tableDimensions[1] / 2;
        offsets[12] = 0;
        offsets[13] = BilliardsScreen.tableDimensions[1] * 5 / 6;
        // Creates both PlayerState entries on first use and zeroes their bonus.
        setPlayerCount(2);
    }

    /**
     * Clamps a ball-in-hand position to the table minus a 128 margin on a separate Vec2 copy,
     * hands that copy to addOffset, and records in GameScreen.ballInHandShown whether the spot is
     * clear.
     */
    public static final void constrainBall(Ball ball) {
        Vec2 clamped;
        (clamped = new Vec2()).set(ball.pos);
        int maxY;
        // Menu type 0 confines y to the negative end: with fieldHeight 20000, maxY is -11000, so y
        // stays in [-19872, -11000]; otherwise the whole length minus the margin is allowed.
        if (GameScreen.menuType == 0) {
            maxY = -(fieldHeight >> 1) - 1000;
        } else {
            maxY = (fieldHeight - 128);
        }

        int y = clamped.y;
        int x = clamped.x;
        if (y < (-fieldHeight + 128)) {
            clamped.y = (-fieldHeight + 128);
        } else if (y > maxY) {
            clamped.y = maxY;
        }

        if (x > (fieldWidth - 128)) {
            clamped.x = (fieldWidth - 128);
        } else if (x < (-fieldWidth + 128)) {
            clamped.x = (-fieldWidth + 128);
        }

        ball.addOffset(clamped);
        // Evaluated after the move, so the flag reflects the clamped spot.
        GameScreen.ballInHandShown = GameScreen.isPathClear(ball);
    }

    /**
     * Only modes 0-2 respot; the switch falls through into an empty default, so modes 3-7 leave
     * the ball untouched.
     */
    public static final void respotBall(Ball ball) {
        switch (getMode(-1)) {
            case 0:
            case 1:
            case 2:
                runAutoSequence(ball);
            default:
        }
    }

    /**
     * Stops the ball at (0, two-thirds of fieldHeight) and clears flag bits 1-3 (mask -15 is ~14),
     * the bits lifted balls carry.
     */
    private static void runAutoSequence(Ball ball) {
        ball.flags &= -15;
        ball.addPosition(0, fieldHeight * 2 / 3, -1000);
        ball.setVelocityXY(0, 0);
        PowerGauge.lockRow(ball.mass);

        // A mass-0 ball skips the overlap search: it gets a random x whose sign comes from its
        // parity, e.g. 4 becomes -4 and 7 stays 7, at y offsets[1].
        if (ball.mass == 0) {
            int offsetX;
            if(((offsetX = MathUtil.random(fieldWidth, true)) & 1) == 0) {
                offsetX = -offsetX;
            }
            ball.addPosition(offsetX, offsets[1], -1000);
            return;
        }

        int direction = 1;

        // Step along the table until the ball no longer overlaps another one
        while (!GameScreen.isPathClear(ball)) {
            // With fieldHeight 21000 the ball tries y 14000, 17000 and 20000; 20000 passes the
            // limit 18930, so it restarts at 14000 and then steps down by 3000.
            ball.pos.y += 3000 * direction;
            if (ball.pos.y > fieldHeight - 2070) {
                ball.pos.y = fieldHeight * 2 / 3;
                direction = -1;
            }
        }
    }

    /**
     * Returns the whole packed word, not only the phase bits.
     */
    public static final int getPhase() {
        return stateBits;
    }

    /**
     * Replaces every field at once, as the restore path of applyLayout and formation 1 do.
     */
    public static final void setStateBits(int stateBits) {
        LayoutEngine.stateBits = stateBits;
    }

    // Phase is stored in bits 29-31 of stateBits
    public static final void setPhase(int phase) {
        // 536870911 is 0x1FFFFFFF, keeping bits 0-28; phase<<29 keeps only the low three bits of
        // phase, e.g. phase 8 adds nothing.
        stateBits = stateBits & 536870911 | phase << 29;
    }

    /**
     * Reads bits 29-31, the field setPhase writes; -1 means use stateBits, so the all-ones word
     * itself cannot be tested, and the unsigned shift keeps the result in 0-7 even when bit 31
     * makes the word negative.
     */
    public static final int getGameMode(int value) {
        if (value == -1) {
            value = stateBits;
        }

        return (value & -536870912) >>> 29;
    }

    // Mode is stored in bits 26-28 of stateBits
    public static final void setMode(int mode) {
        // -469762049 is ~0x1C000000, clearing bits 26-28 before mode is ORed in; mode is not
        // masked, so only values 0-7 stay inside the field.
        stateBits = stateBits & -469762049 | mode << 26;
    }

    public static final int getMode(int value) {
        if (value == -1) {
            value = stateBits;
        }

        // 469762048 is 0x1C000000; stored mode 2 reads as 0x08000000, which shifts back to 2.
        return (value & 469762048) >>> 26;
    }

    /**
     * Stores group in bits 21-23 unmasked and rewrites the slot mask to match: 0x200000 sets bits
     * 1-7 and clears 8-15, 0x400000 sets 9-15 and clears 1-8, 0x800000 leaves only bit 8 of bits
     * 1-15 and ORs the previous group bits back in, and any other group sets 1-7 and 9-15 with bit
     * 8 clear; bit 0 is never touched.
     */
    public static final void setSlotGroup(int group) {
        // Old group bits, needed only by the 0x800000 case.
        int groupBits = stateBits & 0xE00000;
        stateBits &= ~0xe00000;
        stateBits |= group;

        if ((stateBits & 0xE00000) == 2097152) {
            stateBits &= ~0xff00;
            stateBits |= 0xfe;
        } else if ((stateBits & 0xE00000) == 4194304) {
            stateBits &= ~0x1fe;
            stateBits |= 0xfe00;
        } else if ((stateBits & 0xE00000) == 8388608) {
            stateBits &= ~0xfefe;
            stateBits |= 0x100;
            stateBits |= groupBits;
        } else {
            stateBits &= ~0x100;
            stateBits |= 0xfe;
            stateBits |= 0xfe00;
        }
    }

    /**
     * groupBits is the complement of the current group bits, so isGroupOne on it is true when the
     * current group is 0x400000, which switches to 0x200000 with slotBit covering bits 1-7; a
     * current 0x200000 switches to 0x400000 with bits 9-15; otherwise slotBit stays bit 8.
     */
    public static final void setTargetMask(int slots) {
        int slotBit = 256;
        int groupBits = (stateBits ^ 0xe00000) & 0xe00000;

        if (isGroupOne(groupBits)) {
            setSlotGroup(2097152);
            slotBit = 254;
        } else if (isGroupTwo(groupBits)) {
            setSlotGroup(4194304);
            slotBit = 65024;
        }

        int masked = slots & slotBit;
        // When slots holds none of those bits, group 0x800000 is applied and the complemented old
        // bits are ORed in; from 0x200000 this ends with bits 21-23 at 0xC00000 and only bit 8
        // left in the slot mask.
        if (masked == 0) {
            setSlotGroup(8388608);
            stateBits |= groupBits;
        }
    }

    /**
     * Sets bit 25, the bit isFreeShot tests and clearFreeShot clears.
     */
    public static final void flagFoul() {
        stateBits |= 33554432;
    }

    public static final void clearFreeShot() {
        stateBits &= -33554433;
    }

    public static final void setSingleSlot(int slot) {
        // -65535 is ~0xFFFE, so bit 0 and bits 16 up survive while bits 1-15 are replaced by the
        // single slot, e.g. slot 5 gives 0x20.
        stateBits = stateBits & -65535 | 1 << slot;
    }

    /**
     * Checks bits 21-22 only (6291456 is 0x600000): true when bit 21 is set and bit 22 clear,
     * whatever bit 23 holds.
     */
    public static final boolean isGroupOne(int value) {
        if (value == -1) {
            value = stateBits;
        }

        if ((value & 6291456) == 2097152) {
            return true;
        }

        return false;
    }

    /**
     * True when bit 22 is set and bit 21 clear.
     */
    public static final boolean isGroupTwo(int value) {
        if (value == -1) {
            value = stateBits;
        }

        if ((value & 6291456) == 4194304) {
            return true;
        }

        return false;
    }

    /**
     * True when bits 21 and 22 are both set, the group applyLayout selects for nonzero modes.
     */
    public static final boolean isGroupOpen(int value) {
        if (value == -1) {
            value = stateBits;
        }

        if ((value & 6291456) == 6291456) {
            return true;
        }

        return false;
    }

    /**
     * Tests bit 23 alone, which setSlotGroup(0x800000) sets.
     */
    public static final boolean isGroupEight(int value) {
        if (value == -1) {
            value = stateBits;
        }

        if ((value & 8388608) == 8388608) {
            return true;
        }

        return false;
    }

    /**
     * -1 as bits reads stateBits; the shift uses only the low five bits of bit, so 33 tests bit 1.
     */
    public static final boolean testBit(int bit, int bits) {
        if (bits == -1) {
            bits = stateBits;
        }

        if ((bits & 1 << bit) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Tests bit 25 (33554432).
     */
    public static final boolean isFreeShot(int value) {
        if (value == -1) {
            value = stateBits;
        }

        if ((value & 33554432) == 33554432) {
            return true;
        }

        return false;
    }

    /**
     * shotPhase becomes 4 before the aim-lock check, so an early return still changes it; layout
     * -1 reuses the previous layoutMode, and force skips the aim-lock check.
     */
    public static final void applyLayout(Ball[] balls, int layout, boolean force) {
        GameScreen.shotPhase = 4;
        if (layout != -1) {
            layoutMode = layout;
        }

        if (!force) {
            if (BilliardsScreen.isAimLocked()) {
                return;
            }
        }

        // Bit 2 or 4 reracks: the first ball is respotted and reset before the others are laid
        // out.
        if ((layoutMode & 6) != 0) {
            respotBall(balls[0]);
            balls[0].setVelocityXY(0, 0);
            balls[0].setSpin(0, 0);
            balls[0].setRadius(1000);
            balls[0].setColorIndex(0);
            balls[0].flags = 0;
            Vec2 rackPos = new Vec2();
            // Game mode 2 always uses rack mode 1, so it takes the 15-ball branch unless
            // layoutMode bit 4 is set.
            int rackMode = getMode(-1);
            if (getGameMode(-1) == 2) {
                rackMode = 1;
            }

            // The short rack is used whenever the rack mode is neither 1 nor 2, or bit 4 forces
            // it.
            if (rackMode != 2 && rackMode != 1 || (layoutMode & 4) != 0) {
                for (int slot = 1; slot < 16; ++slot) {
                    int ballIndex;
                    if ((ballIndex = slotOrderAlt[slot - 1]) < 10) {
                        // Integer arithmetic runs left to right: y adds 1795 for row 1 and 3590
                        // for row 2, so slot 5 (row 2, column 1) lands at (0, fieldHeight/3 +
                        // 3590).
                        rackPos.set(

                                2070 * slotCol[slot - 1]
                                        - 1035 * slotRow[slot - 1],
                                fieldHeight / 3 + slotRow[slot - 1]
                                        * 1035 * 2 * 222 / 256,
                                -1000);
                        balls[ballIndex].addOffset(rackPos);
                        balls[ballIndex].setVelocityXY(0, 0);
                        balls[ballIndex].setRadius(1000);
                        balls[ballIndex].setColorIndex(ballIndex);
                        balls[ballIndex].flags = 0;
                        // Ball 9 gets kind 1 and colour index 1; every other placed ball keeps its
                        // number as colour index with kind 2.
                        if (ballIndex == 9) {
                            balls[ballIndex].setKind(1);
                            balls[ballIndex].setColorIndex(ballIndex - 8);
                        } else {
                            balls[ballIndex].setKind(2);
                        }
                    } else {
                        // Balls 10-15 go to z 5000 with flag bits 1-3 (14), the same marking
                        // applyFormation gives unplaced balls.
                        balls[ballIndex].setPosition(0, 0, 5000);
                        balls[ballIndex].flags |= 14;
                        balls[ballIndex].setKind(0);
                    }
                }
            } else {
                int ballIndex = 0;

                for (int slot = 1; slot < 16; ++slot) {
                    ballIndex = slotOrder[slot - 1];
                    rackPos.set(

                            2070 * slotCol[slot - 1]
                                    - 1035 * slotRow[slot - 1],
                            fieldHeight / 3 + slotRow[slot - 1]
                                    * 2070 * 222 / 256,
                            -1000);
                    balls[ballIndex].addOffset(rackPos);
                    balls[ballIndex].setVelocityXY(0, 0);
                    balls[ballIndex].setRadius(1000);
                    // Kind 0 is the default here; the rack mode 1 branches below override it.
                    balls[ballIndex].setKind(0);
                    // Rack mode 2 colours by group only (ball 8 colour 8, balls 1-7 colour 3,
                    // balls 9-15 colour 1, all kind 0); rack mode 1 keeps colour = number for 1-8
                    // with kind 2 and maps 9-15 to colours 1-7 with kind 1.
                    if (ballIndex == 8) {
                        if (rackMode == 2) {
                            balls[ballIndex].setColorIndex(8);
                            balls[ballIndex].setKind(0);
                        } else {
                            balls[ballIndex].setColorIndex(ballIndex);
                            balls[ballIndex].setKind(2);
                        }
                    } else if (ballIndex < 8) {
                        if (rackMode == 2) {
                            balls[ballIndex].setColorIndex(3);
                        } else {
                            balls[ballIndex].setColorIndex(ballIndex);
                            balls[ballIndex].setKind(2);
                        }
                    } else if (rackMode == 2) {
                        balls[ballIndex].setColorIndex(1);
                    } else {
                        balls[ballIndex].setColorIndex(ballIndex - 8);
                        balls[ballIndex].setKind(1);
                    }

                    balls[ballIndex].flags = 0;
                }
            }
        }

        // Bit 16 restores a saved position: the whole state word is replaced, balls marked in
        // itemActive are lifted, and the rest take x from itemIds and y from itemCodes, each
        // adding its bit to activeMask.
        if ((layoutMode & 16) != 0) {
            setStateBits(GameStateStore.phase);
            int activeMask = 0;

            for (int i = 0; i < 16; ++i) {
                int posX;
                int posY;
                int posZ;
                if (GameStateStore.itemActive[i]) {
                    posX = 0;
                    posY = 0;
                    posZ = 5000;
                    balls[i].flags |= 14;
                    BilliardsScreen.simBalls[i].flags |= 14;
                } else {
                    posX = GameStateStore.itemIds[i];
                    posY = GameStateStore.itemCodes[i];
                    posZ = -1000;
                    activeMask |= 1 << i;
                    balls[i].flags = 0;
                    BilliardsScreen.simBalls[i].flags = 0;
                }

                balls[i].addPosition(posX, posY, posZ);
            }

            GameScreen.assignTarget(activeMask);
            // Mode 0 uses balls 0-9, any other mode all 16.
            if (getMode(-1) == 0) {
                activeCount = 10;
            } else {
                activeCount = 16;
            }
        } else if (getMode(-1) == 0) {
            setSingleSlot(1);
            GameScreen.target = 1;
            activeCount = 10;
        } else {
            setSlotGroup(6291456);
            activeCount = 16;
        }

        // applyFormation may rewrite the slot mask chosen above, so it runs after that choice.
        if (getGameMode(-1) == 2 || getGameMode(-1) == 3) {
            GameHud.resetMenuLabels();
            if (getGameMode(-1) == 2) {
                applyFormation(formation, balls);
                activeCount = 16;
                GameScreen.chooseTarget(-1);
            }
        }

        // Bit 1 lifts the first activeCount balls with flags exactly 14; it runs after the rack,
        // so it overrides it.
        if ((layoutMode & 1) != 0) {
            for (int i = 0; i < activeCount; ++i) {
                balls[i].setPosition(0, 0, 5000);
                balls[i].flags = 14;
            }
        }

        // Positions are final here; ShotPlanner receives activeCount, 6 with the pocket tables,
        // and 1000, the radius every racked ball was given.
        GameScreen.syncSimBalls();
        PowerGauge.resetRows();
        ShotPlanner.initialize(activeCount, 6, BilliardsScreen.pocketPositions, BilliardsScreen.pocketNormals,
                BilliardsScreen.balls, 1000);
        // Bit 24 is set last, after a restore may have replaced the state word.
        if (getGameMode(-1) == 3) {
            stateBits |= 16777216;
        }

    }

    /**
     * Sixteen Track objects, each built with its ball index.
     */
    private static void initSnapshots() {
        snapshots = new Track[16];

        for (int i = 0; i < 16; ++i) {
            snapshots[i] = new Track(i);
        }

    }

    /**
     * Copies position, velocity, flags and spin of the first activeCount balls, keeps the state
     * word and the current player's streak, and passes all three to ItemRecord.write with index 0;
     * entries from activeCount to 15 keep whatever an earlier capture left.
     */
    public static final void captureLayout(Ball[] balls) {
        if (snapshots == null) {
            initSnapshots();
        }

        for (int i = 0; i < activeCount; ++i) {
            snapshots[i].primary.set(balls[i].pos);
            snapshots[i].secondary.set(balls[i].vel);
            snapshots[i].bits = balls[i].flags;
            snapshots[i].spin = balls[i].spin;
            snapshots[i].spinX = balls[i].spinX;
            snapshots[i].spinY = balls[i].spinY;
        }

        savedState = stateBits;
        savedLevel = getCurrentPlayer().streak;
        ItemRecord writer = new ItemRecord();
        writer.extras = new byte[1][];
        writer.write(0, savedState, savedLevel, snapshots);
    }

    /**
     * Copies back the first activeCount entries of saved, so saved needs at least that many; it
     * returns while snapshots is still null even when saved is given, does not restore the state
     * word, and resets each targetIndex to -1.
     */
    public static final void restoreLayout(Ball[] balls, Track[] saved) {
        if (snapshots == null) {
            return;
        }

        for (int i = 0; i < activeCount; ++i) {
            balls[i].pos.set(saved[i].primary);
            balls[i].setVelocity(saved[i].secondary);
            balls[i].flags = saved[i].bits;
            balls[i].spin = saved[i].spin;
            balls[i].spinX = saved[i].spinX;
            balls[i].spinY = saved[i].spinY;
            balls[i].targetIndex = -1;
        }

    }

    /**
     * Lays out formation 0-14; an id outside that range places nothing and leaves every ball
     * lifted. Some cases also set the slot mask or state bits, and the result is always 16.
     */
    private static final int applyFormation(int formationId, Ball[] balls) {
        Vec2 rackPos = new Vec2();

        // Lift every ball off the table; the ones placed below are put back down
        for (int i = balls.length - 1; i >= 0; --i) {
            balls[i].pos.z = 5000;
        }

        switch (formationId) {
            case 0:
                balls[0].addPosition(0, halfHeight, -1000);
                balls[1].addPosition(-fieldWidth + 2031, 0, -1000);
                balls[2].addPosition(-fieldWidth + 2031, -fieldHeight + 2031, -1000);
                balls[3].addPosition(fieldWidth - 2031, 0, -1000);
                balls[4].addPosition(fieldWidth - 2031, -fieldHeight + 2031, -1000);
                balls[5].addPosition(-fieldWidth + 2031, fieldHeight - 2031, -1000);
                balls[6].addPosition(fieldWidth - 2031, fieldHeight - 2031, -1000);
                break;
            case 1:
                balls[0].addPosition(halfWidth + 2070, -6210, -1000);
                balls[2].addPosition(-fieldWidth + 4140, -fieldHeight / 2, -1000);
                balls[3].addPosition(0, 0, -1000);
                balls[4].addPosition(-fieldWidth + 4140, fieldHeight / 2, -1000);
                // ^ binds tighter than |, so this toggles bit 1 and then sets bit 2.
                setStateBits(stateBits ^ 2 | 4);
                break;
            case 2:
                balls[0].addPosition(fieldWidth - 4062, fieldHeight - 4062, -1000);
                balls[1].addPosition(fieldWidth, -fieldHeight, -1000);
                balls[2].addPosition(-halfWidth, -halfHeight - 2031, -1000);
                balls[3].addPosition(-halfWidth, -halfHeight + 2031, -1000);
                balls[4].addPosition(fieldWidth - 4062, 0, -1000);
                balls[5].addPosition(fieldWidth - 2031, 0, -1000);
                break;
            case 3:
                balls[0].addPosition(0, -halfHeight, -1000);
                balls[1].addPosition(-fieldWidth + 2031, 0, -1000);
                balls[2].addPosition(fieldWidth - 2031, 0, -1000);
                balls[3].addPosition(-fieldWidth + 2031, -fieldHeight + 2031, -1000);
                balls[4].addPosition(-fieldWidth + 2031, fieldHeight - 2031, -1000);
                balls[5].addPosition(fieldWidth - 2031, -fieldHeight + 2031, -1000);
                balls[6].addPosition(fieldWidth - 2031, fieldHeight - 2031, -1000);
                balls[7].addPosition(0, halfHeight, -1000);
                balls[8].addPosition(0, 0, -1000);
                break;
            case 4:
                balls[0].addPosition(0, -halfHeight, -1000);
                int index;
                // Six balls fill rack slots 1-6 (rows 0-2) with the apex at fieldHeight/2; the
                // loop leaves index at 7, so balls 7 and 8 are placed next.
                for (index = 1; index < 7; ++index) {
                    rackPos.set(

                            2070 * slotCol[index - 1]
                                    - 1035 * slotRow[index - 1],
                            fieldHeight / 2 + slotRow[index - 1]
                                    * 2070 * 222 / 256,
                            -1000);
                    balls[index].addOffset(rackPos);
                }

                balls[index++].addPosition(0, fieldHeight - 4140, -1000);
                balls[index].addPosition(-fieldWidth + 2031, fieldHeight - 2031, -1000);
                break;
            case 5:
                balls[0].addPosition(fieldWidth - 2031, fieldHeight - 4140, -1000);
                balls[1].addPosition(0, -halfHeight + 1000, -1000);
                balls[2].addPosition(-fieldWidth + 2031, 0, -1000);
                balls[3].addPosition(0, -halfHeight - 2070, -1000);
                balls[4].addPosition(fieldWidth - 2031, 4140, -1000);
                balls[5].addPosition(0, halfHeight + 2070, -1000);
                balls[6].addPosition(0, halfHeight - 1000, -1000);
                balls[8].addPosition(-fieldWidth + 2031, fieldHeight - 6210, -1000);
                break;
            case 6:
                balls[0].addPosition(-fieldWidth + 1035, -fieldHeight + 6210, -1000);
                balls[1].addPosition(fieldWidth - 1035, fieldHeight - 2070, -1000);
                balls[2].addPosition(fieldWidth - 3105, fieldHeight - 4140, -1000);
                balls[3].addPosition(fieldWidth - 5175, fieldHeight - 4140, -1000);
                balls[4].addPosition(fieldWidth - 5175, fieldHeight - 6210, -1000);
                balls[5].addPosition(fieldWidth - 7245, fieldHeight - 6210, -1000);
                break;
            case 7:
                balls[0].addPosition(0, 0, -1000);
                balls[1].addPosition(fieldWidth - 2031, fieldHeight - 2031, -1000);
                balls[2].addPosition(-fieldWidth + 4140, fieldHeight - 4140, -1000);
                balls[3].addPosition(-fieldWidth + 2031, 0, -1000);
                balls[4].addPosition(6210, -6210, -1000);
                balls[5].addPosition(-6210, -6210, -1000);
                balls[6].addPosition(-fieldWidth + 2031, -fieldHeight + 2031, -1000);
                balls[7].addPosition(fieldWidth - 2031, -fieldHeight + 2031, -1000);
                balls[8].addPosition(0, -halfHeight, -1000);
                balls[9].addPosition(0, halfHeight, -1000);
                balls[10].addPosition(fieldWidth - 2031, 0, -1000);
                // Selects group 0x200000, replacing the mask applyLayout chose.
                setSlotGroup(2097152);
                break;
            case 8:
                balls[0].addPosition(0, fieldHeight - 4140, -1000);
                balls[1].addPosition(-fieldWidth + 4140, -fieldHeight + 4140, -1000);
                balls[2].addPosition(fieldWidth - 2031, -2070, -1000);
                balls[3].addPosition(-fieldWidth + 2031, -2070, -1000);
                balls[4].addPosition(0, -fieldHeight + 2031, -1000);
                balls[5].addPosition(fieldWidth - 4140, -fieldHeight + 4140, -1000);
                balls[8].addPosition(-fieldWidth + 2070, fieldHeight - 2070, -1000);
                balls[9].addPosition(fieldWidth - 2070, fieldHeight - 2070, -1000);
                balls[10].addPosition(-fieldWidth + 1000, -fieldHeight + 1000, -1000);
                balls[11].addPosition(0, 0, -1000);
                balls[12].addPosition(fieldWidth, -fieldHeight, -1000);
                setSlotGroup(4194304);
                break;
            case 9:
                balls[0].addPosition(fieldWidth - 2070, fieldHeight - (halfHeight), -1000);
                // With halfHeight 10000 balls 5-9 stand on x 0 at y 15000, 5000, 0, -5000 and
                // -15000.
                balls[5].addPosition(0, (halfHeight) + ((halfHeight) >> 1), -1000);
                balls[6].addPosition(0, (halfHeight) - ((halfHeight) >> 1), -1000);
                balls[7].addPosition(0, 0, -1000);
                balls[8].addPosition(0, -(halfHeight) + ((halfHeight) >> 1), -1000);
                balls[9].addPosition(0, -(halfHeight) - ((halfHeight) >> 1), -1000);
                // Only slot 5 is targeted.
                setSingleSlot(5);
                break;
            case 10:
                balls[0].addPosition(-fieldWidth + 2031, -halfHeight, -1000);

                // Nine balls fill slots 1-9 (rows 0-3) from fieldHeight/3; index ends at 10, so
                // ball 10 goes to (0, fieldHeight-4140).
                for (index = 1; index < 10; ++index) {
                    rackPos.set(

                            2070 * slotCol[index - 1]
                                    - 1035 * slotRow[index - 1],
                            fieldHeight / 3 + slotRow[index - 1]
                                    * 2070 * 222 / 256,
                            -1000);
                    balls[index].addOffset(rackPos);
                }

                balls[index].addPosition(0, fieldHeight - 4140, -1000);
                setSlotGroup(2097152);
                break;
            case 11:
                balls[0].addPosition(0, -halfHeight + 2070, -1000);
                balls[1].addPosition(0, -fieldHeight + 4140, -1000);
                balls[2].addPosition(halfWidth, -halfHeight + 4140, -1000);
                balls[3].addPosition(-halfWidth, -halfHeight + 4140, -1000);
                balls[4].addPosition(fieldWidth - 2070, halfHeight, -1000);
                balls[5].addPosition(-fieldWidth + 2070, halfHeight, -1000);
                balls[6].addPosition(0, fieldHeight - 4140, -1000);
                break;
            case 12:
                balls[0].addPosition(0, -fieldHeight + 2031, -1000);
                // Eight balls in two columns at x ±quarterWidth and four rows.
                balls[1].addPosition(quarterWidth, -halfHeight - quarterHeight, -1000);
                balls[2].addPosition(-quarterWidth, -halfHeight - quarterHeight, -1000);
                balls[3].addPosition(quarterWidth, -quarterHeight, -1000);
                balls[4].addPosition(-quarterWidth, -quarterHeight, -1000);
                balls[5].addPosition(quarterWidth, quarterHeight, -1000);
                balls[6].addPosition(-quarterWidth, quarterHeight, -1000);
                balls[7].addPosition(quarterWidth, halfHeight + quarterHeight, -1000);
                balls[8].addPosition(-quarterWidth, halfHeight + quarterHeight, -1000);
                break;
            case 13:
                balls[0].addPosition(fieldWidth - 4062, -fieldHeight + 2031 + 2070, -1000);
                balls[1].addPosition(fieldWidth - 2031, fieldHeight - 2031, -1000);
                balls[2].addPosition(-fieldWidth + 2031, -fieldHeight + 2031, -1000);
                balls[3].addPosition(fieldWidth - 2031, -fieldHeight + 2031, -1000);
                balls[4].addPosition(-fieldWidth + 2031, -halfHeight, -1000);
                balls[5].addPosition(fieldWidth - 4062, -fieldHeight + 2031, -1000);
                balls[6].addPosition(fieldWidth - 2031, -4140, -1000);
                break;
            case 14:
                balls[0].addPosition(0, 0, -1000);
                // Balls 1-4 sit at the corners of a square of side 2*quarterHeight around ball 0;
                // quarterHeight gives x as well as y.
                balls[1].addPosition(quarterHeight, quarterHeight, -1000);
                balls[2].addPosition(-quarterHeight, quarterHeight, -1000);
                balls[3].addPosition(quarterHeight, -quarterHeight, -1000);
                balls[4].addPosition(-quarterHeight, -quarterHeight, -1000);
        }

        placedCount = 16;

        // Any ball still above z 0 gets flag bits 1-3, as lifted balls do in applyLayout.
        for (int i = balls.length - 1; i >= 0; --i) {
            if (balls[i].pos.z > 0) {
                balls[i].flags |= 14;
            }
        }

        return placedCount;
    }

    public static int getPlayerCount() {
        return playerCount;
    }

    /**
     * The array holds two players, so count must be 0-2; existing PlayerState objects are kept
     * with only their bonus zeroed, and entries at or above count are left as they are.
     */
    public static void setPlayerCount(int count) {
        playerCount = count;
        if (players == null) {
            players = new PlayerState[2];
        }

        for (int i = 0; i < playerCount; i++) {
            if (players[i] == null) {
                players[i] = new PlayerState(0, i);
            }
            players[i].bonus = 0;
        }
    }

    public static final void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * updateAll and tickAll touch only the first playerCount entries, so setPlayerCount must have
     * run first.
     */
    public static final void updateAll() {
        for (int i = 0; i < playerCount; i++) {
            players[i].reset();
        }
    }

    public static final void tickAll() {
        for (int i = 0; i < playerCount; i++) {
            players[i].resetCounters();
        }
    }

    public static final PlayerState getPlayer(int index) {
        return players[index];
    }

    public static final int getPlayerType(int index) {
        return players[index].type;
    }

    /**
     * The input mode is the player's bonus field, which setPlayerCount zeroes.
     */
    public static final int getPlayerInputMode(int index) {
        return players[index].bonus;
    }

    public static final int getInputMode() {
        // Players may not be created yet
        if (players == null || players[0] == null) return 0;
        return players[currentIndex].bonus;
    }

    public static final PlayerState getCurrentPlayer() {
        return players[currentIndex];
    }

    public static final int getActivePlayer() {
        return currentIndex;
    }

    /**
     * Returns a new array of each player's total, of length playerCount; getGroupFlags does the
     * same with level.
     */
    public static final int[] getTurnFlags() {
        int[] values = new int[playerCount];
        for (int i = 0; i < playerCount; i++) {
            values[i] = players[i].total;
        }
        return values;
    }

    public static final int[] getGroupFlags() {
        int[] values = new int[playerCount];
        for (int i = 0; i < playerCount; i++) {
            values[i] = players[i].level;
        }
        return values;
    }

    public static final void setPlayerType(int index, int value) {
        players[index].type = value;
    }

    public static final void setPlayerInputMode(int index, int value) {
        players[index].bonus = value;
    }
}
