package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ixtatec.wcp2010.WCP2010;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The hidden codes typed on the phone keys (MainCanvas.recordCheat), and the debug page they open in the pause
 * menu of a quick match: the state, ball and table editors (page 57) and the message browser (ActionPanel 25).
 * The debug page runs first (method names sort it first): the codes test types digits wherever the menus are.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatCodeTest {

	/**
	 * Boots the one shared MIDlet and steps through pages 11, 4 and 3 to page 0, where the debug
	 * test starts its walk through the menus.
	 */
	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot();
		Phone.go(11, Phone.FIRE, 4);
		Phone.go(4, Phone.FIRE, 3);
		Phone.go(3, '5', 0);
	}


	/**
	 * Sends each press and release at once, with no wait for a frame. The cheat recorder still
	 * takes every key, but the game may act on them too.
	 */
	private static void type(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			WCP2010.game.keyPressed(keys.charAt(i));
			WCP2010.game.keyReleased(keys.charAt(i));
		}
	}

	/** Types keys while the game runs no frame (MainCanvas.tick waits for `ready`) and drops them: the code is recorded, the table takes no key. */
	private static void typeAside(String keys) throws Exception {
		// Clearing ready and waiting for lastTime to change means a frame has just started and is
		// held in tick. No frame can read the typed keys until ready is set again.
		MainCanvas.ready = false;
		final long frame = WCP2010.lastTime;
		Phone.waitFor("a frame to start", new Phone.Condition() { public boolean holds() { return WCP2010.lastTime != frame; } });
		type(keys);
		// Keys must be dropped before ready is set again; otherwise the next frame would take them
		// as moves on the table.
		MainCanvas.resetKeys();
		MainCanvas.ready = true;
	}

	/**
	 * Whether a box of kind 6 with weight above 0 (and of this variant, unless -1) is in the tree.
	 * Children are searched for every sibling.
	 */
	private static boolean boxOpen(SceneNode n, int variant) {
		for (; n != null; n = n.nextSibling)
			if (n.kind == 6 && n.weight > 0 && (variant == -1 || n.variant == variant) || boxOpen(n.firstChild, variant))
				return true;
		return false;
	}

	/** Closes the game's messages and places the cue ball until the player aims. */
	private static void aim() throws Exception {
		// State 6 is the cue ball in hand. FIRE places it, and also closes any box, until the
		// player can aim with nothing in front.
		Phone.waitFor("the player to aim", new Phone.Condition() { public boolean holds() throws Exception {
			if (boxOpen(RootScene.cueView, -1) || GameScreen.state == 6)
				Phone.press(Phone.FIRE);
			return GameScreen.state == 1 && ActionQueue.getShotEvent() != null && !boxOpen(RootScene.cueView, -1) && Phone.page() == -1;
		} });
	}

	/** Pause menu -> Debug -> entry `variant`; waits for editor `level` on page 57 to take keys. */
	private static void debug(int variant, final int level) throws Exception {
		// SOFT_LEFT on the table opens the pause menu (page 14), and entry 78 there leads to the
		// debug page 33.
		Phone.go(-1, Phone.SOFT_LEFT, 14);
		Phone.choose(14, 78, 33);
		Phone.move(33, Phone.DOWN, variant);
		Phone.press(Phone.FIRE);
		// Level -1 waits for no editor, because the message browser opens dialog 25 instead of an
		// editor level.
		if (level != -1) {
			Phone.waitFor("editor " + level, new Phone.Condition() { public boolean holds() {
				return MainCanvas.currentLevel == level; } });
			Phone.ready(57);
		}
	}

	/** Back on the table with the pause key shown (it takes the next SOFT_LEFT). */
	private static void backInGame() throws Exception {
		// Bottom bar variant 6 is the pause key. The next debug() presses SOFT_LEFT, so it must be
		// shown first.
		Phone.waitFor("the game with its pause key", new Phone.Condition() { public boolean holds() {
			return MainCanvas.currentLevel == -1 && Phone.page() == -1 && GameScreen.state == 1
				&& RootScene.bottomBar.variant == 6; } });
	}

	@Test
	public void debugPageEditorsChangeWhatTheyEditAndClose() throws Exception {
		Phone.go(0, Phone.FIRE, 12);
		Phone.go(12, Phone.FIRE, 7);
		Phone.move(7, Phone.DOWN, 47);
		// -2 skips the wait for a next page; the following call waits for its own page.
		Phone.go(7, Phone.FIRE, -2);
		Phone.go(40, Phone.FIRE, -2);
		Phone.ready(41);
		Phone.press(Phone.RIGHT);
		Phone.go(41, Phone.FIRE, 13);
		Phone.go(13, Phone.FIRE, -2);
		// Typing must wait until the lag is set up and the table is in front. Otherwise the digits
		// would land in a menu.
		Phone.waitFor("the lag", new Phone.Condition() { public boolean holds() {
			return ActionQueue.getLagSetup() != null && GameScreen.state == 1 && Phone.page() == -1; } });
		aim();
		typeAside("#83783776659");
		assertTrue(Options.debugUnlocked);
		// the pause menu's Back gives the table its pause key again
		Phone.go(-1, Phone.SOFT_LEFT, 14);
		// SOFT_LEFT on page 14 is only pressed once the bar shows variant 12 (Back). Before that,
		// the key could act on the old label.
		Phone.waitFor("the pause menu's Back", new Phone.Condition() { public boolean holds() {
			return Phone.page() == 14 && RootScene.bottomBar.variant == 12; } });
		Phone.go(14, Phone.SOFT_LEFT, -2);
		backInGame();
		// Naming the breaker and resetting the panel ends the lag, so the editors run on a normal
		// turn.
		ActionQueue.setBreakingPlayer(0);
		GameHud.resetPanel();
		Phone.waitFor("the break", new Phone.Condition() { public boolean holds() {
			return ActionQueue.getLagSetup() == null; } });
		aim();

		// state editor: up adds 10 a frame to the current player's score, 0 closes
		int score = LayoutEngine.getCurrentPlayer().total;
		// Entry 87 opens editor level 14.
		debug(87, 14);
		Phone.press(Phone.UP);
		assertTrue(LayoutEngine.getCurrentPlayer().total > score);
		Phone.press('0');
		backInGame();

		// ball editor: moves ball 0, the right soft key closes
		int x = GameScreen.balls[0].pos.x;
		debug(79, 13);
		Phone.press(Phone.LEFT);
		assertNotEquals(x, GameScreen.balls[0].pos.x);
		Phone.press(Phone.SOFT_RIGHT);
		backInGame();

		// table editor: up widens the table, only the right soft key closes it
		debug(86, 11);
		// Read after the editor opens, so the width compared is the one the editor acts on.
		int w = BilliardsScreen.tableDimensions[BilliardsScreen.selectedIndex];
		Phone.press(Phone.UP);
		assertTrue(BilliardsScreen.tableDimensions[BilliardsScreen.selectedIndex] > w);
		Phone.press(Phone.SOFT_RIGHT);
		backInGame();

		// message browser: select steps the messages, down a message's frames (the tiers), the left soft key closes
		debug(88, -1);
		Phone.waitForDialog(25);
		// Setting the browser onto message 13 makes one select checkable: it must step the browser
		// to 14.
		MainCanvas.stage = 13;
		Phone.press(Phone.FIRE);
		assertEquals(14, MainCanvas.stage);
		String first = new String(MainCanvas.getLevelText());
		Phone.press(Phone.DOWN);
		// One DOWN moves the frame index from 0 to 1, and the text shown changes with it.
		assertEquals(1, MainCanvas.frameIndex);
		assertNotEquals(first, new String(MainCanvas.getLevelText()));
		Phone.press(Phone.SOFT_LEFT);
		backInGame();
		assertFalse(boxOpen(RootScene.cueView, 25));
	}

	@Test
	public void typedCodesSetTheirFlags() {
		// A code whose last key differs sets nothing, and only the full code unlocks the debug
		// page.
		Options.debugUnlocked = false;
		type("#8378377665#");
		assertFalse(Options.debugUnlocked);
		type("#83783776659");
		assertTrue(Options.debugUnlocked);

		MainCanvas.debugFlags = 0;
		// Keys typed before '#' are ignored. Each code flips its own bit: 0x2, then 0x10 (0x12),
		// then 0x1000 (0x1012). The last line flips them back, leaving 0.
		type("12#7377");
		assertEquals(0x2, MainCanvas.debugFlags);
		type("#2006");
		assertEquals(0x12, MainCanvas.debugFlags);
		type("#7468");
		assertEquals(0x1012, MainCanvas.debugFlags);
		type("#7377#2006#7468#7376");
		assertEquals(0, MainCanvas.debugFlags);

		// Level 20 and item 9 start locked; one code unlocks both.
		assertFalse(Unlocks.isLevelUnlocked(20));
		assertFalse(Unlocks.isItemUnlocked(9));
		type("#1979");
		assertTrue(Unlocks.isLevelUnlocked(20));
		assertTrue(Unlocks.isItemUnlocked(9));
	}
}
