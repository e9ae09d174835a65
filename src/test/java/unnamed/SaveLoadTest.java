package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The saved game and the records written to the record store WCP2010.rms and read back from it. */
public class SaveLoadTest
{
	static int w, h;

	@BeforeClass
	public static void table() throws Exception
	{
		PhysicsTest.table();
		w = PhysicsTest.w;
		h = PhysicsTest.h;
	}

	@Test
	public void aTournamentGameAndTheRecordsSurviveAReloadOfTheRecordStore() throws Exception
	{
		// a tournament match of US 8-ball, as the menus start it (versus the computer)
		LayoutEngine.setMode(1);
		// The event chain is built root, match, frame, turn. Each level is set and started before
		// the next is read from ActionQueue, so the order cannot change.
		ActionQueue.setCurrent(ActionQueue.createBlank());
		LayoutEngine.setPlayerType(0, 2);
		LayoutEngine.stateSlot = 0;
		Widget.runCommand(32);
		Event root = ActionQueue.getCurrent();
		root.setNext(ActionQueue.createMatchEvent(LayoutEngine.getPlayerType(1), Board.ballOrder[Board.getCursor()]));
		root.start();
		ActionQueue.getMatchEvent().setNext(ActionQueue.createFrameEvent(0));
		ActionQueue.getMatchEvent().start();
		ActionQueue.getCurrentFrame().setNext(ActionQueue.createTurnEvent(0));
		ActionQueue.getCurrentFrame().start();
		// later in the frame: solids to player 0, who won a frame, has 150 points and a x3 run; a foul gave ball in hand
		PhysicsTest.place(0, 1000, -2000, 2, -3000, 4000, 8, 0, h / 3, 11, w - 2000, h - 3000);
		LayoutEngine.setSlotGroup(0x200000);
		LayoutEngine.getPlayer(0).total = 150;
		LayoutEngine.getPlayer(1).total = 40;
		LayoutEngine.getPlayer(0).setRun(1);
		LayoutEngine.getPlayer(0).streak = 2;
		GameScreen.menuType = 1;
		// Captured before saving, to be compared after the reload.
		int stateBits = LayoutEngine.getPhase();
		int opponent = LayoutEngine.getPlayerType(1);
		assertTrue("an opponent drawn: " + opponent, opponent >= 0 && opponent != 2);
		// saved where the game saves it, as the visit begins
		PhysicsTest.call(RootScene.cueView, "beginAiming");
		assertTrue(Options.canContinue);
		// records: a challenge score, an achievement counter
		ScoreTable.submitScore(1, 500);
		Unlocks.ninesPotted = 7;
		RecordStorage.save();

		// everything forgotten, then read back from the store
		GameStateStore.computeSize();
		ScoreTable.initialize();
		Unlocks.reset();
		Board.reset();
		RecordStorage.load();
		assertTrue("a game to continue", Options.canContinue);
		assertEquals(500, ScoreTable.getLevelBest(1));
		assertEquals(1, ScoreTable.getStars(1, -1));
		assertEquals("the next challenge unlocked", -1, ScoreTable.getStars(2, -1));
		assertEquals(7, Unlocks.ninesPotted);
		// This is player 0's type 2 set above. It is reapplied after restoring.
		assertEquals(2, Board.pocketIndex);
		assertEquals(opponent, Board.getCurrentSlot());

		// Continue (main menu item 9): the table, the turn and the scores come back
		LayoutEngine.applyLayout(BilliardsScreen.balls, 2, true);
		ActionQueue.setCurrent(ActionQueue.createBlank());
		GameScreen.restoreSavedGame();
		LayoutEngine.setPlayerType(0, Board.pocketIndex);
		assertEquals(stateBits, LayoutEngine.getPhase());
		assertTrue(LayoutEngine.isGroupOne(-1));
		assertEquals(0, LayoutEngine.getActivePlayer());
		assertEquals(opponent, LayoutEngine.getPlayerType(1));
		assertEquals(1, GameScreen.menuType);
		assertEquals(1000, BilliardsScreen.balls[0].pos.x);
		assertEquals(-2000, BilliardsScreen.balls[0].pos.y);
		assertEquals(w - 2000, BilliardsScreen.balls[11].pos.x);
		assertFalse(BilliardsScreen.balls[11].isInPocket());
		// The 1 and the 15 were not among the placed balls.
		assertTrue(BilliardsScreen.balls[1].isInPocket());
		assertTrue(BilliardsScreen.balls[15].isInPocket());
		assertEquals(150, LayoutEngine.getPlayer(0).total);
		assertEquals(40, LayoutEngine.getPlayer(1).total);
		assertEquals(1, LayoutEngine.getPlayer(0).level);
		assertEquals(2, LayoutEngine.getPlayer(0).streak);
		assertTrue(ActionQueue.getShotEvent() != null);
		assertFalse(ActionQueue.isBreakShot());
	}
}
