package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Shots struck and run by the game's own simulation (GameScreen.stepBalls -> BilliardsScreen.simulate). */
public class PhysicsTest
{
	static int w, h;

	/** Boots the MIDlet past the language and sound pages, until the game screen has built its table; then holds the
	 * MIDlet's frame loop (its paused state 3), so the tests alone drive the game's objects. */
	@BeforeClass
	public static void table() throws Exception
	{
		// FIRE passes pages 11 and 4 until the game screen has built its balls.
		Phone.boot();
		Phone.waitFor("the table", new Phone.Condition() { public boolean holds() throws Exception {
			if(Phone.page() == 11 || Phone.page() == 4)
				Phone.press(Phone.FIRE);
			return BilliardsScreen.balls != null && GameScreen.menu != null;
		} });
		Thread.sleep(1000);
		// State 3 stops the frame loop. The 300 ms let a running frame finish before the tests
		// touch the objects.
		com.ixtatec.wcp2010.WCP2010.state = 3;
		Thread.sleep(300);
		// Coordinates run from -w to w and -h to h around the centre. The corner pockets sit at
		// (+-w, +-h).
		w = BilliardsScreen.tableDimensions[0];
		h = BilliardsScreen.tableDimensions[1];
	}

	/** Calls one of GameScreen's own private steps, as the game calls it. */
	static Object call(Object on, String name, Object... args) throws Exception
	{
		// The first declared method with this name and arity is used. The step's own exception is
		// rethrown, so failing asserts read as themselves.
		for(Method m : GameScreen.class.getDeclaredMethods())
			if(m.getName().equals(name) && m.getParameterTypes().length == args.length)
			{
				m.setAccessible(true);
				try
				{
					return m.invoke(on, args);
				}
				catch(InvocationTargetException e)
				{
					throw (Exception) e.getCause();
				}
			}
		throw new NoSuchMethodException(name);
	}

	/** A quick match of the rule set between two human players, racked, at the first shot (the break) of player `breaker`;
	 * built the way GameScreen's match, frame and turn handlers build the event tree. */
	static Event frame(int ruleSet, int breaker) throws Exception
	{
		LayoutEngine.setMode(ruleSet);
		ActionQueue.setCurrent(ActionQueue.createPair(0, 1));
		LayoutEngine.setPlayerInputMode(0, 0);
		LayoutEngine.setPlayerInputMode(1, 0);
		Event root = ActionQueue.getCurrent();
		root.setNext(ActionQueue.createMatchEvent(LayoutEngine.getPlayerType(1), 3));
		root.start();
		ActionQueue.getMatchEvent().setNext(ActionQueue.createFrameEvent(breaker));
		ActionQueue.getMatchEvent().start();
		LayoutEngine.tickAll();
		ActionQueue.getCurrentFrame().setNext(ActionQueue.createTurnEvent(LayoutEngine.activePlayer));
		// Flag 0x40000 is set on the break shot; tests that set up a later turn remove it.
		ActionQueue.getShotEvent().addFlags(0x40000);
		ActionQueue.getCurrentFrame().start();
		GameScreen.menuType = 0;
		return ActionQueue.getShotEvent();
	}

	/** Clears the table and puts the listed balls down: {ball, x, y, ...}. */
	static void place(int... spots)
	{
		for(int i = 1; i < 16; i++)
		{
			// Balls 1-15 not listed are parked at (0, 0, 5000) with flags 14. Ball 0 stays where
			// it was unless it is listed.
			BilliardsScreen.balls[i].setPosition(0, 0, 5000);
			BilliardsScreen.balls[i].flags = 14;
		}
		for(int i = 0; i < spots.length; i += 3)
		{
			Ball b = BilliardsScreen.balls[spots[i]];
			b.setPosition(spots[i + 1], spots[i + 2], -1000);
			b.setVelocityXY(0, 0);
			b.flags = 0;
		}
		// Copies the table balls into the simulated balls that strike() runs.
		GameScreen.syncSimBalls();
	}

	/** Strikes the cue ball (takeShot), runs the simulation until every ball stops (runSimulation); returns the steps. */
	static int strike(int angle, int power) throws Exception
	{
		GameScreen.resetShotRecord();
		GameScreen.syncSimBalls();
		BilliardsScreen.simBalls[0].shoot(power, angle, 0, 0, 0);
		ActionQueue.getShotEvent().proceed();
		ActionQueue.commitTurn();
		int steps = 0;
		// stepBalls returns 0 once every ball has stopped. 5000 steps is the cap before the test
		// fails.
		while(((Integer) call(null, "stepBalls", BilliardsScreen.simBalls, LayoutEngine.activeCount, false)).intValue() != 0)
			assertTrue("the balls never stop", ++steps < 5000);
		return steps;
	}

	/** The result phase of the shot: the rules judge it, the table takes the simulated positions, the turn goes on. */
	static Event judge() throws Exception
	{
		Event shot = ActionQueue.getShotEvent();
		call(null, "evaluateShot");
		shot.start();
		for(int i = LayoutEngine.activeCount - 1; i >= 0; i--)
		{
			BilliardsScreen.balls[i].flags = BilliardsScreen.simBalls[i].flags;
			BilliardsScreen.balls[i].pos.set(BilliardsScreen.simBalls[i].pos);
		}
		shot.proceed();
		call(RootScene.cueView, "handleShotEnd", shot);
		call(null, "applyShotResult");
		ActionQueue.prepareShot(-1);
		return shot;
	}

	static Ball ball(int i)
	{
		return BilliardsScreen.simBalls[i];
	}

	@Test
	public void cueBallStrikesAnObjectBallIntoAPocketAndAllStop() throws Exception
	{
		frame(0, 0);
		// cue ball, 1-ball and the top right corner pocket on one diagonal
		place(0, w - 14000, h - 14000, 1, w - 5000, h - 5000, 2, -w + 3000, 0);
		int steps = strike(512, 700);
		assertTrue(ball(1).isInPocket());
		assertTrue("the pot is logged", ActionQueue.findPocketEvent(0, 1) != -1);
		assertFalse(ball(0).isInPocket());
		assertTrue("the cue ball followed on up the diagonal", ball(0).pos.x > w - 14000 && ball(0).pos.y > h - 14000);
		for(int i = 0; i < LayoutEngine.activeCount; i++)
			assertFalse(ball(i).isMoving());
		assertEquals(-w + 3000, ball(2).pos.x);
		assertTrue(steps > 5);
	}

	@Test
	public void aBallPassedByIsNotTouchedAndTheCueBallComesBackOffTheCushion() throws Exception
	{
		frame(0, 0);
		// straight up the table, passing the 1 with a ball's width to spare, towards the far cushion
		place(0, 0, -h / 2, 1, 3100, 0);
		strike(0, 600);
		assertEquals(3100, ball(1).pos.x);
		assertEquals(0, ball(1).pos.y);
		assertTrue(ActionQueue.isNoContact());
		assertTrue("the cushion was hit", ActionQueue.findEventOfType(0, 0, 16384) != -1);
		assertFalse(ball(0).isInPocket());
		// x staying exactly 0 shows no sideways push from the pass or the cushion.
		assertTrue("rolled back from the far cushion", ball(0).pos.y < h - 1000 && ball(0).pos.x == 0);
		// two balls rolling side by side never meet either
		place(0, -1500, -h / 2, 1, 1500, -h / 2);
		GameScreen.resetShotRecord();
		GameScreen.syncSimBalls();
		ball(1).shoot(300, 0, 0, 0, 0);
		ball(0).shoot(300, 0, 0, 0, 0);
		while(((Integer) call(null, "stepBalls", BilliardsScreen.simBalls, LayoutEngine.activeCount, false)).intValue() != 0) {}
		assertEquals(-1500, ball(0).pos.x);
		assertEquals(1500, ball(1).pos.x);
		assertTrue(ActionQueue.isNoContact());
	}

	@Test
	public void theComputerBreaksARackAndAimsAtTheBallOnItsTurn() throws Exception
	{
		frame(0, 1);
		LayoutEngine.setPlayerInputMode(1, 1);
		GameScreen.menuType = 2;
		// the break, as setState(0) plans it for the computer, struck as takeShot strikes it
		ShotPlanner.computeShot(LayoutEngine.getPhase(), LayoutEngine.getGameMode(-1), PlayerState.lookup(LayoutEngine.getPlayer(1).type, 1),
			PlayerState.lookup(LayoutEngine.getPlayer(1).type, 0));
		BilliardsScreen.setCueAngle(ShotPlanner.getCueAngle());
		strikePlanned();
		assertFalse(ActionQueue.isNoContact());
		assertFalse("the 1 is hit first", ActionQueue.isWrongFirstContact());
		int moved = 0;
		// Table balls still hold the rack, so any simulated ball off its rack spot, or potted,
		// counts as moved.
		for(int i = 1; i < 10; i++)
			if(ball(i).isInPocket() || ball(i).pos.x != BilliardsScreen.balls[i].pos.x || ball(i).pos.y != BilliardsScreen.balls[i].pos.y)
				moved++;
		assertTrue("the rack spread: " + moved, moved >= 6);
		// its next turn: the lowest ball (the 3) is the target; the planner aims the cue ball at it
		frame(0, 1);
		LayoutEngine.setPlayerInputMode(1, 1);
		ActionQueue.getShotEvent().removeFlag(0x40000);
		place(0, -w / 2, -h / 2, 3, w / 2, h / 2, 5, -w / 2, h / 2);
		LayoutEngine.setSingleSlot(3);
		ShotPlanner.computeShot(LayoutEngine.getPhase(), LayoutEngine.getGameMode(-1), 60, 60);
		int aim = ShotPlanner.getCueAngle();
		// the 3 lies straight in line with the top right corner pocket
		int straight = (int) Math.round(Math.atan2(w, h) * 2048 / Math.PI);
		assertTrue("aimed at the 3: " + aim + " vs " + straight, Math.abs(aim - straight) < 40);
		strikePlanned();
		assertFalse(ActionQueue.isNoContact());
		assertFalse(ActionQueue.isWrongFirstContact());
		assertTrue(ball(3).isInPocket() || ball(3).pos.x != w / 2);
		assertEquals(-w / 2, ball(5).pos.x);
	}

	/** Ball in hand for the computer with no pot anywhere (the 1 walled in by six balls) and a ball on the last spot it tries:
	 * it still puts the cue ball on a free spot and aims from there. */
	@Test
	public void theComputerWithBallInHandAndNoPotPlacesTheCueBallClearAndAimsFromThere() throws Exception
	{
		frame(0, 1);
		LayoutEngine.setPlayerInputMode(1, 1);
		ActionQueue.getShotEvent().removeFlag(0x40000);
		// The six balls ring the 1 at 60-degree steps, at 2100 from it (1050^2 + 1819^2 is about
		// 2100^2). The 8 sits on the spot at (w/2, h/2).
		place(0, 0, -h / 2, 1, 0, 0, 2, 2100, 0, 3, 1050, 1819, 4, -1050, 1819, 5, -2100, 0, 6, -1050, -1819, 7, 1050, -1819,
			8, w >> 1, h >> 1);
		LayoutEngine.setSingleSlot(1);
		ShotPlanner.planShot(LayoutEngine.getPhase(), LayoutEngine.getGameMode(-1), 60, 60);
		assertTrue(ShotPlanner.usingFallback);
		for(int i = 1; i < 9; i++)
			assertEquals("clear of ball " + i, -1, BilliardsScreen.balls[0].collide(BilliardsScreen.balls[i], false));
		int aim = ShotPlanner.getCueAngle();
		// Planning again from the spot chosen must give the same aim.
		ShotPlanner.computeShot(LayoutEngine.getPhase(), LayoutEngine.getGameMode(-1), 60, 60);
		assertEquals("the aim planned from the spot chosen", ShotPlanner.getCueAngle(), aim);
	}

	/** A striped ball made striped when built shows its stripe as one made striped later, at rest and rolled. */
	@Test
	public void aStripedBallBuiltStripedShowsItsStripe()
	{
		Ball built = new Ball(1, 9, new PathWalker());
		Ball set = new Ball(0, 9, new PathWalker());
		set.setKind(1);
		assertEquals(set.hitX, built.hitX);
		assertEquals(set.hitY, built.hitY);
		// (7, 7) is taken as the centre, so a stripe must move at least one of them.
		assertTrue("the stripe is off the centre", built.hitX != 7 || built.hitY != 7);
		for(Ball b : new Ball[] {built, set})
		{
			b.setVelocityXY(0, 300);
			b.updateFromVelocity();
			b.x = 0;
			b.y = 1500;
			b.update();
		}
		assertEquals(set.hitX, built.hitX);
		assertEquals(set.hitY, built.hitY);
	}

	static int events() throws Exception
	{
		return ((Integer) CareerTest.field(null, PathWalker.class, "eventCount")).intValue();
	}

	/** A frame keeps only its earliest contacts: an earlier one drops all later ones, and makes room when fifteen are held. */
	@Test
	public void anEarlierContactDropsTheLaterOnesAndMakesRoomInAFullFrame() throws Exception
	{
		// 150 is earlier than both events at 200, so it drops them and only it stays. A full frame
		// of fifteen at 100 is likewise cleared by one at 98, for events added before and for
		// events added after.
		PathWalker.beginFrame(200, 5);
		PathWalker.addEventBefore(0, 1, 200);
		PathWalker.addEventBefore(0, 2, 200);
		PathWalker.addEventBefore(0, 3, 150);
		assertEquals(1, events());
		PathWalker.beginFrame(100, 5);
		for(int i = 0; i < 15; i++)
			PathWalker.addEventBefore(0, 1, 100);
		PathWalker.addEventBefore(0, 2, 98);
		assertEquals(1, events());
		PathWalker.beginFrame(100, 5);
		for(int i = 0; i < 15; i++)
			PathWalker.addEventAfter(0, 1, 100);
		PathWalker.addEventAfter(0, 2, 98);
		assertEquals(1, events());
	}

	/**
	 * Same as strike(), but with the planner's shot applied to the cue ball and no step cap.
	 */
	static void strikePlanned() throws Exception
	{
		GameScreen.resetShotRecord();
		GameScreen.syncSimBalls();
		ShotPlanner.applyShot(ball(0));
		ActionQueue.getShotEvent().proceed();
		ActionQueue.commitTurn();
		while(((Integer) call(null, "stepBalls", BilliardsScreen.simBalls, LayoutEngine.activeCount, false)).intValue() != 0) {}
	}
}
