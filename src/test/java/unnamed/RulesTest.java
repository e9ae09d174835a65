package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.PhysicsTest.call;
import static unnamed.PhysicsTest.frame;
import static unnamed.PhysicsTest.judge;
import static unnamed.PhysicsTest.place;
import static unnamed.PhysicsTest.strike;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules after a shot, through the game's own event tree (ActionQueue, Event, LayoutEngine, GameScreen's judging). */
public class RulesTest
{
	/**
	 * These values are the same rule numbers as LayoutEngine.getMode.
	 */
	static final int NINE_BALL = 0, US_EIGHT = 1, UK_EIGHT = 2;
	static int w, h;

	@BeforeClass
	public static void table() throws Exception
	{
		PhysicsTest.table();
		w = PhysicsTest.w;
		h = PhysicsTest.h;
	}

	/** The shot after the break of player 0. */
	static Event visit(int ruleSet) throws Exception
	{
		Event shot = frame(ruleSet, 0);
		// Clearing 0x40000 makes this a shot after the break. Cases on the break call frame()
		// directly and keep it.
		shot.removeFlag(0x40000);
		return shot;
	}

	/** Ball `b` knocked into the top right corner pocket along the diagonal; `other` sits out of the way. */
	static Event pot(int b, int other) throws Exception
	{
		// The arguments to place() are triples of ball, x and y. The cue ball and `b` lie on the
		// corner's diagonal, 9000 apart on each axis.
		place(0, w - 14000, h - 14000, b, w - 5000, h - 5000, other, -w + 3000, 0);
		strike(512, 700);
		return judge();
	}

	/** The next visit begins as GameScreen's aim phase begins it: the last shot's marks go, the cue ball comes back
	 * from a pocket, and the aim or the ball in hand starts. */
	static void nextVisit() throws Exception
	{
		Event shot = ActionQueue.getShotEvent();
		// The 0x80000 mark and the run end only on an open table or the break. Otherwise they
		// carry into the next visit.
		if(ActionQueue.isOpenTable() || ActionQueue.isBreakShot())
		{
			shot.removeFlag(0x80000);
			LayoutEngine.getCurrentPlayer().endRun();
		}
		shot.removeFlag(0x200);
		// The cue ball is respotted before beginAiming, so aiming or ball in hand starts with it
		// on the table.
		if(BilliardsScreen.balls[0].isInPocket())
			LayoutEngine.respotBall(BilliardsScreen.balls[0]);
		call(RootScene.cueView, "beginAiming");
		// The order follows GameScreen's aim phase: beginAiming runs while these marks are still
		// set.
		shot.removeFlag(257567);
		shot.start();
	}

	@Test
	public void eachFoulPassesTheTurnAndGivesBallInHand() throws Exception
	{
		// cue ball potted (straight into the corner, nothing hit)
		Event shot = visit(NINE_BALL);
		place(0, w - 8000, h - 8000, 1, -w / 2, 0);
		strike(512, 500);
		judge();
		assertTrue(ActionQueue.isFoul());
		assertTrue(ActionQueue.isTurnLost());
		// The cue ball potted sets 0x80000 on the shot. nextVisit clears it.
		assertTrue((shot.flags & 0x80000) != 0);
		assertEquals(1, LayoutEngine.getActivePlayer());
		assertEquals("ball in hand anywhere", 1, GameScreen.menuType);
		nextVisit();
		assertEquals(6, GameScreen.state);
		assertFalse(BilliardsScreen.balls[0].isInPocket());

		// wrong ball first: the 2 before the 1
		visit(NINE_BALL);
		pot(2, 1);
		assertTrue(ActionQueue.isFoul());
		assertTrue(ActionQueue.isWrongBallFoul());
		assertEquals(1, LayoutEngine.getActivePlayer());
		assertEquals(1, GameScreen.menuType);

		// the 1 nudged, and nothing reaches a cushion
		visit(NINE_BALL);
		// The 1 is 4000 from the cue ball, and power 150 nudges it without reaching a cushion.
		place(0, 0, -h / 2, 1, 0, -h / 2 + 4000);
		strike(0, 150);
		judge();
		assertTrue(ActionQueue.isFoul());
		assertTrue(ActionQueue.isNoRailFoul());
		assertFalse(ActionQueue.isWrongBallFoul());
		assertEquals(1, LayoutEngine.getActivePlayer());

		// no ball hit at all
		visit(NINE_BALL);
		// The struck line misses the 1, and the no-contact case is reported as a wrong-ball foul.
		place(0, 0, -h / 2, 1, 5000, 0);
		strike(0, 600);
		judge();
		assertTrue(ActionQueue.isFoul());
		assertTrue(ActionQueue.isWrongBallFoul());
		assertEquals(1, LayoutEngine.getActivePlayer());

		// and a legal pot keeps the turn, with no ball in hand
		visit(NINE_BALL);
		pot(1, 2);
		assertFalse(ActionQueue.isFoul());
		assertEquals(0, LayoutEngine.getActivePlayer());
		assertEquals(2, GameScreen.menuType);
		nextVisit();
		assertEquals("aiming, no ball in hand", 1, GameScreen.state);
	}

	@Test
	public void ballInHandIsPlacedOnlyWhereItTouchesNoBall() throws Exception
	{
		visit(NINE_BALL);
		place(0, w - 8000, h - 8000, 1, 0, 0);
		strike(512, 500);
		judge();
		nextVisit();
		assertEquals(6, GameScreen.state);
		GameScreen game = RootScene.cueView;
		// moved by the keys onto the 1: not allowed, select leaves it in hand
		BilliardsScreen.balls[0].setPosition(-1600, 0, -1000);
		game.hitTest(16, 1, false);
		assertTrue(BilliardsScreen.balls[0].pos.x > -1600);
		assertFalse(GameScreen.ballInHandShown);
		game.hitTest(14, 1, false);
		assertEquals(6, GameScreen.state);
		// further right, clear of it: placed, aiming begins
		game.hitTest(16, 1000, false);
		assertTrue(GameScreen.ballInHandShown);
		game.hitTest(14, 1, false);
		assertEquals(1, GameScreen.state);
		// kept on the table by the keys
		visit(NINE_BALL);
		GameScreen.menuType = 1;
		RootScene.cueView.setState(6);
		// 20 moves of 1000 would cross the table. The cue ball must stop at least 128 inside -h.
		for(int i = 0; i < 20; i++)
			game.hitTest(19, 1000, false);
		assertTrue(BilliardsScreen.balls[0].pos.y >= -h + 128);
	}

	/** The frame's winner (-1 while it goes on). */
	static int frameWinner()
	{
		return ActionQueue.getFrameWinner();
	}

	@Test
	public void eightPottedEarlyLosesTheEightBallFrame() throws Exception
	{
		// open table: the 8 is not yet on
		visit(US_EIGHT);
		pot(8, 1);
		assertTrue(ActionQueue.isEightBallPocketed());
		assertTrue(ActionQueue.isFoul());
		assertEquals(1, frameWinner());
		assertTrue(ActionQueue.getCurrentFrame().isDone());
		// own group still on the table
		visit(US_EIGHT);
		// 0x200000 gives the groups as asserted by isGroupOne. Together with 0x800000 below, the
		// group counts as cleared and the 8 is on.
		LayoutEngine.setSlotGroup(0x200000);
		place(0, w - 14000, h - 14000, 8, w - 5000, h - 5000, 3, -w + 3000, 0);
		strike(512, 700);
		judge();
		assertEquals(1, frameWinner());
		// group cleared, on the 8: potting it wins
		visit(US_EIGHT);
		LayoutEngine.setSlotGroup(0x200000);
		LayoutEngine.setSlotGroup(0x800000);
		pot(8, 12);
		assertFalse(ActionQueue.isFoul());
		assertEquals(0, frameWinner());
		// on the break the 8 is spotted again and the frame goes on
		frame(US_EIGHT, 0);
		pot(8, 1);
		assertEquals(-1, frameWinner());
		assertFalse(BilliardsScreen.balls[8].isInPocket());
		assertEquals(0, LayoutEngine.getActivePlayer());
		// UK rules: the black early loses too
		visit(UK_EIGHT);
		pot(8, 1);
		assertEquals(1, frameWinner());
	}

	/** Cue ball, `first` and the 9 on the diagonal to the top right corner: `first` knocks the 9 in. */
	static Event combination(int first, int other) throws Exception
	{
		// The 9 must drop in the simulation before judging, so a failed layout is told apart from
		// a failed rule.
		place(0, w - 20000, h - 20000, first, w - 9000, h - 9000, 9, w - 5000, h - 5000, other, -w + 3000, 0);
		strike(512, 900);
		assertTrue(BilliardsScreen.simBalls[9].isInPocket());
		return judge();
	}

	@Test
	public void theNineOnALegalShotWinsTheNineBallFrame() throws Exception
	{
		visit(NINE_BALL);
		Event shot = combination(1, 2);
		// A legal 9 sets 0x2000 on the shot.
		assertTrue((shot.flags & 0x2000) != 0);
		assertFalse(ActionQueue.isFoul());
		assertEquals(0, frameWinner());
		// on the break as well
		frame(NINE_BALL, 0);
		combination(1, 2);
		assertEquals(0, frameWinner());
		// with a foul (the 2 hit before the 1) it comes back to the table and the turn passes
		visit(NINE_BALL);
		combination(2, 1);
		assertTrue(ActionQueue.isFoul());
		assertEquals(-1, frameWinner());
		assertFalse(BilliardsScreen.balls[9].isInPocket());
		assertEquals(1, LayoutEngine.getActivePlayer());
	}

	@Test
	public void groupsAreAssignedOnTheFirstLegalPot() throws Exception
	{
		// not on the break
		frame(US_EIGHT, 0);
		pot(3, 12);
		assertTrue(LayoutEngine.isGroupOpen(-1));
		// the first legal pot after it: solids to the shooter, who plays on
		visit(US_EIGHT);
		place(0, w - 14000, h - 14000, 3, w - 5000, h - 5000, 12, -w + 3000, 0, 5, 5000, 0);
		strike(512, 700);
		Event shot = judge();
		// 0x200 is set on the shot that assigned the groups. nextVisit clears it.
		assertTrue((shot.flags & 0x200) != 0);
		assertTrue(LayoutEngine.isGroupOne(-1));
		assertEquals(0, LayoutEngine.getActivePlayer());
		// the turn passes (a miss): the opponent is on the stripes
		nextVisit();
		place(0, 0, -h / 2, 5, 5000, 0, 12, -5000, 0);
		strike(0, 600);
		judge();
		assertEquals(1, LayoutEngine.getActivePlayer());
		assertTrue(LayoutEngine.isGroupTwo(-1));
		// After the pass the stripes are on for player 1: the 12 is one of them and the 5 is not.
		assertTrue(LayoutEngine.testBit(12, -1));
		assertFalse(LayoutEngine.testBit(5, -1));
		// a stripe potted first: stripes to the shooter
		visit(US_EIGHT);
		pot(12, 3);
		assertTrue(LayoutEngine.isGroupTwo(-1));
	}

	@Test
	public void aPushOutNeedsNoContactNorRailAndAFreeShotWaivesThem() throws Exception
	{
		// 9-ball push-out: rolled softly away from everything
		Event shot = visit(NINE_BALL);
		// 0x1000 marks the shot as a push-out. evaluateShot is called directly, so only the foul
		// evaluation runs, and the push-out mark is gone afterwards.
		shot.addFlags(0x1000);
		place(0, 0, -h / 2, 1, 5000, 0);
		strike(0, 100);
		call(null, "evaluateShot");
		assertFalse(ActionQueue.isWrongBallFoul());
		assertFalse(ActionQueue.isNoRailFoul());
		assertFalse(ActionQueue.isPushOut());
		// UK 8-ball: a foul gives the opponent a free shot, from where the cue ball lies
		visit(UK_EIGHT);
		place(0, 0, -h / 2, 1, 5000, 0);
		strike(0, 100);
		judge();
		assertTrue(ActionQueue.isFoul());
		assertEquals(1, LayoutEngine.getActivePlayer());
		assertTrue(LayoutEngine.isFreeShot(-1));
		assertEquals(2, GameScreen.menuType);
		// on the free shot a miss is no foul, and the same player has the next visit
		nextVisit();
		place(0, 0, -h / 2, 1, 5000, 0);
		strike(0, 100);
		judge();
		assertFalse(ActionQueue.isFoul());
		assertFalse(LayoutEngine.isFreeShot(-1));
		assertEquals(1, LayoutEngine.getActivePlayer());
		// a UK scratch: ball in hand behind the baulk line
		visit(UK_EIGHT);
		place(0, w - 8000, h - 8000, 1, -w / 2, 0);
		strike(512, 500);
		judge();
		// A UK scratch gives menuType 0, ball in hand behind the line checked below at -h / 2 -
		// 1000.
		assertEquals(0, GameScreen.menuType);
		nextVisit();
		assertEquals(6, GameScreen.state);
		RootScene.cueView.hitTest(17, 4000, false);
		assertTrue(BilliardsScreen.balls[0].pos.y <= -h / 2 - 1000);
	}

	@Test
	public void concedingGivesTheFrameAndTheMatchToTheOpponent() throws Exception
	{
		visit(NINE_BALL);
		LayoutEngine.levelIndex = 1;
		Widget.runCommand(14);
		assertEquals(1, frameWinner());
		assertTrue(ActionQueue.getCurrentFrame().isDone());
		GameScreen.checkFrameWinner();
		assertEquals(1, LayoutEngine.getPlayer(1).level);
		assertEquals(1, ActionQueue.getMatchWinner());
	}
}
