package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Challenges, their top fives and the stored best shots, on the headless MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest {

	/** On the challenges (page 29), once they take keys, presses a key that keeps them shown. */
	private static void key(int keyCode) throws Exception {
		// Keys are sent only after the challenges page takes input.
		Phone.ready(29);
		Phone.press(keyCode);
	}

	/** A bank shot potting one ball, as ActionQueue.drain hands its two events (trick 4096|bank, pot 0x8000) to the scorer; then the shot ends. */
	private static void potBankShot() {
		Event trick = new Event(1);
		trick.flags = 4096 | 1;
		GameScreen.addScore(trick);
		Event pot = new Event(1);
		pot.flags = 0x8000;
		GameScreen.addScore(pot);
		LayoutEngine.getCurrentPlayer().setAutoFlag(true);
	}

	/** Waits for the challenge's opening: its turn has started (and reset the score), the player aims. */
	private static void opening() throws Exception {
		Phone.waitFor("the challenge's opening", new Phone.Condition() {
			public boolean holds() { return Phone.page() == -1 && GameScreen.state == 1; }
		});
	}

	/** Ends the running challenge as handleShotEnd does: 2097152 = table cleared at bronze or better, 1048576 = failed. */
	private static void endChallenge(final int how) throws Exception {
		opening();
		// These flags end the challenge the way the shot handler does.
		ActionQueue.getCurrent().addFlags(how);
		ActionQueue.getCurrent().proceed();
		Phone.waitForPage(32);
	}

	@Test
	public void a_challengeIsScoredToItsStarsAndOpensTheNext() throws Exception {
		Phone.boot();
		Phone.go(11, Phone.FIRE, 4);
		Phone.go(4, Phone.FIRE, 3);
		Phone.go(3, '5', 0);
		Phone.choose(0, 41, 42);     // Challenges: the gallery of characters
		Phone.go(42, Phone.FIRE, 29); // the 15 challenges
		for (int level = 1; level < 15; level++)
			assertEquals("challenge " + level + " locked at a first start", -2, ScoreTable.getStars(level, -1));
		key(Phone.RIGHT);            // onto challenge 2: its details build, FIRE does nothing
		key(Phone.FIRE);
		key(Phone.LEFT);

		// a failing run: a foul with nothing scored
		Phone.go(29, Phone.FIRE, -1);
		// A failed run opens nothing, so challenge 1 stays locked.
		endChallenge(1048576);
		assertEquals(-1, ScoreTable.getStars(0, -1));
		assertEquals(-2, ScoreTable.getStars(1, -1));
		Phone.go(32, Phone.FIRE, 29);

		// back on the list, play it again and pot two banks in a row: ((100 + 50) x1 + (100 + 50) x2) x longest run 2
		Phone.go(29, Phone.FIRE, -1);
		opening();
		assertEquals(2, LayoutEngine.getGameMode(-1));
		assertEquals(0, LayoutEngine.formation);
		potBankShot();
		potBankShot();
		assertEquals(900, LayoutEngine.getPlayer(0).getScore());
		endChallenge(2097152);
		assertEquals("100 is bronze, 3000 silver", 0, ScoreTable.getStars(0, -1));
		assertEquals(900, ScoreTable.getLevelBest(0));
		assertEquals("bronze opens the next challenge", -1, ScoreTable.getStars(1, -1));
		assertEquals(-2, ScoreTable.getStars(2, -1));
		// Challenge tables sit at slots[level + 1]; slots[0] holds the best shots.
		assertEquals(900, ScoreTable.slots[1].scores[0]);
	}

	@Test
	public void b_aTopFiveScoreTakesItsRankAndSurvivesAReload() throws Exception {
		Phone.boot();
		ItemRecord top = ScoreTable.slots[15];   // challenge 15's table: 250 200 150 100 50
		// 160 falls between 200 and 150, takes rank 3 and pushes 50 out.
		assertTrue(ScoreTable.submitScore(14, 160));
		assertEquals(250, top.scores[0]);
		assertEquals(200, top.scores[1]);
		assertEquals(160, top.scores[2]);
		assertEquals(150, top.scores[3]);
		assertEquals(100, top.scores[4]);
		String name = top.names[2];
		assertEquals(new String(PlayerState.describe(LayoutEngine.getCurrentPlayer().type)), name);
		assertTrue("a tie goes above the older score", ScoreTable.submitScore(14, 200));
		assertEquals(name, top.names[1]);
		assertEquals(160, top.scores[3]);
		assertEquals(150, top.scores[4]);
		// 99 is below the fifth score of 150 and is rejected.
		assertTrue(!ScoreTable.submitScore(14, 99));

		RecordStorage.save();
		// Initializing puts the default scores back, so only load can restore the submitted ones.
		ScoreTable.initialize();
		assertEquals(150, ScoreTable.slots[15].scores[2]);
		RecordStorage.load();
		assertEquals(200, ScoreTable.slots[15].scores[1]);
		assertEquals(name, ScoreTable.slots[15].names[1]);
		assertEquals(160, ScoreTable.slots[15].scores[3]);
		assertEquals(200, ScoreTable.getLevelBest(14));
	}

	@Test
	public void c_aBestShotKeepsItsRankAfterAReload() throws Exception {
		Phone.boot();
		ScoreTable.checkScore(900);           // best shot of the table: rank 1
		assertEquals(900, ScoreTable.slots[0].scores[0]);

		RecordStorage.save();
		ScoreTable.initialize();
		RecordStorage.load();
		assertEquals(900, ScoreTable.slots[0].scores[0]);
	}
}
