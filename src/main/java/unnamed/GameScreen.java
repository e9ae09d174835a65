package unnamed;

import com.ixtatec.wcp2010.WCP2010;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BilliardsScreen {

    public static int state;
    public static int shotPhase;
    public static int previousState;
    public static int round;
    public static boolean tableReset;
    public static int selectedBall;
    private static boolean blocked;
    public static int activeMask;
    public static int target;
    public static int menuType;
    public static boolean actionPending;
    public static boolean previewReady;
    public static boolean previewDirty;
    public static boolean lagFirstDone;
    public static int timeLimit;
    private static int baseTime;
    private static int extraTime;
    public static int totalTime;
    public static boolean ballInHandShown;
    public static int lastIndex;
    public static boolean busy;
    public static boolean waiting;
    public static boolean paused;
    public static boolean enabled;
    public static int[][] popupData;
    public static Event[] popupEvents;
    public static Vec2[] popupPositions;
    public static int[] popupWidths;
    public static int popupStart;
    public static int popupCount;
    public static PowerGauge menu;
    public static boolean menuOpen;
    public static boolean menuClosing;
    public static boolean[] soundPlayed;

    public GameScreen(int m, int n, int baseX, int baseY) {
        super(m, n, baseX, baseY);
        this.keyMask = 1611661311;
        this.setStateFlag(65733, true);
        this.zOrder = 0;
    }

    public final void updatePhysics() {
        int i;

        ActionQueue.reset();
        balls = new Ball[16];
        simBalls = new Ball[16];
        walkers = new PathWalker[16];
        for (i = 15; i >= 0; --i) {
            walkers[i] = new PathWalker();
            balls[i] = new Ball(0, i, walkers[i]);
            balls[i].flags |= 14;
            balls[i].setPosition(0, 0, 5000);
            simBalls[i] = new Ball(0, i, walkers[i]);
            simBalls[i].flags |= 14;
        }
        for (i = 15; i >= 0; --i) {
            balls[i].table.ensureBuffers();
            simBalls[i].table.ensureBuffers();
        }
        LayoutEngine.initLayout();
        LayoutEngine.applyLayout(balls, 5, false);
        BilliardsScreen.initTableDimensions();
        BilliardsScreen.initPockets();
        BilliardsScreen.initRailPoints();
        super.updatePhysics();
        System.gc();
    }

    public static void resetPhase() {
        for (int i = LayoutEngine.activeCount - 1; i >= 0; --i) {
            simBalls[i].pos.set(balls[i].pos);
            simBalls[i].setVelocity(balls[i].vel);
            simBalls[i].flags = balls[i].flags;
            simBalls[i].resetBall();
            balls[i].resetBall();
            simBalls[i].setRadius(1000);
        }
    }

    private static void initScratchVectors() {
        for (int i = LayoutEngine.activeCount - 1; i >= 0; --i) {
            balls[i].targetIndex = -1;
        }
    }

    public static final void updatePhase() {
        simTick = 0;
        ActionQueue.clearAll();
        ActionQueue.setLevel(LayoutEngine.getPhase());
        initPopups();
        PathWalker.resetAll();
    }

    private static void restartRound() {
        PathWalker.resetAllCursors(simBalls, LayoutEngine.activeCount);
        initScratchVectors();
        ActionQueue.resetCursor();
        ActionQueue.setLevel(LayoutEngine.getPhase());
        simTick = 0;
        tableReset = true;
        round = 0;
        shotPhase = 3;
        LayoutEngine.restoreLayout(balls, LayoutEngine.snapshots);
        LayoutEngine.getCurrentPlayer().setAutoFlag(false);
    }

    public static final void loadLevel(BallSnapshot[] pts, int l, int v) {
        ActionQueue.setLevel(l);
        LayoutEngine.setStateBits(l);
        PathWalker.resetAllCursors(simBalls, LayoutEngine.activeCount);
        initScratchVectors();
        ActionQueue.resetCursor();
        simTick = 0;
        tableReset = true;
        round = 0;
        LayoutEngine.restoreLayout(balls, pts);
        resetPhase();
        simTick = 0;
        ActionQueue.clearAll();
        initPopups();
        PathWalker.resetAll();
        LayoutEngine.getCurrentPlayer().setAutoFlag(false);
        LayoutEngine.getCurrentPlayer().currentIndex = v;
    }

    public static final boolean isPathClear(Ball ball) {
        for (int i = LayoutEngine.activeCount - 1; i >= 0; --i) {
            if ((balls[i].flags & 14) != 14 && i != ball.index && (balls[i].collide(ball, false) != -1)) {
                return false;
            }
        }
        return true;
    }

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
        ShotPlanner.initialize(LayoutEngine.activeCount, 6, pocketCenters, pocketMouths, balls, 1000);
    }

    private static void restartRoundAlt() {
        target = 0;
        BilliardsScreen.setCueAngle(0);
        busy = false;
        paused = false;
        waiting = false;
        LayoutEngine.updateAll();
        PowerGauge.resetRows();
    }

    private final void beginAiming() {
        timeLimit = 1000;
        BilliardsScreen.refreshView();
        if (PowerGauge.isPanelShown(LayoutEngine.getActivePlayer() ^ 1)) {
            PowerGauge.hidePanel(LayoutEngine.getActivePlayer() ^ 1);
        }
        SpinControl.reset();
        menu.showPlayer(LayoutEngine.getActivePlayer());
        PowerGauge.refresh();
        if (LayoutEngine.getGameMode(-1) == 0) {
            SaveGame.save(balls, LayoutEngine.getActivePlayer(), LayoutEngine.getTurnFlags(), LayoutEngine.getGroupFlags(),
                    menuType, ActionQueue.getShotEvent(), LayoutEngine.getPhase());
        }
        setSoftKeys(-1);
        if (menuType != 2 && LayoutEngine.getPlayerType(LayoutEngine.getActivePlayer()) == 0) {
            setState(6);
            return;
        }
        setState(0);
    }

    private static void flushAchievements() {
        for (int i = 0; i < soundPlayed.length; i++) {
            if (soundPlayed[i]) {
                Engine.ui.unlockAchievement(i, 0);
                soundPlayed[i] = false;
            }
        }
    }

    public static final void checkFrameWinner() {
        LayoutEngine.getPlayer(ActionQueue.getShooter()).finishFrame();
        int remaining = LayoutEngine.totalFrames - (LayoutEngine.getPlayer(0).wins + LayoutEngine.getPlayer(1).wins);
        int winner = -1;
        if (LayoutEngine.getPlayer(0).wins + remaining < LayoutEngine.getPlayer(1).wins) {
            winner = 1;
        }
        if (LayoutEngine.getPlayer(1).wins + remaining < LayoutEngine.getPlayer(0).wins) {
            winner = 0;
        }
        if (winner != -1) {
            ActionQueue.setWinner(winner);
        }
        if (LayoutEngine.getGameMode(-1) == 0) {
            if (winner == 1) {
                SaveGame.clear();
                return;
            }
            Event event = ActionQueue.createTurnEvent(LayoutEngine.getActivePlayer());
            if (LayoutEngine.getGameMode(-1) != 2) {
                if (winner == 0) {
                    event.addFlag(134217728);
                } else {
                    event.addFlag(262144);
                }
            }
            PowerGauge.setFrameNumber(0, 1);
            PowerGauge.setFrameNumber(1, 1);
            LayoutEngine.tickAll();
            PowerGauge.setScore(0, 0);
            PowerGauge.setScore(1, 0);
            SaveGame.save(balls, LayoutEngine.activePlayer ^ 1, LayoutEngine.getTurnFlags(), LayoutEngine.getGroupFlags(),
                    menuType, event, LayoutEngine.getPhase());
        }
    }

    private static final void finishFrame() {
        finishVersusFrame();
    }

    private static final void finishVersusFrame() {
        if (LayoutEngine.getGameMode(-1) != 0) {
            return;
        }
        PowerGauge.setFrameNumber(0, 1);
        PowerGauge.setRun(0, 0);
        PowerGauge.setFrameNumber(1, 1);
        PowerGauge.setRun(1, 0);
        LayoutEngine.getPlayer(1).reset();
        MatchSettings.advanceFrame();
        LayoutEngine.getPlayer(0).setRun(0);
        LayoutEngine.getPlayer(1).setRun(0);
        SaveGame.runs[1] = 0;
        Event event = ActionQueue.createTurnEvent(LayoutEngine.getActivePlayer());
        event.addFlag(134217728);
        SaveGame.save(balls, LayoutEngine.activePlayer ^ 1, LayoutEngine.getTurnFlags(), LayoutEngine.getGroupFlags(),
                menuType, event, LayoutEngine.getPhase());
    }

    public static final void restoreSavedGame() {
        LayoutEngine.totalFrames = MatchSettings.frameOptions[MatchSettings.getFrameOption()];
        LayoutEngine.setPlayerCharacter(0, MatchSettings.playerCharacter);
        LayoutEngine.setPlayerCharacter(1, MatchSettings.getOpponentCharacter());
        ActionQueue.getMatchEvent().start();
        ActionQueue.getMatchEvent().setNext(ActionQueue.createMatchEvent(LayoutEngine.getPlayerCharacter(1),
                MatchSettings.frameOptions[MatchSettings.getFrameOption()]));
        LayoutEngine.setStateBits(SaveGame.stateBits);
        if ((SaveGame.eventFlags & 0x8000000) == 0) {
            if ((SaveGame.eventFlags & 0x40000) != 0) {
                ActionQueue.getFrameEvent().start();
                ActionQueue.getFrameEvent().setNext(ActionQueue.createFrameEvent(SaveGame.player));
            } else {
                ActionQueue.getFrameEvent().start();
                ActionQueue.getFrameEvent().setNext(ActionQueue.createFrameEvent(SaveGame.player));
                ActionQueue.getTurnEvent().start();
                ActionQueue.getTurnEvent().setNext(ActionQueue.createTurnEvent(SaveGame.player));
                ActionQueue.getShotEvent().flags = SaveGame.eventFlags;
                LayoutEngine.applyLayout(balls, 18, false);
            }
        }
        menuType = SaveGame.menuType;
        ShotPlanner.initialize(LayoutEngine.activeCount, 6, pocketCenters, pocketMouths, balls, 1000);
        PowerGauge.resetRows();
        PowerGauge.setRun(0, SaveGame.runs[0]);
        LayoutEngine.getPlayer(0).score = SaveGame.scores[0];
        LayoutEngine.getPlayer(1).score = SaveGame.scores[1];
        for (int player = 0; player < 2; player++) {
            for (int frame = 0; frame < SaveGame.frames[player]; frame++) {
                LayoutEngine.getPlayer(player).addWin();
            }
            LayoutEngine.getPlayer(player).setAutoFlag(true);
            PowerGauge.setScore(player, SaveGame.scores[player]);
            PowerGauge.setFrameNumber(player, SaveGame.frames[player] + 1);
        }
        LayoutEngine.getPlayer(0).setRun(SaveGame.runs[0]);
        LayoutEngine.getPlayer(1).setRun(SaveGame.runs[1]);
        LayoutEngine.setStateBits(SaveGame.stateBits);
        TableEffects.reset();
    }

    private static final void placeCueBallAlone() {
        LayoutEngine.activeCount = 1;
        balls[0].setSpinXY(0, 0);
        balls[0].setVelocityXY(0, 0);
        balls[0].setRadius(1000);
        balls[0].setSpin(0);
        balls[0].flags = 0;
        balls[0].setAimPoint(new Vec2(LayoutEngine.tableCoords[6], LayoutEngine.tableCoords[7], -1000));
        for (int i = 1; i < 16; i++) {
            balls[i].pos.z = 5000;
            balls[i].flags |= 0xe;
            simBalls[i].pos.z = 5000;
            simBalls[i].flags |= 0xe;
        }
        menuType = 2;
        ShotPlanner.initialize(LayoutEngine.activeCount, 6, pocketCenters, pocketMouths, balls, 1000);
        BilliardsScreen.setCueAngle(0);
    }

    private static final void evaluateLagShot() {
        Event event = ActionQueue.getShotEvent();
        int first = ActionQueue.findEventOfType(0, 0, 16384);
        if (first == -1) {
            event.flags |= 0x800;
        } else if (ActionQueue.getEventKind(first) != 3) {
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

    private static final void evaluateEightBallVariantShot() {
        activeMask = LayoutEngine.getPhase();
        Event event = ActionQueue.getShotEvent();
        blocked = LayoutEngine.isFinalBallPhase(-1);
        int pocketed = ActionQueue.getPocketedMask();
        int onTable = 0;
        for (int ball = LayoutEngine.activeCount - 1; ball > 0; ball--) {
            if ((simBalls[ball].flags & 0xe) == 0) {
                onTable |= 1 << ball;
            }
        }
        int targetsLeft = onTable & activeMask;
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
            event.addFlag(65536);
        }
        if (!contactFoul && !scratch && !eightLost && !railFoul && (otherPots <= 0 || legalPots != 0)) {
            if (legalPots <= 0 && !blocked) {
                ActionQueue.endTurn();
                if (LayoutEngine.getGameMode(-1) == 2) {
                    PowerGauge.setFrameNumber(0, 1);
                    LayoutEngine.getCurrentPlayer().endRun();
                }
            } else if (!ActionQueue.isBreakShot() && !blocked && LayoutEngine.isGroupOpen(activeMask)
                    && (LayoutEngine.getPhase() & 0x1000000) == 0) {
                // the first legally pocketed group decides the shooter's group
                if ((pocketed & 0xfe) != 0 && (pocketed & 0xfe00) == 0) {
                    LayoutEngine.addGroupFlag(2097152);
                    event.addFlag(512);
                } else if ((pocketed & 0xfe00) != 0 && (pocketed & 0xfe) == 0) {
                    LayoutEngine.addGroupFlag(4194304);
                    event.addFlag(512);
                }
            }
        } else {
            event.addFlag(2048);
            ActionQueue.endTurn();
            LayoutEngine.flagFoul();
            if (contactFoul) {
                event.addFlag(32768);
            }
            if (scratch) {
                event.addFlag(131072);
            }
            if (eightLost && ActionQueue.isBreakShot()) {
                LayoutEngine.flagGameLost();
                event.removeFlag(2048);
                event.removeFlag(524288);
            }
            if (railFoul) {
                event.addFlag(16384);
            }
        }
        assignTarget(onTable);
        if (blocked) {
            LayoutEngine.flagGameLost();
        }
    }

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
        boolean eightLost = eightPocketed && (ActionQueue.findContactEvent(0, 8) != -1 || wrongContact || scratch);
        boolean railFoul = ActionQueue.getRailContacts() < requiredRails && pocketed == 0;
        if (eightPocketed) {
            event.addFlag(65536);
        }
        if (!wrongContact && !scratch && !eightLost && !railFoul) {
            if (legalPots > 0) {
                if (!ActionQueue.isBreakShot()) {
                    if (LayoutEngine.isGroupOpen(activeMask) && (LayoutEngine.getPhase() & 0x1000000) == 0) {
                        if ((pocketed & 0xfe) != 0 && (pocketed & 0xfe00) == 0) {
                            event.addFlag(512);
                            LayoutEngine.addGroupFlag(2097152);
                        } else if ((pocketed & 0xfe00) != 0 && (pocketed & 0xfe) == 0) {
                            event.addFlag(512);
                            LayoutEngine.addGroupFlag(4194304);
                        }
                    }
                } else {
                    event.removeFlag(524288);
                }
            } else {
                ActionQueue.endTurn();
                if (LayoutEngine.getGameMode(-1) == 2) {
                    PowerGauge.setFrameNumber(0, 1);
                    LayoutEngine.getCurrentPlayer().endRun();
                }
            }
        } else {
            event.addFlag(2048);
            ActionQueue.endTurn();
            if (wrongContact) {
                event.addFlag(32768);
            }
            if (scratch) {
                event.addFlag(131072);
            }
            if (eightLost && ActionQueue.isBreakShot() && !scratch) {
                event.removeFlag(2048);
                event.removeFlag(524288);
            }
            if (railFoul) {
                event.addFlag(16384);
            }
        }
        assignTarget(onTable);
    }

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
        boolean contactFoul = !(!ActionQueue.isNoContact() && !ActionQueue.isWrongFirstContact() || ActionQueue.isPushOut());
        boolean scratch = ActionQueue.findPocketEvent(0, 0) != -1;
        boolean ninePocketed = ActionQueue.findPocketEvent(0, 9) != -1;
        boolean nineLost = ninePocketed && (contactFoul || scratch);
        boolean railFoul = ActionQueue.getRailContacts() < requiredRails && !ActionQueue.isPushOut() && pocketed == 0;
        if (!contactFoul && !scratch && !nineLost && !railFoul) {
            if (ActionQueue.isPushOut()) {
                event.removeFlag(4096);
                event.addFlag(2048);
            } else if (pocketed != 0) {
                if (ninePocketed) {
                    event.addFlag(8192);
                }
                event.removeFlag(524288);
            } else {
                ActionQueue.endTurn();
                if (LayoutEngine.getGameMode(-1) == 2) {
                    PowerGauge.setFrameNumber(0, 1);
                    LayoutEngine.getCurrentPlayer().endRun();
                }
            }
        } else {
            event.addFlag(2048);
            ActionQueue.endTurn();
            if (contactFoul) {
                event.addFlag(32768);
            }
            if (scratch) {
                event.addFlag(131072);
            }
            if (railFoul) {
                event.addFlag(16384);
            }
            if (ninePocketed) {
                event.addFlag(8192);
            }
        }
        assignTarget(0);
    }

    private final void handleShotEnd(Event event) {
        menuType = 2;
        int flags = 0;
        LayoutEngine.getCurrentPlayer().shotCount++;
        boolean computerTurn = LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).controller == 1;
        if (ActionQueue.isFoul() && !computerTurn && !ActionQueue.isLagShot()) {
            showTip(6, ActionQueue.getActiveEvent(), 8192, false);
        }
        if (ActionQueue.isTurnLost()) {
            if (LayoutEngine.getRuleSet(-1) == 2) {
                menuType = 0;
            } else {
                menuType = 1;
            }
        }
        if (ActionQueue.isLagShot()) {
            if ((event.flags & 0x800) == 0) {
                if (!lagFirstDone) {
                    cameraTarget.set(balls[0].pos);
                    cameraTarget.x = tableSize[0] * 2 / 3;
                    lagFirstDone = true;
                    ActionQueue.endTurn();
                    placeCueBallAlone();
                } else if (ActionQueue.getLagDistance(0) < ActionQueue.getLagDistance(1)) {
                    ActionQueue.setBreakingPlayer(0);
                    if (LayoutEngine.getGameMode(-1) != 1) {
                        Statistics.lagWins++;
                        if (Statistics.lagWins >= 10) {
                            Engine.ui.unlockAchievement(13, 0);
                        }
                    }
                } else {
                    ActionQueue.setBreakingPlayer(1);
                }
                if (LayoutEngine.getActivePlayer() == 0 && ActionQueue.getLagDistance(0) < 2710
                        && LayoutEngine.getGameMode(-1) != 1) {
                    Engine.ui.unlockAchievement(0, 0);
                    return;
                }
            } else {
                if (LayoutEngine.getGameMode(-1) != 1 && LayoutEngine.getActivePlayer() == 1) {
                    Statistics.lagWins++;
                    if (Statistics.lagWins >= 10) {
                        Engine.ui.unlockAchievement(13, 0);
                    }
                }
                ActionQueue.setBreakingPlayer(LayoutEngine.getActivePlayer() ^ 1);
            }
            return;
        }
        if (ActionQueue.isFoul()) {
            if (ActionQueue.isBreakShot() && LayoutEngine.getRuleSet(-1) != 0) {
                flags |= 0x40000;
                if (ActionQueue.isEightBallPocketed() && LayoutEngine.getRuleSet(-1) == 1) {
                    flags |= 0x10000;
                }
            } else {
                if (LayoutEngine.getRuleSet(-1) != 2) {
                    menuType = 1;
                }
                if (!ActionQueue.isEightBallPocketed() && LayoutEngine.getRuleSet(-1) == 2 && !ActionQueue.isTurnLost()) {
                    flags = 2048;
                }
                if (ActionQueue.isNineBallPocketed()) {
                    LayoutEngine.respotBall(balls[9]);
                }
            }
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
                showMessage(4, FontRenderer.getText(messageId), ActionQueue.getActiveEvent(), 8192, null);
            } else {
                int[] args = new int[1];
                args[0] = messageId;
                showMessage(4, FontRenderer.format(155, args), ActionQueue.getActiveEvent(), 8192, null);
            }
            BilliardsScreen.refreshView();
        } else {
            if (ActionQueue.isBreakShot()) {
                if (LayoutEngine.getRuleSet(-1) != 0 && ActionQueue.isEightBallPocketed()
                        && LayoutEngine.getRuleSet(-1) != 2) {
                    LayoutEngine.respotBall(balls[8]);
                    flags |= 0x40000;
                }
                if (LayoutEngine.getGameMode(-1) == 3 && ActionQueue.isOpenTable()) {
                    event.removeFlag(524288);
                }
            }
            if (LayoutEngine.getInputMode() == 0) {
                Records.submitScore(LayoutEngine.getCurrentPlayer().points);
            }
        }
        event.setParam(2, flags);
        if (LayoutEngine.getGameMode(-1) == 0) {
            SaveGame.save(balls, LayoutEngine.getActivePlayer(), LayoutEngine.getTurnFlags(), LayoutEngine.getGroupFlags(),
                    menuType, ActionQueue.getShotEvent(), LayoutEngine.getPhase());
        }
        LayoutEngine.potStreak = 0;
    }

    private static void applyShotResult() {
        if (ActionQueue.isFoul()) {
            if (ActionQueue.isBreakShot() && LayoutEngine.getRuleSet(-1) != 0) {
                if (ActionQueue.isEightBallPocketed()) {
                    LayoutEngine.respotBall(balls[8]);
                }
            } else {
                if (ActionQueue.isEightBallPocketed()) {
                    ActionQueue.awardFrameTo(LayoutEngine.getActivePlayer() ^ 1);
                }
                if (ActionQueue.isNineBallPocketed()) {
                    LayoutEngine.respotBall(balls[9]);
                }
            }
        } else {
            if (ActionQueue.isBreakShot()) {
                if (LayoutEngine.getRuleSet(-1) != 0 && ActionQueue.isEightBallPocketed()) {
                    if (LayoutEngine.getRuleSet(-1) == 2) {
                        ActionQueue.getFrameEvent().setNext(ActionQueue.createFrameEvent(LayoutEngine.getActivePlayer()));
                    } else {
                        LayoutEngine.respotBall(balls[8]);
                    }
                }
            } else if (ActionQueue.isEightBallPocketed()) {
                ActionQueue.awardFrameTo(LayoutEngine.getActivePlayer());
            }
            if (ActionQueue.isNineBallPocketed()) {
                ActionQueue.awardFrameTo(LayoutEngine.getActivePlayer());
            }
        }
        if (LayoutEngine.getGameMode(-1) == 2) {
            int onTable = 0;
            for (int ball = LayoutEngine.activeCount - 1; ball > 0; ball--) {
                if ((balls[ball].flags & 0xe) == 0) {
                    onTable |= 1 << ball;
                }
            }
            if (!ActionQueue.isFoul()) {
                if ((onTable & LayoutEngine.getPhase()) == 0) {
                    int total = LayoutEngine.getPlayer(0).getTotalScore();
                    if (total >= LayoutEngine.challengeTargets[LayoutEngine.challengeIndex][0]) {
                        ActionQueue.getMatchEvent().addFlag(2097152);
                    } else {
                        ActionQueue.getMatchEvent().addFlag(1048576);
                    }
                    ActionQueue.getMatchEvent().proceed();
                }
            } else {
                ActionQueue.getMatchEvent().addFlag(1048576);
                ActionQueue.getMatchEvent().proceed();
            }
        }
        if (ActionQueue.isBreakShot()) {
            ActionQueue.getShotEvent().removeFlag(262144);
        }
    }

    public static final void assignTarget(int onTable) {
        if (LayoutEngine.getRuleSet(-1) == 0) {
            for (int ball = 1; ball <= 9; ball++) {
                if ((simBalls[ball].flags & 0xe) == 0) {
                    LayoutEngine.setTargetBall(ball);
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
            LayoutEngine.addGroupFlag(8388608);
        }
    }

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
                if (LayoutEngine.isSolidsPlayer(-1)) {
                    mode = 2097152;
                    if ((0xfe & onTable) == 0) {
                        mode = 19;
                    }
                } else if (LayoutEngine.isStripesPlayer(-1)) {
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
            if (LayoutEngine.getRuleSet(-1) == 0) {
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
        if (LayoutEngine.getRuleSet(-1) == 0) {
            target--;
        }
    }

    public static final void playSound(int sound, int channel) {
        if (!Options.soundEnabled) {
            return;
        }
        Sound.play(sound);
    }

    private static int nextSelectableBall() {
        int mode = target;
        if (LayoutEngine.getRuleSet(-1) == 1) {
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

    private static final void evaluateShot() {
        if (ActionQueue.getLagSetup() != null) {
            evaluateLagShot();
            return;
        }
        switch (LayoutEngine.getRuleSet(-1)) {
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

    private static int scoreFor(Event event) {
        int points = 0;
        if ((event.flags & 0x8000) != 0) {
            points += 50;
            LayoutEngine.getCurrentPlayer().addWin();
            if (LayoutEngine.getCurrentPlayer().winStreak > 1) {
                if (state == 5) {
                    ActionQueue.getShotEvent().addFlag(1024);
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
        return points * (LayoutEngine.getCurrentPlayer().currentIndex + 1);
    }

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
                    if (LayoutEngine.getRuleSet(-1) == 0 && event.getBall() == 9) {
                        if (LayoutEngine.getPlayer(1).potCount == 0 && LayoutEngine.getPlayer(1).score == 0) {
                            Engine.ui.unlockAchievement(10, 0);
                        }
                        Statistics.nineBallWins++;
                        if (Statistics.nineBallWins >= 50) {
                            Engine.ui.unlockAchievement(11, 0);
                        }
                    } else if ((LayoutEngine.getRuleSet(-1) == 1 || LayoutEngine.getRuleSet(-1) == 2)
                            && event.getBall() == 8) {
                        if (LayoutEngine.getPlayer(1).potCount == 0 && LayoutEngine.getPlayer(1).score == 0) {
                            Engine.ui.unlockAchievement(10, 0);
                        }
                        Statistics.eightBallWins++;
                        if (Statistics.eightBallWins >= 50) {
                            Engine.ui.unlockAchievement(12, 0);
                        }
                    }
                }
                if ((ActionQueue.getShotEvent().flags & 0x400) != 0) {
                    Engine.ui.unlockAchievement(3, 0);
                }
                if ((ActionQueue.getShotEvent().flags & 0x40) != 0) {
                    Engine.ui.unlockAchievement(2, 0);
                }
            } else {
                LayoutEngine.potStreak++;
                if ((event.flags & 0x2000) != 0 && (event.flags & 0x20) != 0) {
                    Engine.ui.unlockAchievement(1, 0);
                }
            }
            if (LayoutEngine.potStreak >= 3) {
                Engine.ui.unlockAchievement(4, 0);
            }
            if (LayoutEngine.potStreak >= 6) {
                Engine.ui.unlockAchievement(5, 0);
            }
        }
        if (popupCount < 10) {
            popupData[popupCount][0] = points;
            popupData[popupCount][1] = labelFor(event);
            popupData[popupCount][2] = 0;
            popupPositions[popupCount].set(event.getPosition());
            int label = labelFor(event);
            if (label != -1) {
                popupWidths[popupCount] = FontRenderer.getTextWidth(label);
            } else {
                popupWidths[popupCount] = FontRenderer.measure(
                        new String(new StringBuffer().append("+").append(Integer.toString(points)).toString())
                                .toCharArray());
            }
            popupCount++;
        }
        LayoutEngine.getCurrentPlayer().addPoints(points);
        if (state != 10 && state != 12 && state != 13) {
            LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).addScore(points, true);
            if (LayoutEngine.getGameMode(-1) == 3 && (event.flags & 0x8000) != 0) {
                int bonusTime = 3;
                if (event.isClean()) {
                    bonusTime += 10;
                }
                PowerGauge.addTime(bonusTime);
            }
        }
    }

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

    private static void updatePopups(int elapsed) {
        for (int i = 0; i < popupCount; i++) {
            popupData[i][2] += elapsed;
            popupPositions[i].z -= elapsed * 3000 / 1500;
            if (popupData[i][2] >= 1500) {
                removePopup(i);
            }
        }
    }

    private final void drawPopups(Graphics graphics) {
        Vec2 world = Vec2.obtain();
        Vec2 screen = Vec2.obtain();
        for (int i = 0; i < popupCount; i++) {
            world.set(popupPositions[i]);
            BilliardsScreen.project(world, screen, 0);
            String text = new StringBuffer().append(popupData[i][0] > 0 ? "+" : "")
                    .append(Integer.toString(popupData[i][0])).toString();
            // keep the popup inside the screen
            if (screen.x - (popupWidths[i] >> 1) < 0) {
                screen.x = popupWidths[i] >> 1;
            } else if (screen.x + (popupWidths[i] >> 1) > width) {
                screen.x = width - (popupWidths[i] >> 1);
            }
            if (screen.y - (FontRenderer.lineHeight << 1) < 0) {
                screen.y = FontRenderer.lineHeight << 1;
            } else if (screen.y + FontRenderer.lineHeight > height) {
                screen.y = height - FontRenderer.lineHeight;
            }
            if (popupData[i][1] != -1) {
                FontRenderer.draw(graphics, FontRenderer.getText(popupData[i][1]), -1, screen.x,
                        screen.y - (FontRenderer.lineHeight << 1), 1, 0);
            }
            FontRenderer.draw(graphics, text.toCharArray(), -1, screen.x, screen.y - FontRenderer.lineHeight, 1, 0);
        }
        Vec2.release(world);
        Vec2.release(screen);
    }

    private static void prepareSimBalls() {
        for (int i = LayoutEngine.activeCount - 1; i >= 0; i--) {
            if (i != 0 && (i != lastIndex || lastIndex <= 0)) {
                simBalls[i].setSpinXY(0, 0);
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

    private static final void updatePreview() {
        try {
            if (Engine.settings[3] >= 1000 && !previewReady && paused) {
                Vec2 savedPos = Vec2.obtain();
                Vec2 savedVel = Vec2.obtain();
                savedPos.set(simBalls[0].pos);
                savedVel.set(simBalls[0].vel);
                if (previewDirty) {
                    prepareSimBalls();
                    updatePhase();
                    int power = LayoutEngine.getCurrentPlayer().getShotPower(timeLimit);
                    simBalls[0].shoot(power, cueAngle, SpinControl.spinX, SpinControl.spinY, SpinControl.elevation);
                    while (stepBalls(simBalls, LayoutEngine.activeCount, false) != 0) {}
                    previewDirty = false;
                }
                BilliardsScreen.storePreviewPath();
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

    public final boolean showTip(int tip, Event event, int delay, boolean force) {
        if (!Options.tipPending[tip] && !force) {
            return false;
        }
        if (LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).controller != 1 && tip >= 0 && tip < 12
                && Options.tipsEnabled && (tip != 7 || Options.guideEnabled)) {
            if (tip == 4) {
                return false;
            }
            showMessage(24, FontRenderer.getText(297 + tip), event, delay, null);
            Options.tipPending[tip] = false;
            return true;
        }
        return false;
    }

    public final boolean takeShot() {
        updatePhase();
        boolean computerTurn = LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).controller == 1;
        if (computerTurn) {
            resetPhase();
            ShotPlanner.applyPlan(simBalls[0]);
        } else {
            int power = LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).getShotPower(timeLimit);
            resetPhase();
            simBalls[0].shoot(power, cueAngle, SpinControl.spinX, SpinControl.spinY, SpinControl.elevation);
        }
        setState(4);
        ActionQueue.getShotEvent().proceed();
        return true;
    }

    private final boolean runSimulation() {
        if (!menuOpen) {
            menuOpen = true;
            return false;
        }
        if (!menuClosing) {
            try {
                while (stepBalls(simBalls, LayoutEngine.activeCount, false) != 0) {}
            } catch (Throwable e) {}
            openDialog(6, 33).setSelection(0);
            shotPhase = 2;
        }
        menuOpen = false;
        paused = false;
        previewReady = false;
        waiting = false;
        return true;
    }

    private static int stepBalls(Ball[] set, int count, boolean preview) {
        set[0].prepare();
        int moving = 0;
        BilliardsScreen.stepSimulation(set, preview);
        for (int i = count - 1; i >= 0; i--) {
            Ball ball = set[i];
            if (ball.isMoving()) {
                moving++;
                if ((ball.flags & 4) == 0) {
                    ball.settle();
                }
            }
        }
        return moving;
    }

    public final void setState(int newState) {
        if (state == newState) {
            return;
        }
        previousState = state;
        state = newState;
        if (state == 8) {
            setSoftKeys(2);
            setCommandSet(4);
        }
        switch (previousState) {
            case 6:
                removeKeyMask(1073741848);
                break;
            case 8:
                setCommandSet(6);
                Engine.pendingCommand = -1;
                updateSoftKeys();
                return;
            default:
                break;
        }
        switch (state) {
            case 0:
                actionPending = false;
                if (ActionQueue.isLagShot()) {
                    showTip(5, ActionQueue.getActiveEvent(), 8192, false);
                }
                if (LayoutEngine.getInputMode() == 1) {
                    if (ActionQueue.getLagSetup() != null) {
                        ShotPlanner.planLagShot();
                    } else if (menuType != 2 && !ActionQueue.isBreakShot()) {
                        ShotPlanner.planShot(LayoutEngine.getPhase(), LayoutEngine.getGameMode(-1),
                                Skill.getLevel(LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).profile, 1),
                                Skill.getLevel(LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).profile, 0));
                    } else {
                        ShotPlanner.planSafeShot(LayoutEngine.getPhase(), LayoutEngine.getGameMode(-1),
                                Skill.getLevel(LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).profile, 1),
                                Skill.getLevel(LayoutEngine.getPlayer(LayoutEngine.getActivePlayer()).profile, 0));
                    }
                    BilliardsScreen.setCueAngle(ShotPlanner.getPlannedAngle());
                } else if (!ActionQueue.isLagShot() && !showTip(1, ActionQueue.getActiveEvent(), 8192, false)
                        && !showTip(2, ActionQueue.getActiveEvent(), 8192, false)
                        && !showTip(4, ActionQueue.getActiveEvent(), 8192, false)
                        && !showTip(7, ActionQueue.getActiveEvent(), 8192, false)
                        && !showTip(3, ActionQueue.getActiveEvent(), 8192, false)
                        && !showTip(8, ActionQueue.getActiveEvent(), 8192, false)
                        && LayoutEngine.getRuleSet(-1) == 0) {
                    showTip(9, ActionQueue.getActiveEvent(), 8192, false);
                }
                waiting = false;
                paused = false;
                if (LayoutEngine.getGameMode(-1) == 3) {
                    PowerGauge.startClock();
                }
                BilliardsScreen.clearAimGuide();
                previewDirty = false;
                previewReady = false;
                keyMask = 1611661311;
                setState(1);
                return;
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
            case 4:
                if (LayoutEngine.getGameMode(-1) == 3) {
                    PowerGauge.stopClock();
                }
                LayoutEngine.captureLayout(simBalls);
                lastIndex = -1;
                paused = false;
                return;
            case 5:
                restartRound();
                busy = false;
                ActionQueue.getShotEvent().restart(8192);
                SpinControl.reset();
                playSound(9, 0);
                return;
            case 6:
                addKeyMask(1073741848);
                setSoftKeys(-1);
                waiting = false;
                paused = false;
                previewReady = false;
                lastIndex = -1;
                BilliardsScreen.clearAimGuide();
                ballInHandShown = true;
                showTip(0, ActionQueue.getActiveEvent(), 8192, false);
                return;
            case 8:
                setSoftKeys(2);
                setCommandSet(4);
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

    private final void processEvent(int elapsed) {
        Event event = ActionQueue.getActiveEvent();
        if (event == null) {
            return;
        }
        if (ActionQueue.getMatchEvent().isBusy(32768)) {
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

    private final void gameOverVersus(Event event) {
        if (!event.isStarted()) {
            if (!event.hasStep(32)) {
                event.setStep(32);
                placeCueBallAlone();
            }
            if (!event.isBusy(8192)) {
                ActionQueue.getMatchEvent().setNext(ActionQueue.createMatchEvent(LayoutEngine.getPlayerCharacter(1),
                        MatchSettings.frameOptions[MatchSettings.getFrameOption()]));
                event.start();
            }
        } else if (!event.isDone()) {
            BilliardsScreen.refreshView();
            if (!event.isBusy(2048) && !event.hasStep(8)) {
                event.setStep(8);
                Engine.ui.showScreen(2, 24, true);
                return;
            }
            if (!event.isBusy(8192)) {
                LayoutEngine.setPlayerCharacter(0, MatchSettings.playerCharacter);
                LayoutEngine.setPlayerCharacter(1, MatchSettings.getOpponentCharacter());
                ActionQueue.getMatchEvent().setNext(ActionQueue.createMatchEvent(LayoutEngine.getPlayerCharacter(1),
                        MatchSettings.frameOptions[MatchSettings.getFrameOption()]));
                event.complete();
            }
        }
        if (event.isDone()) {
            if (!event.isBusy(4096) && !event.hasStep(16)) {
                event.setStep(16);
                if ((event.flags & 0x200000) != 0) {
                    showMessage(22, null, event, 8192, null);
                    if (Statistics.pendingUnlock != -1) {
                        showMessage(35, null, event, 8192, null);
                        Statistics.pendingUnlock = -1;
                    }
                    playSound(23, 0);
                } else {
                    playSound(22, 0);
                }
                SaveGame.clear();
                MatchSettings.clearProgress();
            }
            if (!event.isBusy(8192)) {
                Engine.ui.showScreen(2, 0, true);
                Screens.open(4);
            }
        }
    }

    private static void gameOverPractice(Event event) {
        if (!event.isStarted()) {
            if (!event.hasStep(32)) {
                event.setStep(32);
            }
            if (!event.isBusy(8448)) {
                ActionQueue.getMatchEvent().setNext(ActionQueue.createMatchEvent(LayoutEngine.getPlayerCharacter(1), 1));
                event.start();
            }
        }
        if (event.isDone() && !event.isBusy(8192)) {
            Engine.ui.showScreen(2, 0, true);
            Screens.open(4);
        }
    }

    private static void gameOverChallenge(Event event) {
        if (!event.isStarted()) {
            if (!event.hasStep(32)) {
                event.setStep(32);
            }
            if (!event.isBusy(8448)) {
                ActionQueue.getMatchEvent().setNext(ActionQueue.createFrameEvent(0));
                event.start();
            }
        }
        if (event.isDone()) {
            if (!event.hasStep(32)) {
                event.setStep(32);
                int total = LayoutEngine.getPlayer(0).getTotalScore();
                int rank = Records.getRank(LayoutEngine.challengeIndex, total);
                Records.recordScore(LayoutEngine.challengeIndex, total);
                Engine.ui.showScreen(2, 32, true);
                if (rank >= 0) {
                    playSound(18, 0);
                    Engine.ui.showScreen(2, 31, false);
                    for (int tier = 0; tier <= 2; tier++) {
                        boolean missing = false;
                        for (int level = 14; level >= 0; level--) {
                            if (Records.getRank(level, -1) < 0 + tier) {
                                missing = true;
                            }
                        }
                        if (!missing) {
                            Engine.ui.unlockAchievement(18 + tier, 0);
                        }
                    }
                } else if (Records.getRank(LayoutEngine.challengeIndex, -1) == -1) {
                    ActionQueue.getMatchEvent().addFlag(1048576);
                    playSound(22, 0);
                }
            }
            if (!event.isBusy(8192) && !event.hasStep(8)) {
                event.setStep(8);
                Engine.ui.showScreen(2, 29, false);
            }
        }
    }

    private static void gameOverTimed(Event event) {
        if (!event.isStarted()) {
            if (!event.hasStep(32)) {
                event.setStep(32);
                PowerGauge.setScore(0, 0);
                PowerGauge.setClock(60);
                PowerGauge.startTimedGame();
            }
            if (!event.isBusy(8192)) {
                ActionQueue.getMatchEvent().setNext(ActionQueue.createFrameEvent(0));
                event.start();
            }
        }
        if (event.isDone() && !event.hasStep(32)) {
            event.setStep(32);
            Engine.ui.showScreen(4, 32, true);
            int[] best = {Records.getBestScore()};
            Records.submitTimedScore(LayoutEngine.getCurrentPlayer().score);
            if (Records.getBestScore() > best[0]) {
                best[0] = Records.getBestScore() + 273;
            }
        }
    }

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
                event.setNext(ActionQueue.createRackEvent());
                event.start();
            }
        } else if (!event.isDone()) {
            ActionQueue.getFrameEvent().setNext(ActionQueue.createFrameEvent(LayoutEngine.activePlayer ^ 1));
        }
        if (event.isDone()) {
            if (!event.hasStep(16)) {
                event.setStep(16);
                int winner = ActionQueue.getWinner();
                finishFrame();
                if (LayoutEngine.getPlayerType(winner) == 0) {
                    if ((ActionQueue.getMatchEvent().flags & 0x200000) == 0) {
                        playSound(19, 0);
                        showMessage(9, null, event, 8192, null);
                    }
                } else {
                    playSound(21, 0);
                    if (LayoutEngine.getGameMode(-1) == 0) {
                        showMessage(23, null, event, 8192, null);
                        SaveGame.clear();
                        MatchSettings.clearProgress();
                    } else if (LayoutEngine.getGameMode(-1) == 1) {
                        showMessage(9, null, event, 8192, null);
                    }
                }
            }
            if (!event.isBusy(8192) && findChild(6) == null) {
                if (LayoutEngine.getGameMode(-1) == 1 || LayoutEngine.getGameMode(-1) == 0
                        && (ActionQueue.getWinner() == 1 || (ActionQueue.getMatchEvent().flags & 0x200000) != 0)) {
                    ActionQueue.getMatchEvent().proceed();
                }
                event.close();
            }
        }
    }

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
                    ActionQueue.getShotEvent().addFlag(262144);
                }
                event.start();
            }
        }
        if (event.isDone()) {
            previewReady = false;
            busy = false;
            paused = false;
            waiting = false;
            PowerGauge.clearMessages();
            if (!event.hasStep(32)) {
                event.setStep(32);
                if (LayoutEngine.getGameMode(-1) == 3) {
                    Event frameEvent = ActionQueue.createFrameEvent(0);
                    ActionQueue.getMatchEvent().setNext(frameEvent);
                    PowerGauge.addTime(20);
                } else if (LayoutEngine.getGameMode(-1) != 2) {
                    int shooter = ActionQueue.getShooter();
                    checkFrameWinner();
                    if (ActionQueue.getWinner() == -1) {
                        showMessage(8, null, event, 8192, null);
                        if (LayoutEngine.getPlayerType(shooter) == 0) {
                            playSound(18, 0);
                        }
                    }
                }
            }
            if (!event.isBusy(8192)) {
                if (ActionQueue.getWinner() != -1) {
                    ActionQueue.getFrameEvent().proceed();
                }
                event.finish();
            }
        }
    }

    private final void handleShotState(int elapsed, Event event) {
        if ((event.flags & 0x100000) != 0) {
            if (!event.isStarted()) {
                BilliardsScreen.trackShot(event);
                if (!event.hasStep(8)) {
                    event.setStep(8);
                    if (event.getParam(2) != 0) {
                        if ((event.getParam(2) & 0x40000) != 0) {
                            if (LayoutEngine.getPlayerType(LayoutEngine.getActivePlayer()) == 0) {
                                Engine.ui.showScreen(4, 26, true);
                            } else if (ShotPlanner.concedeAllowed) {
                                showMessage(37, null, event, 8192, null);
                                ActionQueue.concedeTo(LayoutEngine.getActivePlayer() ^ 1);
                                Screens.open(6);
                            }
                        } else if (LayoutEngine.getPlayerType(LayoutEngine.getActivePlayer()) == 0) {
                            if (LayoutEngine.getRuleSet(-1) != 2) {
                                Engine.ui.showScreen(4, 27, true);
                            } else {
                                Engine.ui.showScreen(4, 58, true);
                            }
                        }
                    } else if (Records.hasPending()) {
                        Records.flushPending();
                    }
                    event.setParam(2, 0);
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
                    if (balls[0].isPocketed()) {
                        LayoutEngine.respotBall(balls[0]);
                    }
                    beginAiming();
                    event.removeFlag(257567);
                    event.start();
                }
            }
            if (!event.isDone() && event.isStarted()) {
                LayoutEngine.getCurrentPlayer().addTime((long) elapsed);
                if (waiting) {
                    BilliardsScreen.updateAimGuide();
                }
                if (Options.guideEnabled) {
                    updatePreview();
                }
            }
            if (event.isDone()) {
                ActionQueue.commitTurn();
                showMessage(33, null, ActionQueue.getShotEvent(), 16384, null);
                ActionQueue.getShotEvent().restart(8704);
            }
        }
        if ((event.flags & 0x200000) != 0) {
            if (!event.isStarted()) {
                if (shotPhase == 2) {
                    if (!event.isBusy(16384) && !event.hasStep(32)) {
                        event.setStep(32);
                        evaluateShot();
                        BilliardsScreen.finishShot(event);
                    }
                    if (!event.isBusy(8192)) {
                        event.start();
                        setState(5);
                    }
                }
            } else if (!event.isDone() && !event.isBusy(8192) && !event.isBusy(256)) {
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
                if (!event.isBusy(8192)) {
                    applyShotResult();
                    if (LayoutEngine.getGameMode(-1) == 3 && ActionQueue.isFoul()) {
                        ActionQueue.getMatchEvent().proceed();
                    }
                    setState(11);
                    ActionQueue.setLagSetup(-1);
                }
            }
        }
    }

    private static void handleBreakEvent(Event event) {
        if (!event.isStarted()) {
            if (!event.hasStep(32)) {
                event.setStep(32);
                placeCueBallAlone();
                lagFirstDone = false;
            }
            if (!event.isBusy(8192)) {
                ActionQueue.setLagSetup(LagSetups.create(2, false));
                event.start();
            }
        }
        if (event.isDone()) {
            if (!event.hasStep(32)) {
                event.setStep(32);
            }
            if (!event.isBusy(8192)) {
                ActionQueue.getFrameEvent().setNext(ActionQueue.createFrameEvent(ActionQueue.getBreaker()));
                lagFirstDone = false;
            }
        }
    }

    public static void shutdown() {
        Screens.open(4);
        BilliardsScreen.shutdown();
        Sound.stopAll();
    }

    public final void showMessage(int type, char[] text, Event event, int delay, int[] args) {
        int boxWidth = width;
        int boxHeight = height * 90 / 100 - MainCanvas.getSoftKeyHeight();
        if (state != 11) {
            boxHeight -= FontRenderer.lineHeight;
        }
        MessageBox box = MessageBox.create(type, width >> 1, boxHeight >> 1, width, height, boxWidth, boxHeight, text, args);
        if (type == 30) {
            BilliardsScreen.aimAtBall(-1);
            if (event != null) {
                event.setParam(0, (int) (System.currentTimeMillis() & 1L));
                ActionQueue.endTurn();
            }
        }
        box.attachEvent(event, delay);
        Widget openDialog;
        for (openDialog = this.firstChild; openDialog != null && (openDialog.type != 6 || openDialog.zOrder == 0);
                openDialog = openDialog.next) {}
        int topOrder = 0;
        Widget topDialog = null;
        for (Widget child = this.firstChild; child != null; child = child.next) {
            if (child.type == 6 && child.zOrder > topOrder) {
                topDialog = child;
                topOrder = child.zOrder;
            }
        }
        if (topOrder > 1) {
            for (Widget child = this.firstChild; child != null; child = child.next) {
                if (child.zOrder > 1) {
                    child.zOrder++;
                }
            }
        }
        box.zOrder = 2;
        addChild(box, false, openDialog == null && topDialog == null);
        if (isFocused() && openDialog == null && topDialog == null) {
            box.addFlags(268435456);
        }
    }

    public final boolean isOpaque() {
        return false;
    }

    public final int getStatus() {
        return 0 + super.getStatus();
    }

    public final int handleKey(int key, int amount, boolean released) {
        if (key == 12 && MainCanvas.getLastKey() == 8 && !released) {
            actionPending = true;
            setSoftKeys(-1);
            return 16777216;
        }
        int result = 0;
        if (LayoutEngine.getInputMode() == 1 && key != 15) {
            return 0;
        }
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
                        if (LayoutEngine.getRuleSet(-1) == 0) {
                            BilliardsScreen.aimAtBall(-1);
                            break;
                        }
                        BilliardsScreen.aimAtBall(nextSelectableBall());
                        break;
                    case 7:
                        cueAngleDelta = amount * 2;
                        previewDirty = true;
                        break;
                    case 9:
                        cueAngleDelta = -amount * 2;
                        previewDirty = true;
                        break;
                    case 12:
                        if (menuType != 2 && !released) {
                            setState(6);
                        }
                        break;
                    case 14:
                        if (!released) {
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
                if (cueAngleDelta != 0) {
                    BilliardsScreen.setCueAngle(cueAngle + cueAngleDelta);
                    result = 0 | 0x1000000;
                }
                cueAngleDelta = 0;
                break;
            case 1:
                switch (key) {
                    case 0:
                        if (released) {
                            break;
                        }
                        if (ActionQueue.isLagShot()) {
                            BilliardsScreen.setCueAngle(0);
                            break;
                        }
                        if (LayoutEngine.getRuleSet(-1) == 0) {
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
                        if (!released) {
                            menu.toggleOverlay();
                        }
                        break;
                    case 12:
                        if (menuType != 2 && !released) {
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
                        if (!released) {
                            if (isPathClear(balls[0])) {
                                BilliardsScreen.aimAtBall(-1);
                                setState(0);
                                setSoftKeys(4);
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
                if (moved) {
                    Vec2 pos = balls[0].pos;
                    result = 0 | 0x1000000;
                    pos.x += dx;
                    pos.y += dy;
                    balls[0].moveTo(pos.x + dx, pos.y + dy, pos.z);
                    LayoutEngine.constrainBall(balls[0]);
                }
                break;
            default:
                break;
        }
        int combined = result | super.handleKey(key, amount, released);
        if (previewDirty) {
            previewReady = false;
        }
        return combined;
    }

    public final int mapKey(int key) {
        return key;
    }

    public final void updateSoftKeys() {
        keyMask = 1611661311;
        if (menuType != 2 && state == 0 || state == 1 && menuType != 2) {
            setSoftKeys(4);
            return;
        }
        if (state != 5 && state != 4) {
            if (state != 8) {
                setSoftKeys(-1);
            }
            return;
        }
        setSoftKeys(8);
    }

    public final void hideSoftKeys() {
        setSoftKeys(-1);
    }

    public final void raiseDialogs() {
        boolean hasNewDialog = false;
        for (Widget child = this.firstChild; child != null; child = child.next) {
            if (child.zOrder == 1) {
                hasNewDialog = true;
                break;
            }
        }
        Widget child = this.firstChild;
        int maxOrder = 1;
        if (hasNewDialog) {
            for (; child != null; child = child.next) {
                if (child.zOrder > 1) {
                    child.zOrder++;
                    if (child.zOrder > maxOrder) {
                        maxOrder = child.zOrder;
                    }
                }
            }
        }
        for (Widget dialog = this.firstChild; dialog != null; dialog = dialog.next) {
            if (dialog.zOrder == 1) {
                dialog.zOrder = maxOrder + 1;
            }
        }
    }

    public final void onIdle() {}

    public final boolean init() {
        if (!super.init()) {
            return false;
        }
        Assets.prepare();
        menu = new PowerGauge(0, 0, width, height, 20);
        addChild(menu, false, false);
        menu.layoutHud();
        updatePhysics();
        setStateFlag(256, true);
        setInputFlag(64, true);
        return true;
    }

    public final void destroy() {
        super.destroy();
    }

    public final void onShow() {
        zOrder = 1;
        MainCanvas.setActiveScreen(id);
        if (state == 12) {
            setCommandSet(-1);
        } else {
            setCommandSet(6);
        }
        super.onShow();
    }

    public final void onFocus(boolean gained) {
        setStateFlag(256, true);
        Widget child = this.firstChild;
        int maxOrder = 2;
        for (; child != null; child = child.next) {
            if (child.zOrder > maxOrder) {
                maxOrder = child.zOrder;
            }
        }
        for (Widget top = this.firstChild; top != null; top = top.next) {
            if (top.zOrder == maxOrder) {
                top.addFlags(268435456);
            }
        }
    }

    public final void onChildOpened(Widget child) {
        if (child.type == 6 && child.id == 4) {
            setCommandSet(-1);
        }
    }

    public final void update(int elapsed) {
        if (isRunning()) {
            processEvent(elapsed);
        }
        super.update(elapsed);
        updatePopups(elapsed);
        if (isRunning()) {
            switch (shotPhase) {
                case 1:
                    if (runSimulation()) {
                        if (state == 12 || state == 13) {
                            shotPhase = 3;
                        }
                        setSoftKeys(8);
                    }
                    break;
                case 3:
                    if (BilliardsScreen.advanceTimer(elapsed)) {
                        flushAchievements();
                        if (state == 12) {
                            shotPhase = 4;
                            Engine.ui.showScreen(2, 43, true);
                            BilliardsScreen.refreshView();
                            break;
                        }
                        if (state == 13) {
                            setState(previousState);
                            shotPhase = 4;
                            Engine.ui.showScreen(3, 14, true);
                            BilliardsScreen.refreshView();
                            break;
                        }
                        if (state == 10) {
                            if (!ActionQueue.getShotEvent().isBusy(256)) {
                                ActionQueue.getShotEvent().resume(8192);
                                shotPhase = 4;
                            }
                            BilliardsScreen.refreshView();
                            break;
                        }
                        shotPhase = 4;
                        ActionQueue.getShotEvent().resume(8192);
                        if (LayoutEngine.getRuleSet(-1) != 0) {
                            PowerGauge.showRuleHint();
                        }
                    }
                    break;
                default:
                    break;
            }
            if (LayoutEngine.getInputMode() == 1 && (state == 0 || state == 1) && isKeyPressed(4)) {
                WCP2010.instance.handleCommand(15);
            }
        }
        if (Engine.pendingCommand != -1) {
            if (state == 8) {
                return;
            }
            if (Engine.pendingCommand != 2) {
                setState(8);
            }
            return;
        }
    }

    public final void paint(Graphics graphics, int x, int y, boolean force) {
        if (force | dirty) {
            super.paint(graphics, x, y, force);
            drawPopups(graphics);
        }
    }

    public final void onChildClosed(Widget child) {
        if (child.type == 6 && child.id == 4) {
            setCommandSet(6);
        }
        Widget current = this.firstChild;
        int maxOrder = 2;
        for (; current != null; current = current.next) {
            if (current.zOrder > maxOrder) {
                maxOrder = current.zOrder;
            }
        }
        for (Widget top = this.firstChild; top != null; top = top.next) {
            if (top.zOrder == maxOrder) {
                focusIndex = top.index;
                top.addFlags(268435456);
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
        totalTime = baseTime + extraTime;
        lastIndex = 0;
        busy = false;
        waiting = false;
        paused = false;
        enabled = true;
        popupData = new int[10][3];
        popupWidths = new int[10];
        popupStart = 0;
        popupCount = 0;
        menuOpen = false;
        menuClosing = false;
        soundPlayed = new boolean[21];
    }
}
