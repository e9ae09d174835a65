/*
 * Runs the shot-by-shot flow of a pool table screen: it builds two parallel 16-ball arrays, lets
 * the player or ShotPlanner aim, simulates the shot on simBalls, judges the result with rules
 * chosen by LayoutEngine.getMode, and copies the outcome back onto balls. Control comes from
 * onDrag each frame, which calls processEvent to run the handler picked by the top five flag bits
 * of ActionQueue's active event, then advances shotPhase and the score popups. Handlers use
 * one-shot step bits (setStep/hasStep) and isBusy delays, so each block runs once and then waits
 * until its event is started or done. Nearly all state is static and shared with the rest of the
 * game.
 */
package unnamed;

import com.ixtatec.wcp2010.WCP2010;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BilliardsScreen {

    /**
     * Screen state set through setState; the values used here are 0, 1, 4, 5, 6, 8, 10, 11, 12 and
     * 13, and the static block starts it at 11.
     */
    public static int state;
    /**
     * Drives the switch in onDrag: 1 runs runSimulation, 3 advances replay time, and 4 is set when
     * that playback ends; runSimulation sets 2, which handleShotState waits for before it judges
     * the shot.
     */
    public static int shotPhase;
    /**
     * State held just before the last real change; setState updates it only when the state
     * actually differs, and onDrag returns to it from state 13.
     */
    public static int previousState;
    public static int round;
    public static boolean tableReset;
    /**
     * Ball index that nextSelectableBall last stopped on; the cycle starts from the index after
     * it.
     */
    public static int selectedBall;
    /**
     * Set from LayoutEngine.isFreeShot at the start of evaluateEightBallVariantShot; while true,
     * rail and contact fouls are waived, opponent pots count as legal, and chooseTarget skips the
     * group choice.
     */
    private static boolean blocked;
    /**
     * Copy of LayoutEngine.getPhase() taken when a shot is judged; it is ANDed with the bitmask of
     * balls still on the table.
     */
    public static int activeMask;
    /**
     * Output of chooseTarget and input of nextSelectableBall: -1 during a lag, a ball index minus
     * one when getMode is 0, and otherwise a mode code such as 2097152 or 19.
     */
    public static int target;
    /**
     * Set to 0, 1 or 2 from game mode and shot outcome; value 2 blocks the switch to ball-in-hand
     * state 6 in hitTest and beginAiming and changes the soft keys in updateSoftKeys.
     */
    public static int menuType;
    public static boolean actionPending;
    /**
     * True once the aim preview has been simulated for the current aim; it is cleared on any aim
     * change in hitTest so updatePreview runs again.
     */
    public static boolean previewReady;
    /**
     * Set when the aim changes and cleared after updatePreview has re-run the full simulation; the
     * static block starts it true.
     */
    public static boolean previewDirty;
    /**
     * Shows that the first of the two lag shots is done, so the next lag shot compares distances
     * instead of setting up the second shooter.
     */
    public static boolean lagFirstDone;
    /**
     * Value handed to the player's adjust method to get the shot power: 750 from startTurn, 1000
     * from beginAiming.
     */
    public static int timeLimit;
    private static int baseTime;
    private static int extraTime;
    public static int totalTime;
    public static boolean ballInHandShown;
    /**
     * Index of the first ball hit; prepareSimBalls keeps this ball in the preview only when it is
     * above 0, and setState resets it to -1 for states 4 and 6.
     */
    public static int firstHitBall;
    public static boolean busy;
    public static boolean waiting;
    public static boolean paused;
    public static boolean enabled;
    /**
     * Ten popup rows of {points, string id or -1, age}; popupPositions and popupWidths are
     * parallel arrays with the same slot index.
     */
    public static int[][] popupData;
    public static Event[] popupEvents;
    public static Vec2[] popupPositions;
    public static int[] popupWidths;
    /**
     * Reset to 0 by initPopups; the popup list always begins at slot 0 because removePopup shifts
     * entries down.
     */
    public static int popupStart;
    public static int popupCount;
    public static GameHud menu;
    /**
     * Two-call handshake flag for runSimulation: the first call sets it and returns, the second
     * call runs the simulation and clears it.
     */
    public static boolean menuOpen;
    public static boolean menuClosing;
    /**
     * Pending sounds by index; flushAchievements plays each flagged index through the game field
     * and clears it once replay time has finished.
     */
    public static boolean[] soundPlayed;
    private static int cueAngleDelta;

    /**
     * The typeFlags and state flag values are handed on as they stand; weight 0 is the screen's
     * own order value, which onLayout later sets to 1.
     */
    public GameScreen(int x, int y, int w, int h) {
        super(x, y, w, h);
        this.typeFlags = 1611661311;
        this.setStateFlag(65733, true);
        this.weight = 0;
    }

    /**
     * Must run before any shot: both ball arrays are rebuilt, so every earlier Ball reference
     * becomes stale.
     */
    public final void updatePhysics() {
        int i;

        ActionQueue.reset();
        // balls holds the shown table and simBalls the copy that shots run on; each index shares
        // one PathWalker between the two arrays.
        balls = new Ball[16];
        simBalls = new Ball[16];
        walkers = new PathWalker[16];
        // Each new ball gets flags bits 1 to 3 (value 14), the bits that every on-table test here
        // checks as (flags & 0xe) == 0. Each shown ball is also parked at z 5000 until the layout
        // places it.
        for (i = 15; i >= 0; --i) {
            walkers[i] = new PathWalker();
            balls[i] = new Ball(0, i, walkers[i]);
            balls[i].flags |= 14;
            balls[i].setPosition(0, 0, 5000);
            simBalls[i] = new Ball(0, i, walkers[i]);
            simBalls[i].flags |= 14;
        }
        // Table buffers are allocated in a second pass, after all 32 balls exist.
        for (i = 15; i >= 0; --i) {
            balls[i].table.ensureBuffers();
            simBalls[i].table.ensureBuffers();
        }
        // The layout has to be set up and applied before the table dimensions, pockets and rail
        // points are built and before the base class update runs.
        LayoutEngine.initLayout();
        LayoutEngine.applyLayout(balls, 5, false);
        BilliardsScreen.initTableDimensions();
        BilliardsScreen.initPockets();
        BilliardsScreen.initRailPoints();
        super.updatePhysics();
        System.gc();
    }

    /**
     * Makes simBalls an exact start copy of balls (position, velocity and flags) for the first
     * LayoutEngine.activeCount balls, resets both sides and sets each simulated radius to 1000. It
     * must run before a shot is fired on simBalls.
     */
    public static void syncSimBalls() {
        for (int i = LayoutEngine.activeCount - 1; i >= 0; --i) {
            simBalls[i].pos.set(balls[i].pos);
            simBalls[i].setVelocity(balls[i].vel);
            simBalls[i].flags = balls[i].flags;
            simBalls[i].resetBall();
            balls[i].resetBall();
            simBalls[i].setRadius(1000);
        }
    }

    /**
     * Clears targetIndex to -1 on each active ball so that pocket assignments from the previous
     * shot do not carry over.
     */
    private static void clearPocketTargets() {
        for (int i = LayoutEngine.activeCount - 1; i >= 0; --i) {
            balls[i].targetIndex = -1;
        }
    }

    /**
     * Clears the per-shot record before a new simulation: frame counter, the ActionQueue entries
     * (re-levelled to the current phase), the popups and all path walkers.
     */
    public static final void resetShotRecord() {
        frameTicks = 0;
        ActionQueue.clearAll();
        ActionQueue.setLevel(LayoutEngine.getPhase());
        initPopups();
        PathWalker.resetAll();
    }

    /**
     * Sets up playback of the shot just simulated: walker cursors rewind on simBalls, the queue
     * cursor rewinds, and balls is restored from LayoutEngine.snapshots, which setState(4) filled
     * when the shot was taken. shotPhase 3 makes onDrag advance playback time.
     */
    private static void startReplay() {
        PathWalker.resetAllCursors(simBalls, LayoutEngine.activeCount);
        clearPocketTargets();
        ActionQueue.resetCursor();
        ActionQueue.setLevel(LayoutEngine.getPhase());
        frameTicks = 0;
        tableReset = true;
        round = 0;
        shotPhase = 3;
        LayoutEngine.restoreLayout(balls, LayoutEngine.snapshots);
        LayoutEngine.getCurrentPlayer().setAutoFlag(false);
    }

    /**
     * Loads a stored table: the phase bits go to both the queue and the layout, pts is restored
     * onto balls, and syncSimBalls then copies it to simBalls. The shot record is cleared after
     * the restore, and the streak is set last, on the player that is current after the load.
     */
    public static final void loadLevel(Track[] pts, int stateBits, int streak) {
        ActionQueue.setLevel(stateBits);
        LayoutEngine.setStateBits(stateBits);
        PathWalker.resetAllCursors(simBalls, LayoutEngine.activeCount);
        clearPocketTargets();
        ActionQueue.resetCursor();
        frameTicks = 0;
        tableReset = true;
        round = 0;
        LayoutEngine.restoreLayout(balls, pts);
        syncSimBalls();
        frameTicks = 0;
        ActionQueue.clearAll();
        initPopups();
        PathWalker.resetAll();
        LayoutEngine.getCurrentPlayer().setAutoFlag(false);
        LayoutEngine.getCurrentPlayer().streak = streak;
    }

    /**
     * Returns false as soon as an active ball with at least one of flags bits 1 to 3 clear, and
     * whose index is not ball.mass, reports a collision (collide not -1) with the given ball.
     * hitTest uses it to refuse a ball-in-hand spot that overlaps another ball.
     */
    public static final boolean isPathClear(Ball ball) {
        for (int i = LayoutEngine.activeCount - 1; i >= 0; --i) {
            if ((balls[i].flags & 14) != 14 && i != ball.mass && (balls[i].collide(ball, false) != -1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resets per-turn aiming state before a turn starts. Game mode 2 fixes menuType at 2, which
     * rules out ball in hand at the next beginAiming. The planner is set up for 6 pockets with
     * radius 1000.
     */
    private final void startTurn() {
        actionPending = false;
        if (LayoutEngine.getGameMode(-1) == 2) {
            menuType = 2;
        } else {
            menuType = 0;
        }

        timeLimit = 750;
        BilliardsScreen.setCueAngle(0);
        target = 0;
        busy = false;
        paused = false;
        waiting = false;
        LayoutEngine.tickAll();
        setState(11);
        ShotPlanner.initialize(LayoutEngine.activeCount, 6, pocketPositions, pocketNormals, balls, 1000);
    }

    /**
     * Reset used when a rack starts: it clears aim and the turn flags like startTurn but leaves
     * menuType, timeLimit and the state unchanged.
     */
    private static void restartRoundAlt() {
        target = 0;
        BilliardsScreen.setCueAngle(0);
        busy = false;
        paused = false;
        waiting = false;
        LayoutEngine.updateAll();
        PowerGauge.resetRows();
    }

    /**
     * Starts the active player's aiming turn. It hides the other player's panel (player index XOR
     * 1), saves the table in game mode 0 so the game can be resumed, and then chooses the next
     * state.
     */
    private final void beginAiming() {
        timeLimit = 1000;
        BilliardsScreen.refreshView();
        if (GameHud.isPanelShown(LayoutEngine.getActivePlayer() ^ 1)) {
            GameHud.resetMenu(LayoutEngine.getActivePlayer() ^ 1);
        }
        AimControl.resetAim();
        menu.showPlayer(LayoutEngine.getActivePlayer());
        GameHud.refresh();
        if (LayoutEngine.getGameMode(-1) == 0) {
            GameStateStore.captureState(balls, LayoutEngine.getActivePlayer(), LayoutEngine.getTurnFlags(), LayoutEngine.getGroupFlags(),
                    menuType, ActionQueue.getShotEvent(), LayoutEngine.getPhase());
        }
        setFocusHigh(-1);
        // Ball in hand (state 6) only when menuType is not 2 and the active player's input mode is
        // 0; every other case goes to state 0, which setState at once moves on to state 1.
        if (menuType != 2 && LayoutEngine.getPlayerInputMode(LayoutEngine.getActivePlayer()) == 0) {
            setState(6);
            return;
        }
        setState(0);
    }

    /**
     * Plays each flagged index once and clears its flag, so a sound raised several times during
     * one shot sounds only once.
     */
    private static void flushAchievements() {
        for (int i = 0; i < soundPlayed.length; i++) {
            if (soundPlayed[i]) {
                MainCanvas.gameField.playSound(i, 0);
                soundPlayed[i] = false;
            }
        }
    }

    /**
     * After finishFrame on the frame winner, a match winner is declared once one player cannot
     * catch up even by taking every remaining frame. Example: levelIndex 5 with levels 3 and 0
     * gives remaining 2; since 0 + 2 < 3, winner becomes 0.
     */
    public static final void checkFrameWinner() {
        LayoutEngine.getPlayer(ActionQueue.getFrameWinner()).finishFrame();
        int remaining = LayoutEngine.levelIndex - (LayoutEngine.getPlayer(0).level + LayoutEngine.getPlayer(1).level);
        int winner = -1;
        if (LayoutEngine.getPlayer(0).level + remaining < LayoutEngine.getPlayer(1).level) {
            winner = 1;
        }
        if (LayoutEngine.getPlayer(1).level + remaining < LayoutEngine.getPlayer(0).level) {
            winner = 0;
        }
        if (winner != -1) {
            ActionQueue.setWinner(winner);
        }
        // In game mode 0 the table is saved for resume. A win by player 1 wipes the save instead,
        // and a win by player 0 marks the saved event with 134217728 in place of 262144.
        if (LayoutEngine.getGameMode(-1) == 0) {
            if (winner == 1) {
                GameStateStore.reset();
                return;
            }
            Event event = ActionQueue.createTurnEvent(LayoutEngine.getActivePlayer());
            if (LayoutEngine.getGameMode(-1) != 2) {
                if (winner == 0) {
                    event.addFlags(134217728);
                } else {
                    event.addFlags(262144);
                }
            }
            GameHud.setLabelText(0, 1);
            GameHud.setLabelText(1, 1);
            LayoutEngine.tickAll();
            GameHud.setScore(0, 0);
            GameHud.setScore(1, 0);
            // The saved active player is XOR 1, so the resumed game opens with the other player.
            GameStateStore.captureState(balls, LayoutEngine.activePlayer ^ 1, LayoutEngine.getTurnFlags(), LayoutEngine.getGroupFlags(),
                    menuType, event, LayoutEngine.getPhase());
        }
    }

    private static final void finishFrame() {
        finishVersusFrame();
    }

    /**
     * Only game mode 0 is handled: both label texts go back to 1, player 1 is reset, the board
     * advances, both runs are cleared and the table is saved with flag 134217728 for the other
     * player.
     */
    private static final void finishVersusFrame() {
        if (LayoutEngine.getGameMode(-1) != 0) {
            return;
        }
        GameHud.setLabelText(0, 1);
        GameHud.setLabelWidth(0, 0);
        GameHud.setLabelText(1, 1);
        GameHud.setLabelWidth(1, 0);
        LayoutEngine.getPlayer(1).reset();
        Board.advance();
        LayoutEngine.getPlayer(0).setRun(0);
        LayoutEngine.getPlayer(1).setRun(0);
        GameStateStore.altValues[1] = 0;
        Event event = ActionQueue.createTurnEvent(LayoutEngine.getActivePlayer());
        event.addFlags(134217728);
        GameStateStore.captureState(balls, LayoutEngine.activePlayer ^ 1, LayoutEngine.getTurnFlags(), LayoutEngine.getGroupFlags(),
                menuType, event, LayoutEngine.getPhase());
    }

    /**
     * Rebuilds match, frame and turn events from GameStateStore, so it must run after the store
     * has been loaded. When flag 0x8000000 is set, no frame or turn event is created; with 0x40000
     * only the frame event is chained.
     */
    public static final void restoreSavedGame() {
        LayoutEngine.levelIndex = Board.ballOrder[Board.getCursor()];
        LayoutEngine.setPlayerType(0, Board.pocketIndex);
        LayoutEngine.setPlayerType(1, Board.getCurrentSlot());
        ActionQueue.getCurrent().start();
        ActionQueue.getCurrent().setNext(ActionQueue.createMatchEvent(LayoutEngine.getPlayerType(1),
                Board.ballOrder[Board.getCursor()]));
        LayoutEngine.setStateBits(GameStateStore.phase);
        if ((GameStateStore.flags & 0x8000000) == 0) {
            if ((GameStateStore.flags & 0x40000) != 0) {
                ActionQueue.getMatchEvent().start();
                ActionQueue.getMatchEvent().setNext(ActionQueue.createFrameEvent(GameStateStore.activeIndex));
            } else {
                ActionQueue.getMatchEvent().start();
                ActionQueue.getMatchEvent().setNext(ActionQueue.createFrameEvent(GameStateStore.activeIndex));
                ActionQueue.getCurrentFrame().start();
                ActionQueue.getCurrentFrame().setNext(ActionQueue.createTurnEvent(GameStateStore.activeIndex));
                ActionQueue.getShotEvent().flags = GameStateStore.flags;
                // Layout 18 is applied only when a full turn was restored, on top of the ball
                // positions loaded for that turn.
                LayoutEngine.applyLayout(balls, 18, false);
            }
        }
        menuType = GameStateStore.extraCode;
        ShotPlanner.initialize(LayoutEngine.activeCount, 6, pocketPositions, pocketNormals, balls, 1000);
        PowerGauge.resetRows();
        GameHud.setLabelWidth(0, GameStateStore.altValues[0]);
        LayoutEngine.getPlayer(0).total = GameStateStore.pairValues[0];
        LayoutEngine.getPlayer(1).total = GameStateStore.pairValues[1];
        // Wins are rebuilt by calling addWin once per saved level; a saved count of 3 gives three
        // calls and label text 4.
        for (int player = 0; player < 2; player++) {
            for (int frame = 0; frame < GameStateStore.levelValues[player]; frame++) {
                LayoutEngine.getPlayer(player).addWin();
            }
            LayoutEngine.getPlayer(player).setAutoFlag(true);
            GameHud.setScore(player, GameStateStore.pairValues[player]);
            GameHud.setLabelText(player, GameStateStore.levelValues[player] + 1);
        }
        LayoutEngine.getPlayer(0).setRun(GameStateStore.altValues[0]);
        LayoutEngine.getPlayer(1).setRun(GameStateStore.altValues[1]);
        // Phase bits are applied again at the end, after the player fields and HUD have been set
        // from the store.
        LayoutEngine.setStateBits(GameStateStore.phase);
        TableEffects.reset();
    }

    /**
     * Reduces the table to the cue ball alone: activeCount becomes 1, the cue ball is stopped at
     * offsets 6 and 7, and balls 1 to 15 in both arrays are parked at z 5000 with flags 0xe. Used
     * for lag shots and before a new rack.
     */
    private static final void placeCueBallAlone() {
        LayoutEngine.activeCount = 1;
        balls[0].setSpin(0, 0);
        balls[0].setVelocityXY(0, 0);
        balls[0].setRadius(1000);
        balls[0].setSpin(0);
        balls[0].flags = 0;
        balls[0].setPosition(new Vec2(LayoutEngine.offsets[6], LayoutEngine.offsets[7], -1000));
        for (int i = 1; i < 16; i++) {
            balls[i].pos.z = 5000;
            balls[i].flags |= 0xe;
            simBalls[i].pos.z = 5000;
            simBalls[i].flags |= 0xe;
        }
        menuType = 2;
        ShotPlanner.initialize(LayoutEngine.activeCount, 6, pocketPositions, pocketNormals, balls, 1000);
        BilliardsScreen.setCueAngle(0);
    }

    /**
     * Judges one lag shot. Flag 0x800 is set when no event of type 16384 is found, when the first
     * one's second value is not 3, or when a second one exists. The cue ball's distance is then |y
     * + 21680|; for example y -20000 gives 1680.
     */
    private static final void evaluateLagShot() {
        Event event = ActionQueue.getShotEvent();
        int first = ActionQueue.findEventOfType(0, 0, 16384);
        if (first == -1) {
            event.flags |= 0x800;
        } else if (ActionQueue.getSecondOf(first) != 3) {
            event.flags |= 0x800;
        }
        if (ActionQueue.findEventOfType(first + 1, 0, 16384) != -1) {
            event.flags |= 0x800;
        }
        int distance = simBalls[0].pos.y + 21680;
        if (distance < 0) {
            distance = -distance;
        }
        ActionQueue.recordLagDistance(LayoutEngine.getActivePlayer(), distance);
    }

    /**
     * Rules for getMode 2. The onTable mask has bit n set for each ball n from 1 up whose flags
     * bits 1 to 3 are all clear; the cue ball (bit 0) is never included.
     */
    private static final void evaluateEightBallVariantShot() {
        activeMask = LayoutEngine.getPhase();
        Event event = ActionQueue.getShotEvent();
        blocked = LayoutEngine.isFreeShot(-1);
        int pocketed = ActionQueue.getPocketedMask();
        int onTable = 0;
        for (int ball = LayoutEngine.activeCount - 1; ball > 0; ball--) {
            if ((simBalls[ball].flags & 0xe) == 0) {
                onTable |= 1 << ball;
            }
        }
        int targetsLeft = onTable & activeMask;
        // One rail contact is required unless it is a break or a free shot. A rail foul counts
        // only when nothing was pocketed.
        int requiredRails = 1;
        if (ActionQueue.isBreakShot() || blocked) {
            requiredRails = 0;
        }
        int legalPots = ActionQueue.getLegalPocketCount();
        int otherPots = ActionQueue.getOpponentPocketCount();
        boolean railFoul = ActionQueue.getRailContacts() < requiredRails && pocketed == 0;
        boolean contactFoul = ActionQueue.isWrongFirstContact() && !blocked || ActionQueue.isNoContact();
        boolean scratch = ActionQueue.findPocketEvent(0, 0) != -1;
        boolean eightPocketed = ActionQueue.findPocketEvent(0, 8) != -1;
        // The 8 counts as lost when it is pocketed together with a contact foul, a scratch, or any
        // target ball still on the table.
        boolean eightLost = eightPocketed && (contactFoul || targetsLeft != 0 || scratch);
        if (blocked) {
            railFoul = false;
            contactFoul = false;
            if (otherPots != 0) {
                legalPots += otherPots;
                otherPots = 0;
            }
        }
        if (eightPocketed) {
            event.addFlags(65536);
        }
        // A legal shot with no legal pot ends the turn. A legal pot on an open table that is not a
        // break assigns a group, unless phase bit 0x1000000 is set.
        if (!contactFoul && !scratch && !eightLost && !railFoul && (otherPots <= 0 || legalPots != 0)) {
            if (legalPots <= 0 && !blocked) {
                ActionQueue.endTurn();
                if (LayoutEngine.getGameMode(-1) == 2) {
                    GameHud.setLabelText(0, 1);
                    LayoutEngine.getCurrentPlayer().endRun();
                }
            } else if (!ActionQueue.isBreakShot() && !blocked && LayoutEngine.isGroupOpen(activeMask)
                    && (LayoutEngine.getPhase() & 0x1000000) == 0) {
                // the first legally pocketed group decides the shooter's group
                if ((pocketed & 0xfe) != 0 && (pocketed & 0xfe00) == 0) {
                    // Pots only among balls 1 to 7 (mask 0xfe) select slot group 2097152; pots
                    // only among 9 to 15 (mask 0xfe00) select 4194304; mixed pots assign no group.
                    LayoutEngine.setSlotGroup(2097152);
                    event.addFlags(512);
                } else if ((pocketed & 0xfe00) != 0 && (pocketed & 0xfe) == 0) {
                    LayoutEngine.setSlotGroup(4194304);
                    event.addFlags(512);
                }
            }
        } else {
            // Any foul sets 2048, ends the turn and flags a foul. Cause bits follow: 32768
            // contact, 131072 scratch, 16384 rails.
            event.addFlags(2048);
            ActionQueue.endTurn();
            LayoutEngine.flagFoul();
            if (contactFoul) {
                event.addFlags(32768);
            }
            if (scratch) {
                event.addFlags(131072);
            }
            // Losing the 8 on the break is handled as a re-break: the free shot is cleared and
            // flags 2048 and 524288 are removed.
            if (eightLost && ActionQueue.isBreakShot()) {
                LayoutEngine.clearFreeShot();
                event.removeFlag(2048);
                event.removeFlag(524288);
            }
            if (railFoul) {
                event.addFlags(16384);
            }
        }
        assignTarget(onTable);
        if (blocked) {
            LayoutEngine.clearFreeShot();
        }
    }

    /**
     * Rules for getMode 1. A break needs four rail contacts, other shots one, and either
     * requirement is waived once any ball is pocketed. There are no free-shot exceptions here.
     */
    private static final void evaluateEightBallShot() {
        Event event = ActionQueue.getShotEvent();
        activeMask = LayoutEngine.getPhase();
        int onTable = 0;
        int pocketed = ActionQueue.getPocketedMask();
        for (int ball = LayoutEngine.activeCount - 1; ball > 0; ball--) {
            if ((simBalls[ball].flags & 0xe) == 0) {
                onTable |= 1 << ball;
            }
        }
        int requiredRails = 1;
        if (ActionQueue.isBreakShot()) {
            requiredRails = 4;
        }
        int legalPots = ActionQueue.getLegalPocketCount();
        boolean wrongContact = ActionQueue.isWrongFirstContact();
        boolean scratch = ActionQueue.findPocketEvent(0, 0) != -1;
        boolean eightPocketed = ActionQueue.findPocketEvent(0, 8) != -1;
        // The 8 is also lost when a contact event with ball 8 is found, besides a wrong first
        // contact or a scratch.
        boolean eightLost = eightPocketed && (ActionQueue.findContactEvent(0, 8) != -1 || wrongContact || scratch);
        boolean railFoul = ActionQueue.getRailContacts() < requiredRails && pocketed == 0;
        if (eightPocketed) {
            event.addFlags(65536);
        }
        if (!wrongContact && !scratch && !eightLost && !railFoul) {
            if (legalPots > 0) {
                if (!ActionQueue.isBreakShot()) {
                    if (LayoutEngine.isGroupOpen(activeMask) && (LayoutEngine.getPhase() & 0x1000000) == 0) {
                        if ((pocketed & 0xfe) != 0 && (pocketed & 0xfe00) == 0) {
                            event.addFlags(512);
                            LayoutEngine.setSlotGroup(2097152);
                        } else if ((pocketed & 0xfe00) != 0 && (pocketed & 0xfe) == 0) {
                            event.addFlags(512);
                            LayoutEngine.setSlotGroup(4194304);
                        }
                    }
                } else {
                    // A legal break pot removes 524288 and does not assign groups.
                    event.removeFlag(524288);
                }
            } else {
                ActionQueue.endTurn();
                if (LayoutEngine.getGameMode(-1) == 2) {
                    GameHud.setLabelText(0, 1);
                    LayoutEngine.getCurrentPlayer().endRun();
                }
            }
        } else {
            event.addFlags(2048);
            ActionQueue.endTurn();
            if (wrongContact) {
                event.addFlags(32768);
            }
            if (scratch) {
                event.addFlags(131072);
            }
            // Pocketing the 8 on the break without a scratch clears the foul bit 2048 and 524288
            // even though the foul branch ran.
            if (eightLost && ActionQueue.isBreakShot() && !scratch) {
                event.removeFlag(2048);
                event.removeFlag(524288);
            }
            if (railFoul) {
                event.addFlags(16384);
            }
        }
        assignTarget(onTable);
    }

    /**
     * Rules for getMode 0, where any legal pot keeps the turn. A push-out drops the rail
     * requirement and the contact foul, and on success it swaps flag 4096 for 2048.
     */
    private static final void evaluateNineBallShot() {
        Event event = ActionQueue.getShotEvent();
        int pocketed = ActionQueue.getPocketedMask();
        int requiredRails = 1;
        if (ActionQueue.isBreakShot()) {
            requiredRails = 4;
        }
        if (ActionQueue.isPushOut()) {
            requiredRails = 0;
        }
        // Equivalent to (no contact or wrong first contact) and not a push-out.
        boolean contactFoul = !(!ActionQueue.isNoContact() && !ActionQueue.isWrongFirstContact() || ActionQueue.isPushOut());
        boolean scratch = ActionQueue.findPocketEvent(0, 0) != -1;
        boolean ninePocketed = ActionQueue.findPocketEvent(0, 9) != -1;
        boolean nineLost = ninePocketed && (contactFoul || scratch);
        boolean railFoul = ActionQueue.getRailContacts() < requiredRails && !ActionQueue.isPushOut() && pocketed == 0;
        if (!contactFoul && !scratch && !nineLost && !railFoul) {
            if (ActionQueue.isPushOut()) {
                event.removeFlag(4096);
                event.addFlags(2048);
            } else if (pocketed != 0) {
                // A legally pocketed 9 sets 8192. In the foul branch 8192 is also set when the 9
                // drops, so applyShotResult can tell it apart.
                if (ninePocketed) {
                    event.addFlags(8192);
                }
                event.removeFlag(524288);
            } else {
                ActionQueue.endTurn();
                if (LayoutEngine.getGameMode(-1) == 2) {
                    GameHud.setLabelText(0, 1);
                    LayoutEngine.getCurrentPlayer().endRun();
                }
            }
        } else {
            event.addFlags(2048);
            ActionQueue.endTurn();
            if (contactFoul) {
                event.addFlags(32768);
            }
            if (scratch) {
                event.addFlags(131072);
            }
            if (railFoul) {
                event.addFlags(16384);
            }
            if (ninePocketed) {
                event.addFlags(8192);
            }
        }
        // The argument 0 has no effect here: assignTarget only uses onTable when getMode is not 0.
        assignTarget(0);
    }

    /**
     * Runs once after a shot's playback is copied onto balls. It bumps the miss counter, picks
     * menuType for the next turn, settles lag results or shows the foul message, and stores the
     * flags result in event value 2, which handleShotState reads next turn.
     */
    private final void handleShotEnd(Event event) {
        menuType = 2;
        int flags = 0;
        LayoutEngine.getCurrentPlayer().miss++;
        boolean computerTurn = LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).bonus == 1;
        if (ActionQueue.isFoul() && !computerTurn && !ActionQueue.isLagShot()) {
            showTip(6, ActionQueue.getActiveEvent(), 8192, false);
        }
        if (ActionQueue.isTurnLost()) {
            if (LayoutEngine.getMode(-1) == 2) {
                menuType = 0;
            } else {
                menuType = 1;
            }
        }
        // Lag handling: a clean first lag moves the camera and sets up the second shooter; a clean
        // second lag gives the break to the smaller distance. Example: distances 1200 and 3400
        // give player 0 the break, and equal distances give player 1.
        if (ActionQueue.isLagShot()) {
            if ((event.flags & 0x800) == 0) {
                if (!lagFirstDone) {
                    cameraTarget.set(balls[0].pos);
                    cameraTarget.x = tableDimensions[0] * 2 / 3;
                    lagFirstDone = true;
                    ActionQueue.endTurn();
                    placeCueBallAlone();
                } else if (ActionQueue.getLagDistance(0) < ActionQueue.getLagDistance(1)) {
                    ActionQueue.setBreakingPlayer(0);
                    if (LayoutEngine.getGameMode(-1) != 1) {
                        Unlocks.lagsWon++;
                        if (Unlocks.lagsWon >= 10) {
                            MainCanvas.gameField.playSound(13, 0);
                        }
                    }
                } else {
                    ActionQueue.setBreakingPlayer(1);
                }
                // Player 0 stopping within 2710 outside game mode 1 plays sound 0 and returns
                // early.
                if (LayoutEngine.getActivePlayer() == 0 && ActionQueue.getLagDistance(0) < 2710
                        && LayoutEngine.getGameMode(-1) != 1) {
                    MainCanvas.gameField.playSound(0, 0);
                    return;
                }
            } else {
                // A fouled lag always gives the break to the other player (active XOR 1).
                if (LayoutEngine.getGameMode(-1) != 1 && LayoutEngine.getActivePlayer() == 1) {
                    Unlocks.lagsWon++;
                    if (Unlocks.lagsWon >= 10) {
                        MainCanvas.gameField.playSound(13, 0);
                    }
                }
                ActionQueue.setBreakingPlayer(LayoutEngine.getActivePlayer() ^ 1);
            }
            return;
        }
        // A foul on a break outside getMode 0 sets 0x40000, which handleShotState turns into the
        // re-rack choice; 0x10000 is added if the 8 dropped in getMode 1.
        if (ActionQueue.isFoul()) {
            if (ActionQueue.isBreakShot() && LayoutEngine.getMode(-1) != 0) {
                flags |= 0x40000;
                if (ActionQueue.isEightBallPocketed() && LayoutEngine.getMode(-1) == 1) {
                    flags |= 0x10000;
                }
            } else {
                if (LayoutEngine.getMode(-1) != 2) {
                    menuType = 1;
                }
                if (!ActionQueue.isEightBallPocketed() && LayoutEngine.getMode(-1) == 2 && !ActionQueue.isTurnLost()) {
                    flags = 2048;
                }
                if (ActionQueue.isNineBallPocketed()) {
                    LayoutEngine.respotBall(balls[9]);
                }
            }
            // Message 163 is shown as is. Every other id is passed as an argument to formatted
            // string 155, with the 8-ball message taking precedence over the rail message and the
            // wrong-ball message.
            int messageId = 163;
            if (!ActionQueue.isTurnLost()) {
                if (ActionQueue.isEightBallPocketed()) {
                    messageId = 178;
                } else if (ActionQueue.isNoRailFoul()) {
                    messageId = 156;
                } else if (ActionQueue.isWrongBallFoul()) {
                    messageId = 166;
                }
            }
            if (messageId == 163) {
                showMessage(4, BitmapFont.getStringChars(messageId), ActionQueue.getActiveEvent(), 8192, null);
            } else {
                int[] args = new int[1];
                args[0] = messageId;
                showMessage(4, BitmapFont.formatString(155, args), ActionQueue.getActiveEvent(), 8192, null);
            }
            BilliardsScreen.refreshView();
        } else {
            // Clean break: in getMode 1 a pocketed 8 is re-spotted and 0x40000 set. Game mode 3
            // with an open table also drops 524288.
            if (ActionQueue.isBreakShot()) {
                if (LayoutEngine.getMode(-1) != 0 && ActionQueue.isEightBallPocketed()
                        && LayoutEngine.getMode(-1) != 2) {
                    LayoutEngine.respotBall(balls[8]);
                    flags |= 0x40000;
                }
                if (LayoutEngine.getGameMode(-1) == 3 && ActionQueue.isOpenTable()) {
                    event.removeFlag(524288);
                }
            }
            if (LayoutEngine.getInputMode() == 0) {
                ScoreTable.checkScore(LayoutEngine.getCurrentPlayer().progress);
            }
        }
        event.setValue(2, flags);
        // Saving happens after flags are stored, so a resumed game gets this shot's outcome.
        if (LayoutEngine.getGameMode(-1) == 0) {
            GameStateStore.captureState(balls, LayoutEngine.getActivePlayer(), LayoutEngine.getTurnFlags(), LayoutEngine.getGroupFlags(),
                    menuType, ActionQueue.getShotEvent(), LayoutEngine.getPhase());
        }
        // Any call here ends the pot streak that addScore counts.
        LayoutEngine.potStreak = 0;
    }

    /**
     * Applies frame-deciding outcomes after handleShotState has finished the shot event. A fouled
     * 8 gives the frame to the opponent (unless it is a break outside getMode 0, where the 8 is
     * re-spotted). A fouled 9 is re-spotted, and a legally pocketed 8 or 9 wins the frame.
     */
    private static void applyShotResult() {
        if (ActionQueue.isFoul()) {
            if (ActionQueue.isBreakShot() && LayoutEngine.getMode(-1) != 0) {
                if (ActionQueue.isEightBallPocketed()) {
                    LayoutEngine.respotBall(balls[8]);
                }
            } else {
                if (ActionQueue.isEightBallPocketed()) {
                    ActionQueue.setFrameWinner(LayoutEngine.getActivePlayer() ^ 1);
                }
                if (ActionQueue.isNineBallPocketed()) {
                    LayoutEngine.respotBall(balls[9]);
                }
            }
        } else {
            if (ActionQueue.isBreakShot()) {
                if (LayoutEngine.getMode(-1) != 0 && ActionQueue.isEightBallPocketed()) {
                    if (LayoutEngine.getMode(-1) == 2) {
                        ActionQueue.getMatchEvent().setNext(ActionQueue.createFrameEvent(LayoutEngine.getActivePlayer()));
                    } else {
                        LayoutEngine.respotBall(balls[8]);
                    }
                }
            } else if (ActionQueue.isEightBallPocketed()) {
                ActionQueue.setFrameWinner(LayoutEngine.getActivePlayer());
            }
            if (ActionQueue.isNineBallPocketed()) {
                ActionQueue.setFrameWinner(LayoutEngine.getActivePlayer());
            }
        }
        // Game mode 2: with no balls of the current phase left on the table, the current event is
        // marked 2097152 if player 0's score reaches the first penaltyTable entry for this
        // formation, else 1048576, then proceeds. A foul always marks 1048576 and proceeds.
        if (LayoutEngine.getGameMode(-1) == 2) {
            int onTable = 0;
            for (int ball = LayoutEngine.activeCount - 1; ball > 0; ball--) {
                if ((balls[ball].flags & 0xe) == 0) {
                    onTable |= 1 << ball;
                }
            }
            if (!ActionQueue.isFoul()) {
                if ((onTable & LayoutEngine.getPhase()) == 0) {
                    int total = LayoutEngine.getPlayer(0).getScore();
                    if (total >= LayoutEngine.penaltyTable[LayoutEngine.formation][0]) {
                        ActionQueue.getCurrent().addFlags(2097152);
                    } else {
                        ActionQueue.getCurrent().addFlags(1048576);
                    }
                    ActionQueue.getCurrent().proceed();
                }
            } else {
                ActionQueue.getCurrent().addFlags(1048576);
                ActionQueue.getCurrent().proceed();
            }
        }
        if (ActionQueue.isBreakShot()) {
            ActionQueue.getShotEvent().removeFlag(262144);
        }
    }

    /**
     * Updates the legal target after judging. getMode 0 picks the lowest numbered ball from 1 to 9
     * still on simBalls. Otherwise an open-table mask may be set, and slot group 8388608 is set
     * once no phase ball remains on the table.
     */
    public static final void assignTarget(int onTable) {
        if (LayoutEngine.getMode(-1) == 0) {
            for (int ball = 1; ball <= 9; ball++) {
                if ((simBalls[ball].flags & 0xe) == 0) {
                    LayoutEngine.setSingleSlot(ball);
                    return;
                }
            }
            return;
        }
        if (LayoutEngine.getGameMode(-1) != 3 && LayoutEngine.getGameMode(-1) != 2 && !LayoutEngine.isGroupOpen(-1)
                && ActionQueue.isOpenTable()) {
            LayoutEngine.setTargetMask(onTable);
        }
        if ((onTable & LayoutEngine.getPhase()) == 0) {
            LayoutEngine.setSlotGroup(8388608);
        }
    }

    /**
     * Picks the aim target shown to the player. With mode -1 it is worked out from the group:
     * 2097152 for group one, or 19 once balls 1 to 7 are gone; 4194304 for group two, or 8388608
     * once 9 to 15 are gone; 6291456 for an open table or a free shot.
     */
    public static final void chooseTarget(int mode) {
        if (ActionQueue.getLagSetup() != null) {
            target = -1;
            return;
        }
        if (mode == -1) {
            int onTable = 0;
            for (int ball = LayoutEngine.activeCount - 1; ball > 0; ball--) {
                if ((balls[ball].flags & 0xe) == 0) {
                    onTable |= 1 << ball;
                }
            }
            if (!LayoutEngine.isGroupOpen(-1) && !blocked) {
                if (LayoutEngine.isGroupOne(-1)) {
                    mode = 2097152;
                    if ((0xfe & onTable) == 0) {
                        mode = 19;
                    }
                } else if (LayoutEngine.isGroupTwo(-1)) {
                    mode = 4194304;
                    if ((0xfe00 & onTable) == 0) {
                        mode = 8388608;
                    }
                }
            } else {
                mode = 6291456;
            }
        }
        search: {
            if (LayoutEngine.getMode(-1) == 0) {
                // lowest ball still on the table, or ball 1 when none is found
                target = 1;
                do {
                    if ((balls[target].flags & 0xe) == 0) {
                        break search;
                    }
                    target++;
                } while (target <= 10);
                target = 1;
            } else {
                target = mode;
            }
        }
        // getMode 0 stores the ball index minus one: if balls 1 and 2 are gone and 3 remains,
        // target ends as 2.
        if (LayoutEngine.getMode(-1) == 0) {
            target--;
        }
    }

    /**
     * The channel argument is ignored; nothing plays when sound is disabled in the options.
     */
    public static final void playSound(int sound, int channel) {
        if (!Options.soundEnabled) {
            return;
        }
        SoundManager.play(sound);
    }

    /**
     * Moves to the next ball to aim at, wrapping within [first, last]. mode 16 limits the range to
     * 1 to 7 and mode 17 to 9 to last; in getMode 1 the target has 4 subtracted first. A ball
     * qualifies if it is on the table and its bit is in getPhase().
     */
    private static int nextSelectableBall() {
        int mode = target;
        if (LayoutEngine.getMode(-1) == 1) {
            mode -= 4;
        }
        int first = 1;
        int candidate = selectedBall + 1;
        int last = LayoutEngine.activeCount - 1;
        if (mode == 16) {
            last = 7;
        } else if (mode == 17) {
            first = 9;
        }
        // An out-of-range selection starts over at first. If no other ball qualifies, the loop
        // stops back on selectedBall and that same ball is returned; for example from 3 with last
        // 7 it checks 4 to 7, then 1 and 2, and ends at 3.
        if (selectedBall > last || selectedBall < first) {
            selectedBall = first;
            candidate = first + 1;
        }
        if (candidate > last) {
            candidate = first;
        }
        while (candidate != selectedBall) {
            if ((balls[candidate].flags & 0xe) == 0 && (LayoutEngine.getPhase() & 1 << candidate) != 0) {
                selectedBall = candidate;
                return candidate;
            }
            if (++candidate > last) {
                candidate = first;
            }
        }
        selectedBall = candidate;
        return candidate;
    }

    /**
     * A pending lag setup overrides the mode. getMode 3 and unknown modes leave the shot event as
     * it is.
     */
    private static final void evaluateShot() {
        if (ActionQueue.getLagSetup() != null) {
            evaluateLagShot();
            return;
        }
        switch (LayoutEngine.getMode(-1)) {
            case 0:
                evaluateNineBallShot();
                return;
            case 1:
                evaluateEightBallShot();
                return;
            case 2:
                evaluateEightBallVariantShot();
                return;
            case 3:
                return;
            default:
                return;
        }
    }

    /**
     * Points for one pot event. A flag 0x8000 pot scores 50, or 50 plus potScores[5] when the
     * player holds more than one item. Otherwise each shot type adds its potScores entry, and the
     * total is multiplied by streak + 1; for example a combo and long shot at streak 1 gives
     * (potScores[3] + potScores[4]) * 2.
     */
    private static int scoreFor(Event event) {
        int points = 0;
        if ((event.flags & 0x8000) != 0) {
            points += 50;
            LayoutEngine.getCurrentPlayer().addWin();
            if (LayoutEngine.getCurrentPlayer().itemCount > 1) {
                if (state == 5) {
                    ActionQueue.getShotEvent().addFlags(1024);
                }
                points = 50 + LayoutEngine.potScores[5];
            }
        } else {
            if (event.isBankShot()) {
                points = 0 + LayoutEngine.potScores[0];
            }
            if (event.isComboShot()) {
                points += LayoutEngine.potScores[3];
            }
            if (event.isKickShot()) {
                points += LayoutEngine.potScores[1];
            }
            if (event.isJumpShot()) {
                points += LayoutEngine.potScores[2];
            }
            if (event.isLongShot()) {
                points += LayoutEngine.potScores[4];
            }
        }
        return points * (LayoutEngine.getCurrentPlayer().streak + 1);
    }

    /**
     * The ten popup slots and their Event objects are created once and reused; later calls only
     * empty the list.
     */
    private static void initPopups() {
        if (popupPositions == null) {
            popupPositions = new Vec2[10];
            popupEvents = new Event[10];
            for (int i = 0; i < 10; ++i) {
                popupPositions[i] = new Vec2();
                popupEvents[i] = new Event(1);
            }

        }

        popupCount = 0;
        popupStart = 0;
    }

    /**
     * Label string id for a pot event, checked in the order bank, combo, kick, jump, long; -1 for
     * a flag 0x8000 event or one with no type.
     */
    private static int labelFor(Event event) {
        if ((event.flags & 0x8000) == 0) {
            if (event.isBankShot()) {
                return 173;
            }
            if (event.isComboShot()) {
                return 174;
            }
            if (event.isKickShot()) {
                return 176;
            }
            if (event.isJumpShot()) {
                return 175;
            }
            if (event.isLongShot()) {
                return 177;
            }
        }
        return -1;
    }

    /**
     * Scores one pot event. Nothing is scored on a foul, lost turn or lag shot. In state 5, for a
     * human player outside the break in game mode 0 or 2, it also counts potted 8s and 9s and the
     * pot streak and raises the related sounds.
     */
    public static final void addScore(Event event) {
        boolean turnOver = ActionQueue.isFoul() || ActionQueue.isTurnLost() || ActionQueue.isLagShot();
        if (turnOver && LayoutEngine.getGameMode(-1) == 2) {
            return;
        }
        if (turnOver) {
            return;
        }
        int points = scoreFor(event);
        if (state == 5 && LayoutEngine.getInputMode() == 0 && !ActionQueue.isBreakShot()
                && (LayoutEngine.getGameMode(-1) == 0 || LayoutEngine.getGameMode(-1) == 2)) {
            if ((event.flags & 0x8000) != 0) {
                if (LayoutEngine.getGameMode(-1) == 0) {
                    if (LayoutEngine.getMode(-1) == 0 && event.getFirstValue() == 9) {
                        if (LayoutEngine.getPlayer(1).runTotal == 0 && LayoutEngine.getPlayer(1).total == 0) {
                            MainCanvas.gameField.playSound(10, 0);
                        }
                        Unlocks.ninesPotted++;
                        if (Unlocks.ninesPotted >= 50) {
                            MainCanvas.gameField.playSound(11, 0);
                        }
                    } else if ((LayoutEngine.getMode(-1) == 1 || LayoutEngine.getMode(-1) == 2)
                            && event.getFirstValue() == 8) {
                        if (LayoutEngine.getPlayer(1).runTotal == 0 && LayoutEngine.getPlayer(1).total == 0) {
                            MainCanvas.gameField.playSound(10, 0);
                        }
                        Unlocks.eightsPotted++;
                        if (Unlocks.eightsPotted >= 50) {
                            MainCanvas.gameField.playSound(12, 0);
                        }
                    }
                }
                if ((ActionQueue.getShotEvent().flags & 0x400) != 0) {
                    MainCanvas.gameField.playSound(3, 0);
                }
                if ((ActionQueue.getShotEvent().flags & 0x40) != 0) {
                    MainCanvas.gameField.playSound(2, 0);
                }
            } else {
                LayoutEngine.potStreak++;
                if ((event.flags & 0x2000) != 0 && (event.flags & 0x20) != 0) {
                    MainCanvas.gameField.playSound(1, 0);
                }
            }
            // Streak sounds are raised at 3 and 6 consecutive pots; potStreak is cleared in
            // handleShotEnd.
            if (LayoutEngine.potStreak >= 3) {
                MainCanvas.gameField.playSound(4, 0);
            }
            if (LayoutEngine.potStreak >= 6) {
                MainCanvas.gameField.playSound(5, 0);
            }
        }
        // Popups beyond ten are dropped silently, but their points are still added. Width comes
        // from the label string, or from the text "+points" when there is no label.
        if (popupCount < 10) {
            popupData[popupCount][0] = points;
            popupData[popupCount][1] = labelFor(event);
            popupData[popupCount][2] = 0;
            popupPositions[popupCount].set(event.getPosition());
            int label = labelFor(event);
            if (label != -1) {
                popupWidths[popupCount] = BitmapFont.getCharWidth(label);
            } else {
                popupWidths[popupCount] = BitmapFont.measureWidth(
                        new String(new StringBuffer().append("+").append(Integer.toString(points)).toString())
                                .toCharArray());
            }
            popupCount++;
        }
        LayoutEngine.getCurrentPlayer().addPoints(points);
        // The active player's displayed score changes only outside states 10, 12 and 13. Game mode
        // 3 adds time for 0x8000 pots: 3, or 13 when the event has no type flag.
        if (state != 10 && state != 12 && state != 13) {
            LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).addScore(points, true);
            if (LayoutEngine.getGameMode(-1) == 3 && (event.flags & 0x8000) != 0) {
                int bonusTime = 3;
                if (!event.hasAnyTypeFlag()) {
                    bonusTime += 10;
                }
                GameHud.addTime(bonusTime);
            }
        }
    }

    /**
     * Shifts every entry after index down by one, so the list stays packed from slot 0.
     */
    private static final void removePopup(int index) {
        for (int i = index + 1; i < popupCount; i++) {
            popupData[i - 1][0] = popupData[i][0];
            popupData[i - 1][1] = popupData[i][1];
            popupData[i - 1][2] = popupData[i][2];
            popupPositions[i - 1].set(popupPositions[i]);
            popupWidths[i - 1] = popupWidths[i];
        }
        popupCount--;
    }

    /**
     * Ages each popup by elapsed and lowers its z by elapsed*3000/1500 (16 gives 32). A popup is
     * dropped at age 1500, and i is stepped back so the entry shifted into that slot is not
     * skipped.
     */
    private static void updatePopups(int elapsed) {
        for (int i = 0; i < popupCount; i++) {
            popupData[i][2] += elapsed;
            popupPositions[i].z -= elapsed * 3000 / 1500;
            if (popupData[i][2] >= 1500) {
                removePopup(i--);
            }
        }
    }

    /**
     * Projects each popup to the screen and draws its label two lines up and its signed value one
     * line up; the temporary vectors are obtained and released from Vec2's pool.
     */
    private final void drawPopups(Graphics graphics) {
        Vec2 world = Vec2.obtain();
        Vec2 screen = Vec2.obtain();
        for (int i = 0; i < popupCount; i++) {
            world.set(popupPositions[i]);
            BilliardsScreen.projectPoint(world, screen, 0);
            String text = new StringBuffer().append(popupData[i][0] > 0 ? "+" : "")
                    .append(Integer.toString(popupData[i][0])).toString();
            // keep the popup inside the screen
            if (screen.x - (popupWidths[i] >> 1) < 0) {
                // Half the text width keeps the centred text from crossing the left or right edge.
                screen.x = popupWidths[i] >> 1;
            } else if (screen.x + (popupWidths[i] >> 1) > width) {
                screen.x = width - (popupWidths[i] >> 1);
            }
            // The top margin is two lines because the label is drawn two line heights above the
            // point.
            if (screen.y - (BitmapFont.lineHeight << 1) < 0) {
                screen.y = BitmapFont.lineHeight << 1;
            } else if (screen.y + BitmapFont.lineHeight > height) {
                screen.y = height - BitmapFont.lineHeight;
            }
            if (popupData[i][1] != -1) {
                BitmapFont.drawText(graphics, BitmapFont.getStringChars(popupData[i][1]), -1, screen.x,
                        screen.y - (BitmapFont.lineHeight << 1), 1, 0);
            }
            BitmapFont.drawText(graphics, text.toCharArray(), -1, screen.x, screen.y - BitmapFont.lineHeight, 1, 0);
        }
        Vec2.release(world);
        Vec2.release(screen);
    }

    /**
     * Prepares simBalls for the aim preview: only the cue ball and the first hit ball (when above
     * 0) are copied from balls; every other active ball is parked at z 5000 with flags 14, so with
     * firstHitBall -1 only the cue ball moves.
     */
    private static void prepareSimBalls() {
        for (int i = LayoutEngine.activeCount - 1; i >= 0; i--) {
            if (i != 0 && (i != firstHitBall || firstHitBall <= 0)) {
                simBalls[i].setSpin(0, 0);
                simBalls[i].pos.z = 5000;
                simBalls[i].flags = 14;
            } else {
                simBalls[i].pos.set(balls[i].pos);
                simBalls[i].setVelocity(balls[i].vel);
                simBalls[i].flags = balls[i].flags;
                simBalls[i].resetBall();
                simBalls[i].setRadius(1000);
            }
        }
    }

    /**
     * Runs only after hold counter 3 reaches 1000, while paused and without a ready preview. It
     * re-simulates the shot to rest only when previewDirty, then puts back the cue ball's saved
     * position and velocity; the other simulated balls stay where they stopped.
     */
    private static final void updatePreview() {
        try {
            if (MainCanvas.holdCounters[3] >= 1000 && !previewReady && paused) {
                Vec2 savedPos = Vec2.obtain();
                Vec2 savedVel = Vec2.obtain();
                savedPos.set(simBalls[0].pos);
                savedVel.set(simBalls[0].vel);
                if (previewDirty) {
                    prepareSimBalls();
                    resetShotRecord();
                    int power = LayoutEngine.getCurrentPlayer().adjust(timeLimit);
                    simBalls[0].shoot(power, cueAngle, AimControl.aimX, AimControl.aimY, AimControl.aimMode);
                    while (stepBalls(simBalls, LayoutEngine.activeCount, false) != 0) {}
                    previewDirty = false;
                }
                BilliardsScreen.jitterAimPoint();
                simBalls[0].pos.set(savedPos);
                simBalls[0].vel.set(savedVel);
                Vec2.release(savedPos);
                Vec2.release(savedVel);
                previewReady = true;
            }
            return;
        } catch (Throwable e) {
            previewReady = false;
            return;
        }
    }

    /**
     * Shows tip text 297 + tip once per Options flag, unless force is set. It is skipped for
     * players with bonus 1, for ids outside 0 to 11, when tips are off, and for tip 7 when aim
     * preview is off. Tip 4 always returns false and keeps its flag.
     */
    public final boolean showTip(int tip, Event event, int delay, boolean force) {
        if (!Options.flags[tip] && !force) {
            return false;
        }
        if (LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).bonus != 1 && tip >= 0 && tip < 12
                && Options.tipsEnabled && (tip != 7 || Options.aimPreviewEnabled)) {
            if (tip == 4) {
                return false;
            }
            showMessage(24, BitmapFont.getStringChars(297 + tip), event, delay, null);
            Options.flags[tip] = false;
            return true;
        }
        return false;
    }

    /**
     * Fires the shot on simBalls after copying balls into them: players with bonus 1 take
     * ShotPlanner's shot, others get power from timeLimit. State 4 then saves the starting layout
     * that replay restores, and the shot event proceeds.
     */
    public final boolean takeShot() {
        resetShotRecord();
        boolean computerTurn = LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).bonus == 1;
        if (computerTurn) {
            syncSimBalls();
            ShotPlanner.applyShot(simBalls[0]);
        } else {
            int power = LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).adjust(timeLimit);
            syncSimBalls();
            simBalls[0].shoot(power, cueAngle, AimControl.aimX, AimControl.aimY, AimControl.aimMode);
        }
        setState(4);
        ActionQueue.getShotEvent().proceed();
        return true;
    }

    /**
     * Returns false on the first call so the screen shows once. On the next call, unless
     * menuClosing, it runs simBalls to rest with errors swallowed and sets shotPhase 2. The aiming
     * flags are cleared either way.
     */
    private final boolean runSimulation() {
        if (!menuOpen) {
            menuOpen = true;
            return false;
        }
        if (!menuClosing) {
            try {
                while (stepBalls(simBalls, LayoutEngine.activeCount, false) != 0) {}
            } catch (Throwable e) {}
            findNodeById(6, 33).relayoutChildren(0);
            shotPhase = 2;
        }
        menuOpen = false;
        paused = false;
        previewReady = false;
        waiting = false;
        return true;
    }

    /**
     * One physics step: friction is applied to set[0], the table simulation runs, and moving balls
     * without flag bit value 4 get their speed clamped. It returns how many balls are still
     * moving, so callers loop until it returns 0.
     */
    private static int stepBalls(Ball[] set, int count, boolean preview) {
        set[0].applyFriction();
        int moving = 0;
        BilliardsScreen.simulate(set, preview);
        for (int i = count - 1; i >= 0; i--) {
            Ball ball = set[i];
            if (ball.isMoving()) {
                moving++;
                if ((ball.flags & 4) == 0) {
                    ball.clampSpeed();
                }
            }
        }
        return moving;
    }

    /**
     * Repeating the current state is a no-op. Leaving state 8 returns early, so the entry actions
     * for the new state are skipped.
     */
    public final void setState(int newState) {
        if (state == newState) {
            return;
        }
        previousState = state;
        state = newState;
        if (state == 8) {
            setFocusHigh(2);
            setFocusLow(4);
        }
        switch (previousState) {
            case 6:
                typeFlags &= ~1073741848;
                break;
            case 8:
                setFocusLow(6);
                MainCanvas.currentLevel = -1;
                updateSoftKeys();
                return;
            default:
                break;
        }
        switch (state) {
            // Entering 0 plans the AI shot, or offers the first pending tip, and then enters state
            // 1 right away. State 0 therefore persists only when entered from state 8.
            case 0:
                actionPending = false;
                if (ActionQueue.isLagShot()) {
                    showTip(5, ActionQueue.getActiveEvent(), 8192, false);
                }
                // Input mode 1 is the planner's turn: lag shots, normal shots, and breaks or ball
                // in hand (menuType 2) each use a different planner call, and the cue angle is
                // taken from the result.
                if (LayoutEngine.getInputMode() == 1) {
                    if (ActionQueue.getLagSetup() != null) {
                        ShotPlanner.planLagShot();
                    } else if (menuType != 2 && !ActionQueue.isBreakShot()) {
                        ShotPlanner.planShot(LayoutEngine.getPhase(), LayoutEngine.getGameMode(-1),
                                PlayerState.lookup(LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).type, 1),
                                PlayerState.lookup(LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).type, 0));
                    } else {
                        ShotPlanner.computeShot(LayoutEngine.getPhase(), LayoutEngine.getGameMode(-1),
                                PlayerState.lookup(LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).type, 1),
                                PlayerState.lookup(LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).type, 0));
                    }
                    BilliardsScreen.setCueAngle(ShotPlanner.getCueAngle());
                } else if (!ActionQueue.isLagShot() && !showTip(1, ActionQueue.getActiveEvent(), 8192, false)
                        && !showTip(2, ActionQueue.getActiveEvent(), 8192, false)
                        && !showTip(4, ActionQueue.getActiveEvent(), 8192, false)
                        && !showTip(7, ActionQueue.getActiveEvent(), 8192, false)
                        && !showTip(3, ActionQueue.getActiveEvent(), 8192, false)
                        && !showTip(8, ActionQueue.getActiveEvent(), 8192, false)
                        && LayoutEngine.getMode(-1) == 0) {
                    showTip(9, ActionQueue.getActiveEvent(), 8192, false);
                }
                waiting = false;
                paused = false;
                if (LayoutEngine.getGameMode(-1) == 3) {
                    GameHud.startClock();
                }
                BilliardsScreen.clearShotFlag();
                previewDirty = false;
                previewReady = false;
                typeFlags = 1611661311;
                setState(1);
                return;
            // Human input also sets waiting and paused, which enable the shadow simulation and the
            // preview.
            case 1:
                busy = true;
                if (LayoutEngine.getInputMode() != 1) {
                    waiting = true;
                    paused = true;
                }
                if (LayoutEngine.getInputMode() != 1) {
                    BilliardsScreen.aimAtBall(-1);
                }
                previewDirty = true;
                busy = true;
                previewReady = false;
                menu.showAimHint();
                return;
            case 2:
                return;
            case 3:
                return;
            // The simBalls layout is saved at the moment of the shot so that startReplay can
            // restore it to balls.
            case 4:
                if (LayoutEngine.getGameMode(-1) == 3) {
                    GameHud.stopClock();
                }
                LayoutEngine.captureLayout(simBalls);
                firstHitBall = -1;
                paused = false;
                return;
            // Enters playback: startReplay rewinds the recorded shot and shotPhase becomes 3.
            case 5:
                startReplay();
                busy = false;
                ActionQueue.getShotEvent().setStep(8192);
                AimControl.resetAim();
                playSound(9, 0);
                return;
            // Ball-in-hand state: typeFlags bits are added here and removed again when the state
            // is left.
            case 6:
                typeFlags |= 1073741848;
                setFocusHigh(-1);
                waiting = false;
                paused = false;
                previewReady = false;
                firstHitBall = -1;
                BilliardsScreen.clearShotFlag();
                ballInHandShown = true;
                showTip(0, ActionQueue.getActiveEvent(), 8192, false);
                return;
            case 8:
                setFocusHigh(2);
                setFocusLow(4);
                return;
            case 9:
                return;
            case 10:
                return;
            case 12:
                shotPhase = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches on the top five flag bits (mask 0xf8000000) of the active event. Nothing runs
     * while the current event is busy with 32768.
     */
    private final void processEvent(int elapsed) {
        Event event = ActionQueue.getActiveEvent();
        if (event == null) {
            return;
        }
        if (ActionQueue.getCurrent().isBusy(32768)) {
            return;
        }
        switch (event.flags & 0xf8000000) {
            case -2147483648:
                handleGameOver(event);
                return;
            case 134217728:
                handleBreakEvent(event);
                break;
            case 268435456:
                handleShotState(elapsed, event);
                return;
            case 536870912:
                handleTurnEvent(event);
                return;
            case 1073741824:
                handleRackEvent(event);
                return;
            default:
                break;
        }
    }

    /**
     * Chooses the game-over handler by game mode 0 to 3.
     */
    private final void handleGameOver(Event event) {
        switch (LayoutEngine.getGameMode(-1)) {
            case 0:
                gameOverVersus(event);
                return;
            case 1:
                gameOverPractice(event);
                return;
            case 2:
                gameOverChallenge(event);
                return;
            case 3:
                gameOverTimed(event);
                break;
            default:
                break;
        }
    }

    /**
     * Each branch is guarded by a step bit so it runs once, and the isBusy(8192) checks hold the
     * next action until any message delay is over.
     */
    private final void gameOverVersus(Event event) {
        if (!event.isStarted()) {
            if (!event.hasStep(32)) {
                event.setStep(32);
                placeCueBallAlone();
            }
            if (!event.isBusy(8192)) {
                ActionQueue.getCurrent().setNext(ActionQueue.createMatchEvent(LayoutEngine.getPlayerType(1),
                        Board.ballOrder[Board.getCursor()]));
                event.start();
            }
        } else if (!event.isDone()) {
            BilliardsScreen.refreshView();
            if (!event.isBusy(2048) && !event.hasStep(8)) {
                event.setStep(8);
                MainCanvas.gameField.selectItem(2, 24, true);
                return;
            }
            if (!event.isBusy(8192)) {
                LayoutEngine.setPlayerType(0, Board.pocketIndex);
                LayoutEngine.setPlayerType(1, Board.getCurrentSlot());
                ActionQueue.getCurrent().setNext(ActionQueue.createMatchEvent(LayoutEngine.getPlayerType(1),
                        Board.ballOrder[Board.getCursor()]));
                event.clearDirty();
            }
        }
        // When the match is over, message 22 is shown, plus message 35 if a stage was pending, if
        // the event has 0x200000; otherwise a different sound plays. The saved game and the board
        // are then reset.
        if (event.isDone()) {
            if (!event.isBusy(4096) && !event.hasStep(16)) {
                event.setStep(16);
                if ((event.flags & 0x200000) != 0) {
                    showMessage(22, null, event, 8192, null);
                    if (Unlocks.stage != -1) {
                        showMessage(35, null, event, 8192, null);
                        Unlocks.stage = -1;
                    }
                    playSound(23, 0);
                } else {
                    playSound(22, 0);
                }
                GameStateStore.reset();
                Board.restart();
            }
            if (!event.isBusy(8192)) {
                MainCanvas.gameField.selectItem(2, 0, true);
                Widget.runCommand(4);
            }
        }
    }

    /**
     * Chains a new match with fixed argument 1 once the event is no longer busy with 8448, and
     * leaves through command 4 when done.
     */
    private static void gameOverPractice(Event event) {
        if (!event.isStarted()) {
            if (!event.hasStep(32)) {
                event.setStep(32);
            }
            if (!event.isBusy(8448)) {
                ActionQueue.getCurrent().setNext(ActionQueue.createMatchEvent(LayoutEngine.getPlayerType(1), 1));
                event.start();
            }
        }
        if (event.isDone() && !event.isBusy(8192)) {
            MainCanvas.gameField.selectItem(2, 0, true);
            Widget.runCommand(4);
        }
    }

    /**
     * Guarded by step 32 in both the start and done blocks. Once the frame is done it submits
     * player 0's score for the formation, and when the rank is 0 or above it raises a sound for
     * each star tier that every level 0 to 14 has reached.
     */
    private static void gameOverChallenge(Event event) {
        if (!event.isStarted()) {
            if (!event.hasStep(32)) {
                event.setStep(32);
            }
            if (!event.isBusy(8448)) {
                ActionQueue.getCurrent().setNext(ActionQueue.createFrameEvent(0));
                event.start();
            }
        }
        if (event.isDone()) {
            if (!event.hasStep(32)) {
                event.setStep(32);
                int total = LayoutEngine.getPlayer(0).getScore();
                int rank = ScoreTable.getStars(LayoutEngine.formation, total);
                ScoreTable.submitScore(LayoutEngine.formation, total);
                MainCanvas.gameField.selectItem(2, 32, true);
                if (rank >= 0) {
                    playSound(18, 0);
                    MainCanvas.gameField.selectItem(2, 31, false);
                    for (int tier = 0; tier <= 2; tier++) {
                        boolean missing = false;
                        for (int level = 14; level >= 0; level--) {
                            if (ScoreTable.getStars(level, -1) < 0 + tier) {
                                missing = true;
                            }
                        }
                        if (!missing) {
                            MainCanvas.gameField.playSound(18 + tier, 0);
                        }
                    }
                } else if (ScoreTable.getStars(LayoutEngine.formation, -1) == -1) {
                    ActionQueue.getCurrent().addFlags(1048576);
                    playSound(22, 0);
                }
            }
            if (!event.isBusy(8192) && !event.hasStep(8)) {
                event.setStep(8);
                MainCanvas.gameField.selectItem(2, 29, false);
            }
        }
    }

    /**
     * Resets the score, sets the clock to 60 and starts timed play once, then chains frame 0.
     */
    private static void gameOverTimed(Event event) {
        if (!event.isStarted()) {
            if (!event.hasStep(32)) {
                event.setStep(32);
                GameHud.setScore(0, 0);
                GameHud.setClock(60);
                GameHud.startTimedGame();
            }
            if (!event.isBusy(8192)) {
                ActionQueue.getCurrent().setNext(ActionQueue.createFrameEvent(0));
                event.start();
            }
        }
        if (event.isDone() && !event.hasStep(32)) {
            event.setStep(32);
            MainCanvas.gameField.selectItem(4, 32, true);
            int[] best = {ScoreTable.getBaseRank()};
            ScoreTable.logEntry(LayoutEngine.getCurrentPlayer().total);
            if (ScoreTable.getBaseRank() > best[0]) {
                best[0] = ScoreTable.getBaseRank() + 273;
            }
        }
    }

    /**
     * Starts a new rack with only the cue ball and a lag event. While running it keeps the match's
     * next frame set for the inactive player. When done it shows the result for the match winner,
     * and the current event proceeds in game mode 1, or in game mode 0 when player 1 won or the
     * match ended with 0x200000.
     */
    private final void handleRackEvent(Event event) {
        if (event.isBusy(32768)) {
            return;
        }
        if (!event.isStarted()) {
            if (!event.hasStep(8)) {
                event.setStep(8);
                restartRoundAlt();
            }
            if (!event.isBusy(8448)) {
                placeCueBallAlone();
                event.setNext(ActionQueue.createLagEvent());
                event.start();
            }
        } else if (!event.isDone()) {
            ActionQueue.getMatchEvent().setNext(ActionQueue.createFrameEvent(LayoutEngine.activePlayer ^ 1));
        }
        if (event.isDone()) {
            if (!event.hasStep(16)) {
                event.setStep(16);
                int winner = ActionQueue.getMatchWinner();
                finishFrame();
                if (LayoutEngine.getPlayerInputMode(winner) == 0) {
                    if ((ActionQueue.getCurrent().flags & 0x200000) == 0) {
                        playSound(19, 0);
                        showMessage(9, null, event, 8192, null);
                    }
                } else {
                    playSound(21, 0);
                    if (LayoutEngine.getGameMode(-1) == 0) {
                        showMessage(23, null, event, 8192, null);
                        GameStateStore.reset();
                        Board.restart();
                    } else if (LayoutEngine.getGameMode(-1) == 1) {
                        showMessage(9, null, event, 8192, null);
                    }
                }
            }
            // Finishing waits for the message delay and for no open child of kind 6.
            if (!event.isBusy(8192) && findNextChild(6) == null) {
                if (LayoutEngine.getGameMode(-1) == 1 || LayoutEngine.getGameMode(-1) == 0
                        && (ActionQueue.getMatchWinner() == 1 || (ActionQueue.getCurrent().flags & 0x200000) != 0)) {
                    ActionQueue.getCurrent().proceed();
                }
                event.finish();
            }
        }
    }

    /**
     * Starts a turn once, then chains the next turn for the active player. When done it clears the
     * aim flags, checks the frame winner outside game modes 2 and 3 (game mode 3 instead chains
     * frame 0 and adds 20), and proceeds with the match if it has a winner.
     */
    private final void handleTurnEvent(Event event) {
        if (event.isBusy(32768)) {
            return;
        }
        if (!event.isStarted()) {
            if (!event.hasStep(32)) {
                startTurn();
                event.setStep(32);
            }
            if (!event.isBusy(8192)) {
                event.setNext(ActionQueue.createTurnEvent(LayoutEngine.activePlayer));
                if (LayoutEngine.getGameMode(-1) != 2) {
                    ActionQueue.getShotEvent().addFlags(262144);
                }
                event.start();
            }
        }
        if (event.isDone()) {
            previewReady = false;
            busy = false;
            paused = false;
            waiting = false;
            GameHud.clearMessages();
            if (!event.hasStep(32)) {
                event.setStep(32);
                if (LayoutEngine.getGameMode(-1) == 3) {
                    Event frameEvent = ActionQueue.createFrameEvent(0);
                    ActionQueue.getCurrent().setNext(frameEvent);
                    GameHud.addTime(20);
                } else if (LayoutEngine.getGameMode(-1) != 2) {
                    int shooter = ActionQueue.getFrameWinner();
                    checkFrameWinner();
                    if (ActionQueue.getMatchWinner() == -1) {
                        showMessage(8, null, event, 8192, null);
                        if (LayoutEngine.getPlayerInputMode(shooter) == 0) {
                            playSound(18, 0);
                        }
                    }
                }
            }
            if (!event.isBusy(8192)) {
                if (ActionQueue.getMatchWinner() != -1) {
                    ActionQueue.getMatchEvent().proceed();
                }
                event.finish();
            }
        }
    }

    /**
     * The event flag 0x100000 part is aiming: it applies the previous result stored in value 2
     * (re-rack choice, concede or ball-in-hand prompt), re-spots a pocketed cue ball and starts
     * aiming. The flag 0x200000 part is shot resolution.
     */
    private final void handleShotState(int elapsed, Event event) {
        if ((event.flags & 0x100000) != 0) {
            if (!event.isStarted()) {
                BilliardsScreen.applyAction(event);
                if (!event.hasStep(8)) {
                    event.setStep(8);
                    if (event.getValue(2) != 0) {
                        // 0x40000 in value 2 comes from handleShotEnd: a human player is offered
                        // item 26, while the planner may concede, giving the frame to the other
                        // player.
                        if ((event.getValue(2) & 0x40000) != 0) {
                            if (LayoutEngine.getPlayerInputMode(LayoutEngine.getActivePlayer()) == 0) {
                                MainCanvas.gameField.selectItem(4, 26, true);
                            } else if (ShotPlanner.concedeAllowed) {
                                showMessage(37, null, event, 8192, null);
                                ActionQueue.setFrameWinner(LayoutEngine.getActivePlayer() ^ 1);
                                Widget.runCommand(6);
                            }
                        } else if (LayoutEngine.getPlayerInputMode(LayoutEngine.getActivePlayer()) == 0) {
                            if (LayoutEngine.getMode(-1) != 2) {
                                MainCanvas.gameField.selectItem(4, 27, true);
                            } else {
                                MainCanvas.gameField.selectItem(4, 58, true);
                            }
                        }
                    } else if (ScoreTable.hasScores()) {
                        ScoreTable.commitScores();
                    }
                    // Value 2 is cleared so the stored result is applied only once.
                    event.setValue(2, 0);
                    return;
                }
                if (!event.isBusy(16384) && !event.hasStep(32)) {
                    event.setStep(32);
                    if (ActionQueue.isOpenTable() || ActionQueue.isBreakShot()) {
                        event.removeFlag(524288);
                        LayoutEngine.getCurrentPlayer().endRun();
                        actionPending = false;
                    }
                    if ((event.flags & 0x200) != 0) {
                        event.removeFlag(512);
                    }
                }
                if (!event.isBusy(8448)) {
                    if (balls[0].isInPocket()) {
                        LayoutEngine.respotBall(balls[0]);
                    }
                    beginAiming();
                    event.removeFlag(257567);
                    event.start();
                }
            }
            // While aiming, the player's time increases and the shadow simulation and preview keep
            // running.
            if (!event.isDone() && event.isStarted()) {
                LayoutEngine.getCurrentPlayer().addTime(elapsed);
                if (waiting) {
                    BilliardsScreen.runShadowSimulation();
                }
                if (Options.aimPreviewEnabled) {
                    updatePreview();
                }
            }
            if (event.isDone()) {
                ActionQueue.commitTurn();
                showMessage(33, null, ActionQueue.getShotEvent(), 16384, null);
                ActionQueue.getShotEvent().setStep(8704);
            }
        }
        if ((event.flags & 0x200000) != 0) {
            if (!event.isStarted()) {
                // Judging waits for shotPhase 2 from runSimulation, so the rule checks see
                // simBalls at rest.
                if (shotPhase == 2) {
                    if (!event.isBusy(16384) && !event.hasStep(32)) {
                        event.setStep(32);
                        evaluateShot();
                        BilliardsScreen.applyReset(event);
                    }
                    if (!event.isBusy(8192)) {
                        event.start();
                        setState(5);
                    }
                }
            } else if (!event.isDone() && !event.isBusy(8192) && !event.isBusy(256)) {
                // After playback the simulated result is copied onto balls (flags and position
                // only), before handleShotEnd reads balls.
                for (int i = LayoutEngine.activeCount - 1; i >= 0; i--) {
                    balls[i].flags = simBalls[i].flags;
                    balls[i].pos.x = simBalls[i].pos.x;
                    balls[i].pos.y = simBalls[i].pos.y;
                    balls[i].pos.z = simBalls[i].pos.z;
                }
                event.proceed();
                handleShotEnd(event);
            }
            if (event.isDone()) {
                if (!event.hasStep(32)) {
                    event.setStep(32);
                }
                // Frame results are applied after the event's delay; a foul in game mode 3 also
                // ends the current event.
                if (!event.isBusy(8192)) {
                    applyShotResult();
                    if (LayoutEngine.getGameMode(-1) == 3 && ActionQueue.isFoul()) {
                        ActionQueue.getCurrent().proceed();
                    }
                    setState(11);
                    ActionQueue.prepareShot(-1);
                }
            }
        }
    }

    /**
     * Sets up the lag with a lone cue ball and a random first shooter; when done it starts the
     * frame for the breaker and resets lagFirstDone for the next lag.
     */
    private static void handleBreakEvent(Event event) {
        if (!event.isStarted()) {
            if (!event.hasStep(32)) {
                event.setStep(32);
                placeCueBallAlone();
                lagFirstDone = false;
            }
            if (!event.isBusy(8192)) {
                ActionQueue.prepareShot(MathUtil.random(2, false));
                event.start();
            }
        }
        if (event.isDone()) {
            if (!event.hasStep(32)) {
                event.setStep(32);
            }
            if (!event.isBusy(8192)) {
                ActionQueue.getMatchEvent().setNext(ActionQueue.createFrameEvent(ActionQueue.getBreaker()));
                lagFirstDone = false;
            }
        }
    }

    public static void shutdown() {
        Widget.runCommand(4);
        BilliardsScreen.onEnter2();
        SoundBank.stopAll();
    }

    /**
     * Opens a message panel. If no dialog is open it is laid out at once; otherwise it is stacked
     * by weight. Type 30 also stores bit 0 of the current time in event value 0 and ends the turn.
     */
    public final void showMessage(int type, char[] text, Event event, int delay, int[] args) {
        int boxWidth = width;
        int boxHeight = height * 90 / 100 - RootScene.getMaxBarBottom();
        if (state != 11) {
            boxHeight -= BitmapFont.lineHeight;
        }
        ActionPanel box = ActionPanel.create(type, width >> 1, boxHeight >> 1, width, height, boxWidth, boxHeight, text, args);
        if (type == 30) {
            BilliardsScreen.aimAtBall(-1);
            if (event != null) {
                event.setValue(0, (int) (System.currentTimeMillis() & 1L));
                ActionQueue.endTurn();
            }
        }
        box.setListener(event, delay);
        SceneNode openDialog;
        // Finds the first kind 6 child with a nonzero weight, if there is one.
        for (openDialog = this.firstChild; openDialog != null && (openDialog.kind != 6 || openDialog.weight == 0);
                openDialog = openDialog.nextSibling) {}
        int topOrder = 0;
        SceneNode topDialog = null;
        for (SceneNode child = this.firstChild; child != null; child = child.nextSibling) {
            if (child.kind == 6 && child.weight > topOrder) {
                topDialog = child;
                topOrder = child.weight;
            }
        }
        // Every child above weight 1 is moved up by one, so earlier dialogs keep their order above
        // the new weight 2 box.
        if (topOrder > 1) {
            for (SceneNode child = this.firstChild; child != null; child = child.nextSibling) {
                if (child.weight > 1) {
                    child.weight++;
                }
            }
        }
        box.weight = 2;
        insertChild(box, false, openDialog == null && topDialog == null);
        if (isActive() && openDialog == null && topDialog == null) {
            box.layoutChildren(268435456);
        }
    }

    public final boolean isBouncing() {
        return false;
    }

    public final int computeSize() {
        return 0 + super.computeSize();
    }

    /**
     * Key handling by state. A repeat of key 12 with top bar position 8 only sets actionPending.
     * In input mode 1 only key 15 is used, and in state 0 it is treated as key 14.
     */
    public final int hitTest(int key, int amount, boolean repeat) {
        if (key == 12 && RootScene.getTopBarPos() == 8 && !repeat) {
            actionPending = true;
            setFocusHigh(-1);
            return 16777216;
        }
        int result = 0;
        if (LayoutEngine.getInputMode() == 1 && key != 15) {
            return 0;
        }
        // Ball-in-hand moves use four units per amount; key 16 moves +x, 17 +y, 18 -x and 19 -y.
        int step = amount * 4;
        int dx = 0;
        int dy = 0;
        boolean moved = false;
        switch (state) {
            case 0:
                if (key == 15) {
                    key = 14;
                }
                switch (key) {
                    case 0:
                        if (ActionQueue.isLagShot()) {
                            BilliardsScreen.setCueAngle(0);
                            break;
                        }
                        if (LayoutEngine.getMode(-1) == 0) {
                            BilliardsScreen.aimAtBall(-1);
                            break;
                        }
                        BilliardsScreen.aimAtBall(nextSelectableBall());
                        break;
                    case 7:
                        // State 0 turns the cue in coarse steps (2x and 3x amount) and state 1 in
                        // fine steps (amount/2 and 2x amount); for example amount 1 with key 7 in
                        // state 1 gives 0 and no turn.
                        cueAngleDelta = amount * 2;
                        previewDirty = true;
                        break;
                    case 9:
                        cueAngleDelta = -amount * 2;
                        previewDirty = true;
                        break;
                    case 12:
                        if (menuType != 2 && !repeat) {
                            setState(6);
                        }
                        break;
                    case 14:
                        if (!repeat) {
                            setState(1);
                        }
                        break;
                    case 16:
                        cueAngleDelta = amount * 3;
                        previewDirty = true;
                        break;
                    case 18:
                        cueAngleDelta = -amount * 3;
                        previewDirty = true;
                        break;
                    default:
                        break;
                }
                // Any turn marks the result with 0x1000000 and makes the preview dirty; the delta
                // is always cleared afterwards.
                if (cueAngleDelta != 0) {
                    BilliardsScreen.setCueAngle(cueAngle + cueAngleDelta);
                    result = 0 | 0x1000000;
                }
                cueAngleDelta = 0;
                break;
            case 1:
                switch (key) {
                    case 0:
                        if (repeat) {
                            break;
                        }
                        if (ActionQueue.isLagShot()) {
                            BilliardsScreen.setCueAngle(0);
                            break;
                        }
                        if (LayoutEngine.getMode(-1) == 0) {
                            BilliardsScreen.aimAtBall(-1);
                            previewDirty = true;
                            break;
                        }
                        BilliardsScreen.aimAtBall(nextSelectableBall());
                        previewDirty = true;
                        break;
                    case 7:
                        cueAngleDelta = amount >> 1;
                        previewDirty = true;
                        break;
                    case 9:
                        cueAngleDelta = -(amount >> 1);
                        previewDirty = true;
                        break;
                    case 10:
                        if (!repeat) {
                            menu.toggleOverlay();
                        }
                        break;
                    case 12:
                        if (menuType != 2 && !repeat) {
                            setState(0);
                        }
                        break;
                    case 16:
                        cueAngleDelta = amount << 1;
                        previewDirty = true;
                        break;
                    case 18:
                        cueAngleDelta = -(amount << 1);
                        previewDirty = true;
                        break;
                    default:
                        break;
                }
                if (cueAngleDelta != 0) {
                    BilliardsScreen.setCueAngle(cueAngle + cueAngleDelta);
                    result = 0 | 0x1000000;
                }
                cueAngleDelta = 0;
                break;
            case 6:
                switch (key) {
                    case 14:
                        if (!repeat) {
                            // The cue ball is released for aiming only when isPathClear finds no
                            // overlap, but the key is consumed either way.
                            if (isPathClear(balls[0])) {
                                BilliardsScreen.aimAtBall(-1);
                                setState(0);
                                setFocusHigh(4);
                            }
                            return 16777216;
                        }
                        break;
                    case 16:
                        dx = step;
                        break;
                    case 17:
                        dy = step;
                        break;
                    case 18:
                        dx = -step;
                        break;
                    case 19:
                        dy = -step;
                        break;
                    default:
                        break;
                }
                if (dx != 0) {
                    moved = true;
                }
                if (dy != 0) {
                    moved = true;
                }
                // The cue ball moves by the step and is then passed to LayoutEngine.constrainBall.
                if (moved) {
                    Vec2 pos = balls[0].pos;
                    result = 0 | 0x1000000;
                    pos.x += dx;
                    pos.y += dy;
                    balls[0].setPosition(pos.x, pos.y, pos.z);
                    LayoutEngine.constrainBall(balls[0]);
                }
                break;
            default:
                break;
        }
        int combined = result | super.hitTest(key, amount, repeat);
        // Any aim change drops the ready preview so updatePreview runs again.
        if (previewDirty) {
            previewReady = false;
        }
        return combined;
    }

    public final int getPriorityFor(int key) {
        return key;
    }

    /**
     * Focus 4 in states 0 and 1 unless menuType is 2, 8 in states 4 and 5, and -1 otherwise,
     * except that state 8 keeps its focus.
     */
    public final void updateSoftKeys() {
        typeFlags = 1611661311;
        if (menuType != 2 && state == 0 || state == 1 && menuType != 2) {
            setFocusHigh(4);
            return;
        }
        if (state != 5 && state != 4) {
            if (state != 8) {
                setFocusHigh(-1);
            }
            return;
        }
        setFocusHigh(8);
    }

    public final void hideSoftKeys() {
        setFocusHigh(-1);
    }

    /**
     * Weight 1 marks newly added dialogs; they are placed above the rest. For example, weights 2
     * and 3 plus a new one become 3, 4 and 5.
     */
    public final void raiseDialogs() {
        boolean hasNewDialog = false;
        for (SceneNode child = this.firstChild; child != null; child = child.nextSibling) {
            if (child.weight == 1) {
                hasNewDialog = true;
                break;
            }
        }
        SceneNode child = this.firstChild;
        int maxOrder = 1;
        if (hasNewDialog) {
            for (; child != null; child = child.nextSibling) {
                if (child.weight > 1) {
                    child.weight++;
                    if (child.weight > maxOrder) {
                        maxOrder = child.weight;
                    }
                }
            }
        }
        for (SceneNode dialog = this.firstChild; dialog != null; dialog = dialog.nextSibling) {
            if (dialog.weight == 1) {
                dialog.weight = maxOrder + 1;
            }
        }
    }

    public final void onUpdate() {}

    /**
     * On first readiness it builds the HUD and then both ball arrays through updatePhysics.
     */
    public final boolean isReady() {
        if (!super.isReady()) {
            return false;
        }
        DigitCounter.initMetrics();
        menu = new GameHud(0, 0, width, height, 20);
        insertChild(menu, false, false);
        menu.layoutHud();
        updatePhysics();
        setStateFlag(256, true);
        setStyleFlag(64, true);
        return true;
    }

    public final void onDispose() {
        super.onDispose();
    }

    public final void onLayout() {
        weight = 1;
        RootScene.setCommandIndex(variant);
        if (state == 12) {
            setFocusLow(-1);
        } else {
            setFocusLow(6);
        }
        super.onLayout();
    }

    /**
     * Lays out the child with the highest weight; since the search starts at 2, weights below 2
     * are never picked.
     */
    public final void onSelected(boolean gained) {
        setStateFlag(256, true);
        SceneNode child = this.firstChild;
        int maxOrder = 2;
        for (; child != null; child = child.nextSibling) {
            if (child.weight > maxOrder) {
                maxOrder = child.weight;
            }
        }
        for (SceneNode top = this.firstChild; top != null; top = top.nextSibling) {
            if (top.weight == maxOrder) {
                top.layoutChildren(268435456);
            }
        }
    }

    public final void onChildAdded(SceneNode child) {
        if (child.kind == 6 && child.variant == 4) {
            setFocusLow(-1);
        }
    }

    /**
     * Per-frame driver, called with the elapsed time: events, children, popups, then the shotPhase
     * machine. In input mode 1, in states 0 and 1 with flag 4 set, it sends key 15 for the
     * planner.
     */
    public final void onDrag(int elapsed) {
        if (isActive()) {
            processEvent(elapsed);
        }
        super.onDrag(elapsed);
        updatePopups(elapsed);
        if (isActive()) {
            switch (shotPhase) {
                case 1:
                    if (runSimulation()) {
                        if (state == 12 || state == 13) {
                            shotPhase = 3;
                        }
                        setFocusHigh(8);
                    }
                    break;
                case 3:
                    // When playback time runs out, pending sounds play and shotPhase becomes 4.
                    // States 12 and 13 open their own items, and state 10 waits until the shot
                    // event is no longer busy with 256.
                    if (BilliardsScreen.advanceTime(elapsed)) {
                        flushAchievements();
                        if (state == 12) {
                            shotPhase = 4;
                            MainCanvas.gameField.selectItem(2, 43, true);
                            BilliardsScreen.refreshView();
                            break;
                        }
                        if (state == 13) {
                            setState(previousState);
                            shotPhase = 4;
                            MainCanvas.gameField.selectItem(3, 14, true);
                            BilliardsScreen.refreshView();
                            break;
                        }
                        if (state == 10) {
                            if (!ActionQueue.getShotEvent().isBusy(256)) {
                                ActionQueue.getShotEvent().clearDirtyFlag(8192);
                                shotPhase = 4;
                            }
                            BilliardsScreen.refreshView();
                            break;
                        }
                        shotPhase = 4;
                        ActionQueue.getShotEvent().clearDirtyFlag(8192);
                        if (LayoutEngine.getMode(-1) != 0) {
                            GameHud.checkProgress();
                        }
                    }
                    break;
                default:
                    break;
            }
            if (LayoutEngine.getInputMode() == 1 && (state == 0 || state == 1) && isFlagSet(4)) {
                WCP2010.game.simulateKey(15);
            }
        }
        // Any current level other than -1 or 2 moves the screen to state 8.
        if (MainCanvas.currentLevel != -1) {
            if (state == 8) {
                return;
            }
            if (MainCanvas.currentLevel != 2) {
                setState(8);
            }
            return;
        }
    }

    /**
     * Popups are drawn after the children so they appear on top, and only on forced or dirty
     * repaints.
     */
    public final void paintChildren(Graphics graphics, int x, int y, boolean force) {
        if (force | dirty) {
            super.paintChildren(graphics, x, y, force);
            drawPopups(graphics);
        }
    }

    /**
     * Gives focus and layout to the top weight child that remains after a dialog closes.
     */
    public final void onChildDetached(SceneNode child) {
        if (child.kind == 6 && child.variant == 4) {
            setFocusLow(6);
        }
        SceneNode current = this.firstChild;
        int maxOrder = 2;
        for (; current != null; current = current.nextSibling) {
            if (current.weight > maxOrder) {
                maxOrder = current.weight;
            }
        }
        for (SceneNode top = this.firstChild; top != null; top = top.nextSibling) {
            if (top.weight == maxOrder) {
                focusIndex = top.childIndex;
                top.layoutChildren(268435456);
            }
        }
    }

    static {
        state = 11;
        shotPhase = 11;
        previousState = 11;
        round = 0;
        tableReset = false;
        selectedBall = 1;
        blocked = false;
        target = -1;
        menuType = 0;
        actionPending = false;
        previewReady = false;
        previewDirty = true;
        lagFirstDone = false;
        baseTime = 20;
        extraTime = 10;
        // 20 plus 10 gives 30.
        totalTime = baseTime + extraTime;
        firstHitBall = 0;
        busy = false;
        waiting = false;
        paused = false;
        enabled = true;
        // Ten popup rows of three ints, matching the ten slots created in initPopups.
        popupData = new int[10][3];
        popupWidths = new int[10];
        popupStart = 0;
        popupCount = 0;
        menuOpen = false;
        menuClosing = false;
        soundPlayed = new boolean[21];
    }
}
