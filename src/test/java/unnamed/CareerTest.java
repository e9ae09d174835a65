package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Career: the tournament ladder, the unlocks, and the game saved in the record store and continued. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest
{
	/**
	 * Reads a private field by reflection; pass null for a static one.
	 */
	static Object field(Object o, Class c, String name) throws Exception
	{
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static int[] slots() throws Exception
	{
		return (int[]) field(null, Board.class, "slots");
	}

	static boolean booted;

	/** Boots (once) to the main menu, sound off. */
	static void menu() throws Exception
	{
		// The boot runs once per JVM, so every test must end on the main menu (page 0).
		if(booted) {
			Phone.waitForPage(0);
			return;
		}
		Phone.boot();
		Phone.go(11, Phone.FIRE, 4);
		Phone.move(4, Phone.DOWN, 107);
		Phone.go(4, Phone.FIRE, 3);
		Phone.go(3, '5', 0);
		booted = true;
	}

	/** Main menu -> Tournament -> first tier -> first rule set -> first face: the face-off page. */
	static void startCareer() throws Exception
	{
		menu();
		Phone.choose(0, 3, 38);
		Phone.go(38, Phone.FIRE, 8);
		Phone.go(8, Phone.FIRE, 39);
		Phone.go(39, Phone.FIRE, 13);
	}

	/** Shoots the lag if it is due and waits until the human player is to play in a frame. */
	static void waitTurn() throws Exception
	{
		// Waits at most 300 × 200 ms, pressing select while there is no frame, a page is shown or
		// a dialog (kind 6) sits on cueView.
		for(int i = 0; i < 300 && !(ActionQueue.getCurrentFrame() != null && LayoutEngine.getInputMode() == 0 && Phone.page() == -1
			&& (GameScreen.state == 0 || GameScreen.state == 1 || GameScreen.state == 6)); i++) {
			if(ActionQueue.getCurrentFrame() == null || Phone.page() != -1 || RootScene.cueView.findNextChild(6) != null)
				Phone.press(Phone.FIRE);
			Thread.sleep(200);
		}
		// The extra pause gives the turn time to settle before keys are sent.
		Thread.sleep(300);
	}

	/** On the player's turn, picks `variant` on the pause menu's debug page (80 frame won, 82 match won, 83 match lost). */
	static void debug(int variant) throws Exception
	{
		waitTurn();
		// Without this flag the debug page is not offered.
		Options.debugUnlocked = true;
		Phone.go(-1, Phone.SOFT_LEFT, 14);
		Phone.choose(14, 78, 33);
		Phone.choose(33, variant, -2);
	}

	/** Presses select (through the messages) until page `page` shows. */
	static void until(int page) throws Exception
	{
		// The test gives up after 60 presses; waitForPage then fails if the page is still missing.
		for(int i = 0; i < 60 && Phone.page() != page; i++)
			Phone.press(Phone.FIRE);
		Phone.waitForPage(page);
	}

	/** Pause menu -> quit -> yes: back on the main menu. */
	static void quit() throws Exception
	{
		Phone.go(-1, Phone.SOFT_LEFT, 14);
		Phone.choose(14, 60, -2);
		Phone.answer(21, Phone.SOFT_RIGHT);
		Phone.waitForPage(0);
	}

	/** The balls on the table, the scores, frames, multipliers and characters, the player to shoot, the rules and the ladder. */
	static String table() throws Exception
	{
		StringBuffer b = new StringBuffer();
		// Balls and players are written in a fixed order so that two strings compare equal only if
		// the whole table matches.
		for(int i = 0; i < 16; i++)
			b.append(GameScreen.balls[i].pos.z > -1000 ? "off" : GameScreen.balls[i].pos.x + "," + GameScreen.balls[i].pos.y).append(" ");
		for(int p = 0; p < 2; p++) {
			PlayerState s = LayoutEngine.getPlayer(p);
			b.append("p").append(p).append("=").append(s.total).append("/").append(s.level).append("/").append(s.streak).append("/").append(s.type).append(" ");
		}
		b.append("turn=").append(LayoutEngine.getActivePlayer()).append(" mode=").append(LayoutEngine.getMode(-1)).append(" game=").append(LayoutEngine.getGameMode(-1))
			.append(" frames=").append(LayoutEngine.levelIndex).append(" tier=").append(Board.level).append(" round=").append(Board.getCursor())
			.append(" ladder=").append(java.util.Arrays.toString(slots())).append(" me=").append(Board.pocketIndex);
		return b.toString();
	}

	@Test
	public void a_ladderAdvancesToTheTiersEndAndUnlocksItsBoss() throws Exception
	{
		startCareer();
		assertEquals(0, Board.level);
		assertEquals("tier 0: two rounds", 2, Board.getCursor());
		int[] ladder = slots();
		// Tier 0 has two rounds, so the first two ladder slots are unused.
		assertTrue(ladder[0] == -1 && ladder[1] == -1);
		assertTrue("a regular opponent, not me", ladder[2] >= 0 && ladder[2] < 6 && ladder[2] != Board.pocketIndex);
		assertEquals("the boss of tier 0 waits in the final", 6, ladder[3]);
		assertEquals(ladder[2], LayoutEngine.getPlayerType(1));
		assertEquals("face-off: semi-final", 35, field(Phone.shown(MainCanvas.gameField, 5, -1), MenuItem.class, "messageId"));
		assertFalse(Unlocks.isItemUnlocked(6));
		assertFalse("tier 1 is not offered yet", ListMenuItem.isEnabled(99, 32, 1));
		Phone.go(13, Phone.FIRE, -2);

		debug(82);
		until(24);
		assertEquals(3, Board.getCursor());
		assertTrue(Options.canContinue);
		Phone.go(24, Phone.FIRE, -2);
		Phone.waitFor("the final against the boss", new Phone.Condition() { public boolean holds() { return LayoutEngine.getPlayerType(1) == 6; } });
		// The final is played over the frame count stored for ladder slot 3.
		assertEquals(Board.ballOrder[3], LayoutEngine.levelIndex);

		debug(82);
		until(0);
		assertTrue(Unlocks.isItemUnlocked(6));
		assertEquals("the toast shown", -1, Unlocks.stage);
		assertFalse("no career to continue", Options.canContinue);
		assertEquals(0, Board.getCursor());
		assertTrue("tier 1 is offered", ListMenuItem.isEnabled(99, 32, 1));
		assertFalse(ListMenuItem.isEnabled(99, 32, 2));
	}

	@Test
	public void b_savedGameContinuedAfterRestartThenLost() throws Exception
	{
		startCareer();
		Phone.go(13, Phone.FIRE, -2);
		debug(80);
		Phone.waitFor("frames 1-0", new Phone.Condition() { public boolean holds() { return LayoutEngine.getPlayer(0).level == 1; } });
		Thread.sleep(1000);
		waitTurn();
		// the break played and a turn saved after it: a game saved while the break is pending (a foul's choice) is racked again
		for(int i = 0; i < 100 && (ActionQueue.isBreakShot() || (GameStateStore.flags & 0x40000) != 0); i++) {
			if(Phone.page() != -1 || GameScreen.state == 0 || GameScreen.state == 1 || GameScreen.state == 6)
				Phone.press(Phone.FIRE);
			Thread.sleep(200);
		}
		waitTurn();
		String before = table();
		quit();

		// the MIDlet restarts: memory as at a first start, then the record store read back
		Board.reset();
		// This order copies a cold start, where memory is reset and sized before the record store
		// is read.
		GameStateStore.computeSize();
		RecordStorage.load();
		assertTrue(Options.canContinue);
		Phone.choose(0, 3, 52);
		Phone.choose(52, 9, 13);
		Phone.go(13, Phone.FIRE, -2);
		waitTurn();
		// A continued game must match the saved table exactly.
		assertEquals(before, table());

		debug(83);
		until(0);
		assertFalse("a lost match ends the run", Options.canContinue);
		Phone.choose(0, 3, 38);
		// Backing out of the tier list leaves the main menu for the next test.
		Phone.go(38, Phone.SOFT_LEFT, 0);
	}

	@Test
	public void c_newCareerAsksBeforeErasingTheSavedOne() throws Exception
	{
		startCareer();
		Phone.go(13, Phone.FIRE, -2);
		Phone.waitFor("the lag", new Phone.Condition() { public boolean holds() { return GameScreen.state == 1; } });
		quit();
		Phone.choose(0, 3, 52);
		Phone.choose(52, 10, -2);
		Phone.answer(18, Phone.SOFT_LEFT);
		// Saying no returns to the continue page and leaves the saved ladder untouched.
		assertEquals("no: kept", 52, Phone.page());
		assertTrue(Options.canContinue);
		assertEquals(2, Board.getCursor());
		Phone.choose(52, 10, -2);
		Phone.answer(18, Phone.SOFT_RIGHT);
		Phone.waitForPage(38);
		assertFalse("yes: erased", Options.canContinue);
		// Erasing clears the ladder, so the final slot is empty again.
		assertEquals(-1, slots()[3]);
	}
}
