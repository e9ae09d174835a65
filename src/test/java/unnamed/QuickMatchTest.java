package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Quick matches of 9-ball, US 8-ball and UK 8-ball played in the headless MIDlet: the menus by keys, the lag
 * given to player 0 as the lag rule does, then shots set up on the table and struck by the keys; the program's
 * own simulation and rules decide what happens.
 */
public class QuickMatchTest
{
	/**
	 * These match LayoutEngine.getMode(-1), which startMatch asserts, and they index the menu
	 * entry table there, so they must stay 0, 1 and 2.
	 */
	static final int NINE = 0, US = 1, UK = 2;

	/** Flags of the last shot as the rules left them (seen while its result was shown), or -1. */
	static int lastFlags;
	/**
	 * These are set by note() during a shot and only ever OR'd in, so one sighting of a box stays
	 * true until strike() clears them for the next shot.
	 */
	static boolean sawBox4, sawFrameBox, sawMatchBox;

	/**
	 * The MIDlet boots once for the whole class, so every test starts on whatever page the
	 * previous test left.
	 */
	@BeforeClass
	public static void boot() throws Exception
	{
		Phone.boot();
		Phone.go(11, Phone.FIRE, 4);
		Phone.go(4, Phone.FIRE, 3);
		Phone.go(3, '5', 0);
	}


	/** Main menu -> quick match -> rules -> players -> faces -> VS -> the table, then the lag given to player 0. */
	static void startMatch(int rules, int players) throws Exception
	{
		// An earlier test may have stopped on the table, so the match is quit back to the main
		// menu first.
		if(Phone.page() != 0)
			quitToMenu();
		Phone.go(0, Phone.FIRE, 12);
		// This table is indexed by the rule constant, so its order must follow NINE, US, UK.
		Phone.choose(12, new int[] { 39, 37, 38 }[rules], 7);   // the entries of 9-ball, US and UK 8-ball
		Phone.choose(7, 45 + players, -2);                       // 46 one player, 47 two
		Phone.go(40, Phone.FIRE, -2);
		if(players == 2) {
			// the second player's face: the next one, not the first player's
			Phone.ready(41);
			Phone.press(Phone.RIGHT);
			Phone.go(41, Phone.FIRE, 13);
		}
		Phone.go(13, Phone.FIRE, -2);
		// These checks confirm the menus chose the intended rules and opponent (0 for a human
		// second player, 1 for the CPU) before the lag is touched.
		assertEquals(rules, LayoutEngine.getMode(-1));
		assertEquals(players == 2 ? 0 : 1, LayoutEngine.getPlayerInputMode(1));
		Phone.waitFor("the lag", new Phone.Condition() { public boolean holds() {
			return ActionQueue.getCurrent() != null && ActionQueue.getLagSetup() != null && GameScreen.state == 1 && Phone.page() == -1; } });
		// The lag is settled here instead of played: player 0 always breaks, which every test's
		// turn assertions rely on.
		ActionQueue.setBreakingPlayer(0);
		GameHud.resetPanel();
		// Aiming is only awaited once the lag setup has gone.
		Phone.waitFor("the frame", new Phone.Condition() { public boolean holds() { return ActionQueue.getLagSetup() == null; } });
		waitForAim(0);
	}

	static boolean boxOpen(int variant)
	{
		// Variant -1 matches any open box.
		return find(RootScene.cueView, variant) != null;
	}

	static SceneNode find(SceneNode n, int variant)
	{
		// This walks siblings and, depth first, their children. The first node of kind 6 with a
		// positive weight counts as an open box.
		for(; n != null; n = n.nextSibling) {
			if(n.kind == 6 && n.weight > 0 && (variant == -1 || n.variant == variant))
				return n;
			SceneNode f = find(n.firstChild, variant);
			if(f != null)
				return f;
		}
		return null;
	}

	/** Lets the game run (closing its messages) until `player`, a human, is to aim or place the cue ball. */
	static void waitForAim(final int player) throws Exception
	{
		Phone.waitFor("player " + player + " to aim", new Phone.Condition() { public boolean holds() throws Exception {
			// Any open box except variant 33 is closed with select. The check is repeated after
			// the pause so select is not sent to whatever follows a box that closed by itself.
			if(boxOpen(-1) && !boxOpen(33)) {
				note();
				Thread.sleep(300);
				if(boxOpen(-1) && !boxOpen(33))
					Phone.press(Phone.FIRE);
			}
			// State 1 is aiming and state 6 is ball in hand. Input mode 0 limits this to the
			// human's turn, so CPU visits run through.
			return (GameScreen.state == 1 || GameScreen.state == 6) && !boxOpen(-1) && Phone.page() == -1
				&& LayoutEngine.getActivePlayer() == player && LayoutEngine.getInputMode() == 0;
		} });
	}

	static void note()
	{
		// Flags are captured only while box 4 is up, the shot's result message. Every foul
		// asserted in these tests showed it.
		if(boxOpen(4) && ActionQueue.getShotEvent() != null)
			lastFlags = ActionQueue.getShotEvent().flags;
		sawBox4 |= boxOpen(4);
		sawFrameBox |= boxOpen(8);
		sawMatchBox |= boxOpen(9);
	}

	/** Puts the listed balls {number, x, y} on the table and every other ball off it, as the program keeps them. */
	static void setTable(int[][] spec)
	{
		// Every active ball is sent off: it is lifted to z 5000 and given all three bits of 14,
		// which is what onTable tests. Its motion and both kinds of spin are stopped.
		for(int i = 0; i < LayoutEngine.activeCount; i++) {
			Ball b = GameScreen.balls[i];
			b.pos.z = 5000;
			b.flags |= 14;
			b.setVelocityXY(0, 0);
			b.setSpin(0, 0);
			b.setSpin(0);
		}
		for(int i = 0; i < spec.length; i++) {
			Ball b = GameScreen.balls[spec[i][0]];
			// Listed balls get all their flags cleared and z -1000, which puts them back in play.
			b.flags = 0;
			b.setPosition(spec[i][1], spec[i][2], -1000);
		}
		GameScreen.syncSimBalls();
		// In 9-ball the ball on depends on which balls are up. After the table changes it is
		// assigned again: with only the 9 left, the phase becomes 1 << 9.
		if(LayoutEngine.getMode(-1) == NINE)
			GameScreen.assignTarget(0);
	}

	/**
	 * On the human's aiming turn: places the cue ball if in hand, sets the table, turns the cue at ball `at` with
	 * power `power`, strikes with select and skips the roll; returns when the rules have run (a message, the next
	 * aiming turn, the menu).
	 */
	static void strike(final int[][] table, final int at, final int power) throws Exception
	{
		// Both are reset per shot, so asserts after strike() see only this shot's messages.
		lastFlags = -1;
		sawBox4 = sawFrameBox = sawMatchBox = false;
		Phone.waitFor("the shot", new Phone.Condition() { boolean struck; public boolean holds() throws Exception {
			if(boxOpen(-1)) {
				Phone.press(Phone.FIRE);
			} else if(GameScreen.state == 6) {
				// With the ball in hand the table is set and select places the cue ball. The table
				// is set again when aiming, so where placement left the cue ball does not matter.
				setTable(table);
				Phone.press(Phone.FIRE);
			} else if(GameScreen.state == 1 && GameHud.panel.isActive()) {
				setTable(table);
				Ball cue = GameScreen.balls[0], ball = GameScreen.balls[at];
				// The cue ball as target has no direction, so a fixed angle is used. The
				// cue-ball-alone foul relies on it reaching the pocket.
				BilliardsScreen.setCueAngle(at == 0 ? 1024 : MathUtil.angle(ball.pos.x - cue.pos.x, ball.pos.y - cue.pos.y));
				// The shot's power is given through GameScreen.timeLimit before select strikes.
				GameScreen.timeLimit = power;
				Phone.press(Phone.FIRE);
				struck = true;
			}
			// The struck flag keeps this from ending before the shot is taken, while the state may
			// still be neither 1 nor 6.
			return struck && GameScreen.state != 1 && GameScreen.state != 6;
		} });
		Phone.waitFor("the rules", new Phone.Condition() { boolean skipped; public boolean holds() throws Exception {
			// The roll (state 5, shot phase 3) is skipped with the right soft key, once per shot.
			if(GameScreen.state == 5 && GameScreen.shotPhase == 3 && !skipped) {
				skipped = true;
				Phone.press(Phone.SOFT_RIGHT);
			}
			// note() runs before and after the pause, so a result box's flags are read before
			// select closes it.
			note();
			if(boxOpen(-1) && !boxOpen(33)) {
				Thread.sleep(300);
				note();
				if(boxOpen(-1) && !boxOpen(33))
					Phone.press(Phone.FIRE);
			}
			// This ends on the main menu (0), on page 26, 27 or 58, or at the next aiming or
			// in-hand turn with no box up.
			return Phone.page() == 0 || Phone.page() == 26 || Phone.page() == 27 || Phone.page() == 58
				|| (GameScreen.state == 1 || GameScreen.state == 6) && !boxOpen(-1) && Phone.page() == -1;
		} });
	}

	static boolean onTable(int ball)
	{
		// A ball is off the table only with all three bits of 14 set.
		return (GameScreen.balls[ball].flags & 14) != 14;
	}

	/** Pause menu (left soft key), its last entry "quit to menu", confirmed with the right soft key. */
	static void quitToMenu() throws Exception
	{
		Phone.waitFor("the table", new Phone.Condition() { public boolean holds() { return Phone.page() == -1 && !boxOpen(-1); } });
		Phone.go(-1, Phone.SOFT_LEFT, 14);
		Phone.choose(14, 60, -2);
		Phone.answer(21, Phone.SOFT_RIGHT);
		Phone.waitForPage(0);
	}

	/** 9-ball against the CPU: pot the 1 on the break, then the 9; the frame (best of one) and the match are won. */
	@Test
	public void nineBallFrameAgainstTheCpu() throws Exception
	{
		startMatch(NINE, 1);
		assertTrue(ActionQueue.isBreakShot());
		// the 1 straight into the right middle pocket, the 9 elsewhere
		strike(new int[][] { { 0, -4000, 0 }, { 1, 8000, 0 }, { 9, -6000, 15000 } }, 1, 700);
		assertFalse(onTable(1));
		assertEquals("a legal pot keeps the table", 0, LayoutEngine.getActivePlayer());
		// The low 16 phase bits mark the balls on; 1 << 9 = 512 means only the 9.
		assertEquals(1 << 9, LayoutEngine.getPhase() & 0xffff);
		strike(new int[][] { { 0, -4000, 0 }, { 9, 8000, 0 } }, 9, 700);
		assertTrue(sawMatchBox);
		assertEquals(0, ActionQueue.getMatchWinner());
		Phone.waitForPage(0);
	}

	/**
	 * US 8-ball between two players: the table stays open after the break, the first legal pot gives its group,
	 * a miss passes the turn with the other group, and the 8 potted early loses the frame.
	 */
	@Test
	public void usEightBallFrameBetweenTwoPlayers() throws Exception
	{
		startMatch(US, 2);
		strike(new int[][] { { 0, -4000, 0 }, { 1, 8000, 0 }, { 2, -6000, 15000 }, { 8, 0, 15000 }, { 10, 6000, 15000 } }, 1, 700);
		assertEquals(0, LayoutEngine.getActivePlayer());
		assertTrue("open table after the break " + Integer.toHexString(LayoutEngine.getPhase()) + onTable(1), LayoutEngine.isGroupOpen(-1));
		strike(new int[][] { { 0, -4000, 0 }, { 10, 8000, 0 }, { 2, -6000, 15000 }, { 8, 0, 15000 } }, 10, 700);
		assertEquals(0, LayoutEngine.getActivePlayer());
		assertTrue("stripes " + Integer.toHexString(LayoutEngine.getPhase()) + " " + onTable(10) + onTable(2) + onTable(8) + " " + Integer.toHexString(lastFlags) + sawBox4, LayoutEngine.isGroupTwo(-1));
		assertEquals("no stripe left: on the 8", 1 << 8, LayoutEngine.getPhase() & 0xffff);
		// a soft hit of the 8 into the right cushion, away from the pockets: no pot, the turn passes
		int w = BilliardsScreen.tableDimensions[0];
		// The cue ball and the 8 are 3000 apart, and the 8 sits 1500 from the right end of the
		// table, at soft power 500.
		strike(new int[][] { { 0, w - 4500, 8000 }, { 8, w - 1500, 8000 }, { 2, -6000, 15000 } }, 8, 500);
		assertEquals(1, LayoutEngine.getActivePlayer());
		assertEquals("the other player has no ball in hand", 2, GameScreen.menuType);
		assertTrue("solids for player 1", LayoutEngine.isGroupOne(-1));
		// 0xfe = 254 sets bits 1 to 7: the solids are now on for player 1.
		assertEquals(0xfe, LayoutEngine.getPhase() & 0xffff);
		// player 1 pots the 8 while the 2 is still up: player 0 wins
		strike(new int[][] { { 0, -4000, 0 }, { 8, 8000, 0 }, { 2, -6000, 15000 } }, 8, 700);
		assertTrue(sawBox4);
		assertTrue(sawMatchBox);
		assertEquals(0, ActionQueue.getMatchWinner());
		Phone.waitForPage(0);
	}

	/** UK 8-ball against the CPU: pot a yellow, which gives the yellows, then the black: the frame is won. */
	@Test
	public void ukEightBallFrameAgainstTheCpu() throws Exception
	{
		startMatch(UK, 1);
		strike(new int[][] { { 0, -4000, 0 }, { 1, 8000, 0 }, { 2, -6000, 15000 }, { 8, 0, 15000 }, { 9, 6000, 15000 } }, 1, 700);
		strike(new int[][] { { 0, -4000, 0 }, { 9, 8000, 0 }, { 2, -6000, 15000 }, { 8, 0, 15000 } }, 9, 700);
		assertTrue(LayoutEngine.isGroupTwo(-1));
		strike(new int[][] { { 0, -4000, 0 }, { 8, 8000, 0 }, { 2, -6000, 15000 } }, 8, 700);
		// Box 4 came with each foul asserted in these tests. A legal black must not show it.
		assertFalse(sawBox4);
		assertTrue(sawMatchBox);
		assertEquals(0, ActionQueue.getMatchWinner());
		Phone.waitForPage(0);
	}

	/**
	 * 9-ball fouls between two players, each with its reason and ball in hand for the other player anywhere, moved
	 * by the keys and placed only where it touches no ball; then the pause menu's quit.
	 */
	@Test
	public void nineBallFoulsGiveBallInHand() throws Exception
	{
		startMatch(NINE, 2);
		// break: the 1 potted, the 2 and 3 stay
		strike(new int[][] { { 0, -4000, 0 }, { 1, 8000, 0 }, { 2, -6000, 15000 }, { 3, 6000, 15000 } }, 1, 700);
		// wrong ball first: the 3 before the 2
		strike(new int[][] { { 0, -4000, 0 }, { 3, 4000, 0 }, { 2, -6000, 15000 } }, 3, 500);
		assertTrue(sawBox4);
		// 0x8000 is set on these fouls. 0x4000 is the no-rail reason, set after the soft touch
		// further on.
		assertTrue((lastFlags & 0x8000) != 0);
		assertEquals("the foul's reason is the wrong ball, not the rail", 0, lastFlags & 0x4000);
		assertEquals(1, LayoutEngine.getActivePlayer());
		assertEquals("ball in hand anywhere", 1, GameScreen.menuType);
		assertEquals(6, GameScreen.state);
		// in hand: the keys move the cue ball; on top of a ball it cannot be placed
		int x = GameScreen.balls[0].pos.x;
		Phone.press(Phone.LEFT);
		assertTrue(GameScreen.balls[0].pos.x != x);
		assertTrue(GameScreen.ballInHandShown);
		// The cue ball is put 500 from the 2, overlapping it, so the next key move leaves it
		// unplaceable and select keeps state 6.
		GameScreen.balls[0].setPosition(GameScreen.balls[2].pos.x + 500, GameScreen.balls[2].pos.y, -1000);
		Phone.press(Phone.LEFT);
		assertFalse(GameScreen.ballInHandShown);
		Phone.press(Phone.FIRE);
		assertEquals(6, GameScreen.state);
		// no rail after the contact: the 2 touched softly
		strike(new int[][] { { 0, -4000, 0 }, { 2, -1900, 0 }, { 3, 6000, 15000 } }, 2, 40);
		assertTrue(sawBox4);
		assertTrue((lastFlags & 0x4000) != 0);
		assertEquals(0, LayoutEngine.getActivePlayer());
		// the cue ball alone into the right middle pocket: back on the table, ball in hand for the other player
		strike(new int[][] { { 0, 8000, 0 }, { 2, -6000, 15000 }, { 3, 6000, 15000 } }, 0, 700);
		assertTrue(sawBox4);
		// 0x20000 is set when the cue ball alone is potted.
		assertTrue((lastFlags & 0x20000) != 0);
		assertEquals(1, LayoutEngine.getActivePlayer());
		assertTrue(onTable(0));
		quitToMenu();
	}
}
