package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 6: the scene framework as the MIDlet runs it, keys given to MainCanvas.keyPressed/keyReleased (the methods run in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest
{
	static ListMenu mainMenu()
	{
		// This is the list with id 2 on page 0, the main menu.
		return (ListMenu) MainCanvas.gameField.findNodeById(2, 0);
	}

	@Test
	public void a_keysReachTheFocusedMenuAndMoveItsSelection() throws Exception
	{
		// The methods run in name order and share the MIDlet, so each starts where the previous
		// one left off.
		StartTest.toMainMenu();
		ListMenu menu = mainMenu();
		assertEquals(0, menu.selected);
		Phone.press(Phone.DOWN);
		assertEquals(1, menu.selected);
		// keypad 8 and 2 are arrows on a list (typeFlags 0x20000000 in computeHit's remap)
		Phone.press('8');
		assertEquals(2, menu.selected);
		// Keypad 2 then UP takes the selection from 2 back to 0.
		Phone.press('2');
		Phone.press(Phone.UP);
		assertEquals(0, menu.selected);
		// the main menu wraps
		Phone.press(Phone.UP);
		// The main menu has seven entries, 0 to 6. The last has variant 8.
		assertEquals(6, menu.selected);
		assertEquals(8, menu.getSelected().variant);
		Phone.press(Phone.DOWN);
		assertEquals(0, menu.selected);
		assertEquals(0, Phone.page());
	}

	@Test
	public void b_openingAndBackingOutRestoresThePageBelow() throws Exception
	{
		// Help (last entry) -> Rules -> back -> back
		Phone.move(0, Phone.UP, 8);
		Phone.go(0, Phone.FIRE, 15);
		Phone.choose(15, 19, 17);
		Phone.go(17, Phone.SOFT_LEFT, 15);
		Phone.ready(15);
		// The list on page 15 must take focus back after returning from Rules.
		assertTrue(MainCanvas.gameField.findNodeById(5, 15).findNodeById(2, 5).isActive());
		Phone.go(15, Phone.SOFT_LEFT, 0);
		Phone.ready(0);
		assertTrue(mainMenu().isActive());
		// the menu takes keys again
		int before = mainMenu().selected;
		Phone.press(Phone.DOWN);
		// The selection wraps at 7 entries, as shown in the first method.
		assertEquals((before + 1) % 7, mainMenu().selected);
	}

	@Test
	public void c_softKeyLabelsFollowTheShownPage() throws Exception
	{
		// main menu: left "Exit" (text icon 5), right select (3)
		assertEquals(5, RootScene.getState());
		assertEquals(3, RootScene.getTopBarPos());
		StartTest.openQuitDialog();
		// The quit dialog shows soft key state 1, and its left answer returns to the main menu.
		assertEquals(1, RootScene.getState());
		Phone.answer(20, Phone.SOFT_LEFT);
		Phone.ready(0);
		assertEquals(5, RootScene.getState());
		// Options: left back (4)
		Phone.choose(0, 5, 10);
		Phone.ready(10);
		assertEquals(4, RootScene.getState());
		assertEquals(3, RootScene.getTopBarPos());
		Phone.go(10, Phone.SOFT_LEFT, 0);
		Phone.ready(0);
		assertEquals(5, RootScene.getState());
	}

	static String text(SceneNode textInput) throws Exception
	{
		char[] text = (char[]) CareerTest.field(textInput, TextInput.class, "text");
		return text == null ? null : new String(text);
	}

	@Test
	public void d_panelsShowTheNamesAndLevelScoresTheyBuild() throws Exception
	{
		int[] scores = (int[]) CareerTest.field(null, ScoreTable.class, "levelScores");
		// levelScores is a shared static that other tests read, so it is zeroed again even when an
		// assert fails.
		try {
			// the score summary box lists each level scored
			scores[3] = 1200;
			ActionPanel box = ActionPanel.create(16, 120, 150, 240, 320, 240, 280, null, null);
			String summary = text((SceneNode) CareerTest.field(box, ActionPanel.class, "textArea"));
			assertTrue(summary, summary != null && summary.indexOf("1200 points") != -1);
			// the high score panel takes a row for each of the 17 level scores
			for(int i = 0; i <= 16; i++)
				scores[i] = 100 + i;
			DetailPanel high = new DetailPanel(13, 120, 150, 240, 0, 3, true, true);
			high.ensureBuilt();
			assertTrue(high.isReady());
			assertTrue(high.height > 0);
		} finally {
			for(int i = 0; i <= 16; i++)
				scores[i] = 0;
		}
		// the character page labels the first character with both parts of the name
		DetailPanel characters = new DetailPanel(9, 120, 150, 240, 280, 3, false, false);
		characters.ensureBuilt();
		assertEquals(new String(PlayerState.describeAlt(0)) + " " + new String(PlayerState.describe(0)), text(characters.findNodeById(7, 2)));
	}

	@Test
	public void e_textEntryDeletesThePendingLetter() throws Exception
	{
		// keypad 2 then 3 (pending), delete, 3 again: a new D after the A
		TextInput entry = new TextInput(0, 2, 120, 0, 200, 20, 17, true, false);
		// Mode 2 is the one in which keypad 2 and 3 give A and D.
		entry.setMode(2);
		entry.hitTest(2, 0, false);
		entry.hitTest(3, 0, false);
		entry.hitTest(13, 0, false);
		assertEquals("A", text(entry));
		entry.hitTest(3, 0, false);
		assertEquals("AD", text(entry));
		entry.onDrag(1100);
		entry.hitTest(4, 0, false);
		assertEquals("ADG", text(entry));
	}
}
