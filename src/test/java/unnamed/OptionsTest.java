/*
 * Checks the options page, the reset-data action and what RecordStorage keeps, by pressing keys in
 * one headless MIDlet shared by all three tests. The tests run in name order because each relies
 * on static state left by the one before. Test a boots the MIDlet and leaves the options page
 * (page 10) on screen. Test b starts from that page without booting. Test c calls boot, which
 * returns at once while the MIDlet is already running. After changing options, the tests call
 * RecordStorage.load so that their asserts read stored values and not only values held in memory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtatec.wcp2010.WCP2010;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 13: the options, reset data and what WCP2010.rms keeps, in one headless MIDlet driven by keys (methods run in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest
{
	/** Once page `page` takes keys, moves its list `list` onto entry `index` and selects it. */
	static void select(int page, int list, int index) throws Exception
	{
		// Presses only DOWN, and reads the list's cursor again after each press until it rests on
		// the wanted entry.
		Phone.ready(page);
		while(((ListMenu) MainCanvas.gameField.findNodeById(2, list)).selected != index)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
	}

	/** Options (page 10, list 4): entry `index` selected. */
	static void select(int index) throws Exception
	{
		select(10, 4, index);
	}

	/** The label the options list shows for entry `index`. */
	static String label(int index) throws Exception
	{
		ListMenuItem item = ((ListMenu) MainCanvas.gameField.findNodeById(2, 4)).firstItem;
		while(item.childIndex != index)
			item = (ListMenuItem) item.nextSibling;
		// When SceneTest.text gives null, the entry's view is read as a TextInput, and the first
		// row of its private lines grid is returned.
		String text = SceneTest.text(item.view);
		if(text != null)
			return text;
		Field f = TextInput.class.getDeclaredField("lines");
		f.setAccessible(true);
		return new String(((char[][]) f.get(item.view))[0]);
	}

	/** Options -> Language (page 6) -> language `lang` -> dialog 0 answered with `key`, back on page 10. */
	static void pickLanguage(int lang, int key) throws Exception
	{
		select(2);
		select(6, 9, lang);
		Phone.answer(0, key);
		// SOFT_RIGHT confirms the change. Any other key refuses it and leaves page 6 on screen, so
		// the left soft key is pressed to go back to page 10.
		if(key != Phone.SOFT_RIGHT)
			Phone.go(6, Phone.SOFT_LEFT, 10);
		// The labels are read right after this, so the test waits until the string table has
		// loaded.
		Phone.waitFor("the strings", new Phone.Condition() { public boolean holds() { return BitmapFont.isLoaded(); } });
		Phone.ready(10);
	}

	@Test
	public void a_soundAimAndLanguageTakeEffectAndAreStored() throws Exception
	{
		Phone.boot();
		StartTest.toMainMenu();
		// Entry 5 of the main menu opens the options page (page 10).
		Phone.choose(0, 5, 10);
		assertTrue(Options.soundEnabled);
		assertEquals("Sound: On", label(0));
		select(0);
		assertFalse(Options.soundEnabled);
		assertEquals("Sound: Off", label(0));
		select(1);
		assertFalse(Options.aimPreviewEnabled);
		assertEquals("Landing spot: Off", label(1));
		RecordStorage.load();
		assertFalse("sound off kept in the store", Options.soundEnabled);
		assertFalse("aim line off kept in the store", Options.aimPreviewEnabled);

		// French asked, then refused: nothing changes
		pickLanguage(1, Phone.SOFT_LEFT);
		assertEquals(0, Options.language);
		assertEquals(0, WCP2010.defaultLanguage);
		// String 14 still reads "Exit", so the refusal left the English table in place.
		assertEquals("Exit", BitmapFont.getString(14));
		// French confirmed: the French table is loaded and the options page relabelled
		pickLanguage(1, Phone.SOFT_RIGHT);
		assertEquals(1, Options.language);
		assertEquals("Quitter", BitmapFont.getString(14));
		// Sound is still off, so the French label runs from "Son" to "Non".
		assertTrue(label(0), label(0).startsWith("Son") && label(0).endsWith("Non"));
		RecordStorage.load();
		assertEquals("French kept in the store", 1, Options.language);
		// and back to English
		pickLanguage(0, Phone.SOFT_RIGHT);
		assertEquals(0, Options.language);
		assertEquals("Exit", BitmapFont.getString(14));
		assertEquals("Landing spot: Off", label(1));
	}

	@Test
	public void b_resetDataAsksFirstAndClearsProgressRecordsUnlocksAndTheSavedGame() throws Exception
	{
		// No boot here, because this test relies on test a having left page 10 shown.
		Phone.ready(10);
		Unlocks.unlockLevel(3);
		Unlocks.unlockItem(7);
		ScoreTable.submitScore(0, 900);
		Options.canContinue = true;
		Options.flags[2] = false;
		// Saved first, so that the load after the reset shows what the reset itself stored.
		RecordStorage.save();

		select(3);
		// Dialog 19 answered with the left soft key means no, and every value must stay as set.
		Phone.answer(19, Phone.SOFT_LEFT);
		assertTrue("no keeps the achievement", Unlocks.isLevelUnlocked(3));
		assertTrue(Unlocks.isItemUnlocked(7));
		assertEquals(900, ScoreTable.getLevelBest(0));
		assertTrue(Options.canContinue);

		select(3);
		Phone.answer(19, Phone.SOFT_RIGHT);
		RecordStorage.load();
		assertFalse("achievements cleared", Unlocks.isLevelUnlocked(3));
		assertFalse("unlocked players cleared", Unlocks.isItemUnlocked(7));
		assertTrue("the starting players stay", Unlocks.isItemUnlocked(5));
		assertEquals("records cleared", 0, ScoreTable.getLevelBest(0));
		// Slot 1 still holds 250 as its top score after the reset, while the best for level 0
		// reads 0.
		assertEquals(250, ScoreTable.slots[1].scores[0]);
		assertFalse("no saved game to continue", Options.canContinue);
		assertTrue("tips shown again", Options.flags[2]);
		assertTrue("aim line back to on", Options.aimPreviewEnabled);
		assertEquals("Landing spot: On", label(1));
		assertEquals("the language stays", 0, Options.language);
	}

	@Test
	public void c_theRecordStoreRestoresOptionsUnlocksAndRecords() throws Exception
	{
		Phone.boot();
		Options.soundEnabled = true;
		Options.aimPreviewEnabled = false;
		Options.flagH = true;
		Options.language = 1;
		Options.flags[11] = false;
		Options.lastCharacter = 3;
		Options.lastChallenge = 9;
		// an achievement earned in play (shown with dialog 5) and a player won in the tournament
		ActionQueue.setCurrent(ActionQueue.createBlank());
		// Playing sound 20 is expected to unlock level 20; the test later checks level 20 is
		// unlocked and level 19 is not.
		MainCanvas.gameField.playSound(20, 0);
		Unlocks.unlockItem(8);
		Unlocks.lagsWon = 4;
		ScoreTable.submitScore(14, 1234);
		Board.level = 3;
		RecordStorage.save();

		// Every value is wiped in memory, and the language is set to -1, so each later assert can
		// only pass if load restored it.
		Options.reset();
		Options.language = -1;
		Unlocks.reset();
		ScoreTable.initialize();
		RecordStorage.load();
		assertTrue(Options.soundEnabled);
		assertFalse(Options.aimPreviewEnabled);
		assertTrue(Options.flagH);
		assertEquals(1, Options.language);
		assertFalse(Options.flags[11]);
		// Flag 10 was never changed, so it must come back true.
		assertTrue(Options.flags[10]);
		assertEquals(3, Options.lastCharacter);
		assertEquals(9, Options.lastChallenge);
		assertTrue(Unlocks.isLevelUnlocked(20));
		assertFalse(Unlocks.isLevelUnlocked(19));
		assertTrue(Unlocks.isItemUnlocked(8));
		assertFalse(Unlocks.isItemUnlocked(9));
		assertEquals(4, Unlocks.lagsWon);
		assertEquals(1234, ScoreTable.getLevelBest(14));
		assertEquals(1234, ScoreTable.slots[15].scores[0]);
		assertEquals(3, Board.level);
	}
}
