package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game screen in the headless MIDlet: aiming, power and the shot by the keys, then the rules and the CPU's turn. */
public class GameScreenTest
{
	@Test
	public void keysAimPowerAndStrikeThenTheCpuShoots() throws Exception
	{
		QuickMatchTest.boot();
		QuickMatchTest.startMatch(QuickMatchTest.NINE, 1);
		// the break: the cue ball in hand behind the line, placed with select
		assertEquals(6, GameScreen.state);
		QuickMatchTest.setTable(new int[][] { { 0, 0, -13000 }, { 1, 0, 0 } });
		Phone.waitFor("aiming", new Phone.Condition() { public boolean holds() throws Exception {
			if(GameScreen.state == 6 || QuickMatchTest.boxOpen(-1))
				Phone.press(Phone.FIRE);
			return GameScreen.state == 1 && !QuickMatchTest.boxOpen(-1) && GameScreen3.panel.isActive();
		} });
		assertEquals("aimed at the 1", 0, BilliardsScreen.cueAngle);

		Phone.press(Phone.RIGHT);
		int right = BilliardsScreen.cueAngle;
		assertTrue(right < 0);
		Phone.press(Phone.LEFT);
		assertTrue(BilliardsScreen.cueAngle > right);
		Phone.press('0');
		assertEquals("0 aims at the lowest ball again", 0, BilliardsScreen.cueAngle);

		int power = GameScreen.timeLimit;
		Phone.press(Phone.UP);
		assertTrue(GameScreen.timeLimit > power);

		Phone.press(Phone.FIRE);
		Phone.waitFor("the shot", new Phone.Condition() { public boolean holds() { return GameScreen.state == 4 || GameScreen.state == 5; } });

		// the balls stop, the rules run: no ball potted on the break, so the CPU has the table
		Phone.waitFor("the CPU's turn", new Phone.Condition() { public boolean holds() throws Exception {
			if(QuickMatchTest.boxOpen(-1) && !QuickMatchTest.boxOpen(33))
				Phone.press(Phone.FIRE);
			return LayoutEngine.getActivePlayer() == 1 && GameScreen.state == 1;
		} });
		assertEquals(1, LayoutEngine.getInputMode());
		assertTrue("the 1 was hit and stayed up", QuickMatchTest.onTable(1) && GameScreen.balls[1].pos.y != 0);
		Phone.waitFor("the CPU's shot", new Phone.Condition() { public boolean holds() { return GameScreen.state == 4 || GameScreen.state == 5; } });
	}
}
