package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game screen in the headless MIDlet: aiming, power and the shot by the keys, then the rules and the CPU's turn. */
public class GameScreenTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		// Shares QuickMatchTest's booted MIDlet, so the two classes run in the same JVM state.
		QuickMatchTest.boot();
	}

	@Test
	public void keysAimPowerAndStrikeThenTheCpuShoots() throws Exception
	{
		QuickMatchTest.startMatch(QuickMatchTest.NINE, 1);
		// the break: the cue ball in hand behind the line, placed with select
		assertEquals(6, GameScreen.state);
		// Both balls lie on x = 0, so aiming along y (angle 0) points straight at the 1.
		QuickMatchTest.setTable(new int[][] { { 0, 0, -13000 }, { 1, 0, 0 } });
		Phone.waitFor("aiming", new Phone.Condition() { public boolean holds() throws Exception {
			if(GameScreen.state == 6 || QuickMatchTest.boxOpen(-1))
				Phone.press(Phone.FIRE);
			return GameScreen.state == 1 && !QuickMatchTest.boxOpen(-1) && GameHud.panel.isActive();
		} });
		assertEquals("aimed at the 1", 0, BilliardsScreen.cueAngle);

		// RIGHT turns the cue to negative angles and LEFT back up.
		Phone.press(Phone.RIGHT);
		int right = BilliardsScreen.cueAngle;
		assertTrue(right < 0);
		Phone.press(Phone.LEFT);
		assertTrue(BilliardsScreen.cueAngle > right);
		// '0' re-aims at the lowest ball. Here that is angle 0 again, because the 1 lies straight
		// ahead.
		Phone.press('0');
		assertEquals("0 aims at the lowest ball again", 0, BilliardsScreen.cueAngle);

		int power = GameScreen.timeLimit;
		// UP raises the power, kept in GameScreen.timeLimit.
		Phone.press(Phone.UP);
		assertTrue(GameScreen.timeLimit > power);

		Phone.press(Phone.FIRE);
		// States 4 and 5 are taken as the shot in motion.
		Phone.waitFor("the shot", new Phone.Condition() { public boolean holds() { return GameScreen.state == 4 || GameScreen.state == 5; } });

		// the balls stop, the rules run: no ball potted on the break, so the CPU has the table
		Phone.waitFor("the CPU's turn", new Phone.Condition() { public boolean holds() throws Exception {
			// Every open box is closed except box 33, which the wait leaves open.
			if(QuickMatchTest.boxOpen(-1) && !QuickMatchTest.boxOpen(33))
				Phone.press(Phone.FIRE);
			return LayoutEngine.getActivePlayer() == 1 && GameScreen.state == 1;
		} });
		assertEquals(1, LayoutEngine.getInputMode());
		// The 1 must have moved off y = 0 and stayed up, so the break touched it without potting
		// it.
		assertTrue("the 1 was hit and stayed up", QuickMatchTest.onTable(1) && GameScreen.balls[1].pos.y != 0);
		Phone.waitFor("the CPU's shot", new Phone.Condition() { public boolean holds() { return GameScreen.state == 4 || GameScreen.state == 5; } });
	}

	/** Issue 18: the HUD score rolls to the player's total and stays; the ball tray follows the group of the player to shoot. */
	@Test
	public void hudScoreAndGroupTrayFollowThePlay() throws Exception
	{
		QuickMatchTest.startMatch(QuickMatchTest.US, 2);
		QuickMatchTest.strike(new int[][] { { 0, -4000, 0 }, { 1, 8000, 0 }, { 2, -6000, 15000 }, { 8, 0, 15000 }, { 10, 6000, 15000 } }, 1, 700);
		DigitCounter score = (DigitCounter) GameScreen.menu.findNodeById(11, 14).findNodeById(12, -1);
		int total = LayoutEngine.getPlayer(0).total;
		assertTrue(total > 0);
		// The counter gets a second to roll up to the total, then 1.5 s more to show it neither
		// passes it nor drops back.
		Thread.sleep(1000);
		assertEquals("the score shown within a second", total, CareerTest.field(score, DigitCounter.class, "value"));
		Thread.sleep(1500);
		assertEquals("and it does not count down", total, CareerTest.field(score, DigitCounter.class, "value"));

		// player 0 takes the stripes, then misses: player 1 shoots at the solids, and the tray shows them
		QuickMatchTest.strike(new int[][] { { 0, -4000, 0 }, { 10, 8000, 0 }, { 2, -6000, 15000 }, { 8, 0, 15000 }, { 11, 6000, 15000 } }, 10, 700);
		// The tray's group is read from PowerGauge.selectedLevel. Once player 0 has the stripes,
		// it holds a group-two ball.
		assertTrue(LayoutEngine.isGroupTwo((Integer) CareerTest.field(null, PowerGauge.class, "selectedLevel")));
		int w = BilliardsScreen.tableDimensions[0];
		// Both balls sit near the right cushion at one height. The shot is set up so nothing drops
		// and the turn passes.
		QuickMatchTest.strike(new int[][] { { 0, w - 4500, 8000 }, { 11, w - 1500, 8000 }, { 2, -6000, 15000 } }, 11, 500);
		assertEquals(1, LayoutEngine.getActivePlayer());
		assertTrue(LayoutEngine.isGroupOne(-1));
		// The tray follows the turn a little later, so it is polled rather than asserted at once.
		Phone.waitFor("the solids in the tray", new Phone.Condition() { public boolean holds() throws Exception {
			return LayoutEngine.isGroupOne((Integer) CareerTest.field(null, PowerGauge.class, "selectedLevel")); } });
	}
}
