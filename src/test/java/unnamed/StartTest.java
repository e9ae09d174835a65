package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixtatec.wcp2010.WCP2010;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 9: the start of the game, driven by key codes through MainCanvas, in one headless MIDlet (the methods run in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
	/** First start: language page (English), sound prompt (yes), logo, title page, '5': the main menu. */
	static void toMainMenu() throws Exception
	{
		// Every step waits for the page it names, so a key is never sent to a screen that has not
		// yet shown.
		Phone.boot();
		Phone.go(11, Phone.FIRE, 4);
		Phone.move(4, Phone.UP, 106);
		Phone.go(4, Phone.FIRE, 3);
		Phone.go(3, '5', 0);
		Phone.ready(0);
	}

	/** The menu entries (ListMenuItem ids) of list `id`. */
	static String entries(int id)
	{
		StringBuffer ids = new StringBuffer();
		// Each sibling is cast to ListMenuItem, so a node of any other type in the list makes this
		// throw.
		for(ListMenuItem item = ((ListMenu) MainCanvas.gameField.findNodeById(2, id)).firstItem; item != null; item = (ListMenuItem) item.nextSibling)
			ids.append(ids.length() == 0 ? "" : " ").append(item.variant);
		return ids.toString();
	}

	/** Left soft key on the main menu until the quit dialog shows; waits until it takes keys. */
	static void openQuitDialog() throws Exception
	{
		Phone.go(0, Phone.SOFT_LEFT, -2);
		assertNotNull("the quit dialog", Phone.dialog(20));
		// The dialog can exist before it takes keys; a key sent in that gap would be lost.
		Phone.waitForDialog(20);
	}

	/** The lines a TextInput shows, joined by '|'. */
	static String lines(SceneNode textInput) throws Exception
	{
		// The field is read by name through reflection, so renaming it fails here at run time, not
		// at compile time.
		Field f = TextInput.class.getDeclaredField("lines");
		f.setAccessible(true);
		char[][] lines = (char[][]) f.get(textInput);
		StringBuffer b = new StringBuffer();
		// Rows past the first null are not read, so unused trailing slots do not add separators.
		for(int i = 0; lines != null && i < lines.length && lines[i] != null; i++)
			b.append(i == 0 ? "" : "|").append(lines[i]);
		return b.toString();
	}

	/**
	 * All tests share one booted MIDlet's static state, so this one must boot it and e_ must come
	 * last, since it ends the MIDlet.
	 */
	@Test
	public void a_firstStartReachesTheMainMenuByKeys() throws Exception
	{
		toMainMenu();
		assertEquals(0, WCP2010.defaultLanguage);
		assertTrue("the sound prompt's yes sets soundEnabled", Options.soundEnabled);
		// Quick match, Career, Challenges, Options, Achievements, Records, Help; no More games without UNITYGAMECATALOGURL
		assertEquals("1 3 41 5 36 7 8", entries(0));
		assertEquals("Exit", BitmapFont.getString(14));
		assertEquals(5, RootScene.getState());
		assertTrue("the table is painted under the front end", RootScene.cueView.isDrawable());
	}

	/** Issue 27: keys sent with the codes 240, 22 and 21 are released as the others are (Phone.press waits for that); 22 and 21 are the soft keys. */
	@Test
	public void b_keyCodes240And21And22AreReleased() throws Exception
	{
		Phone.ready(0);
		Phone.press(240);
		Phone.go(0, 22, 12);
		Phone.go(12, 21, 0);
		// A mask of 0 means every key above, including the soft keys, was released.
		assertEquals(0, MainCanvas.keyMask);
	}

	/** Issue 27: an item absent from the item table (12) reaches its own case; a screen with no page takes relayout flags. */
	@Test
	public void b_lookupsWithNothingFound() throws Exception
	{
		// The expected value follows flagF, so the test holds whichever way the flag is built.
		assertEquals(!WCP2010.flagF, ListMenuItem.isEnabled(12, 0, 0));
		assertEquals(0x10000000, new SplashScreen(2, 0, 0, 240, 320).getPriorityFor(0x10000000));
	}

	@Test
	public void b_quitDialogNoReturnsToTheMenu() throws Exception
	{
		openQuitDialog();
		Phone.answer(20, Phone.SOFT_LEFT);
		Phone.waitForPage(0);
		assertEquals(2, WCP2010.state);
		assertNotNull(WCP2010.game);
	}

	@Test
	public void c_aboutShowsTheJadProperties() throws Exception
	{
		Phone.choose(0, 8, 15);     // Help
		Phone.choose(15, 24, 22);   // About
		SceneNode body = MainCanvas.gameField.findNodeById(5, 22).firstChild;
		// The text body is the child with variant -1; without one, body becomes null and this
		// throws.
		while(body.variant != -1)
			body = body.nextSibling;
		assertTrue(lines(body).startsWith("World Championship Pool 2010|1.0.0|Ixtatec|"));
		// Back to the main menu, where the next test starts.
		Phone.go(22, Phone.SOFT_LEFT, 15);
		Phone.go(15, Phone.SOFT_LEFT, 0);
	}

	@Test
	public void d_hideNotifyInPlayPausesAndShowNotifyGoesOn() throws Exception
	{
		// quick match: 9-ball, 1 player, the first face, the VS screen
		Phone.go(0, Phone.FIRE, 12);
		Phone.go(12, Phone.FIRE, 7);
		Phone.go(7, Phone.FIRE, -2);
		Phone.go(40, Phone.FIRE, -2);
		Phone.go(13, Phone.FIRE, -2);
		// hideNotify presses the pause key, taken once shown
		Phone.waitFor("the game", new Phone.Condition() { public boolean holds() { return RootScene.commandIndex == 0 && RootScene.cueView.isActive()
			&& RootScene.bottomBar.variant == 6 && Phone.settled(); } });
		WCP2010.game.hideNotify();
		assertEquals(3, WCP2010.state);
		for(int i = 0; i < 24; i++)
			assertFalse(SoundManager.isPlaying(i));
		// Gives a running game time to change page, so a page of -1 shows it really stands.
		Thread.sleep(500);
		assertEquals("the game stands while hidden", -1, Phone.page());
		WCP2010.game.showNotify();
		assertEquals(2, WCP2010.state);
		Phone.waitForPage(14);
		// back to the main menu through the pause menu's quit entry (60) and its dialog
		Phone.move(14, Phone.UP, 60);
		Phone.go(14, Phone.FIRE, -2);
		Phone.answer(21, Phone.SOFT_RIGHT);
		// The next test opens the quit dialog from the main menu.
		Phone.waitForPage(0);
	}

	@Test
	public void e_quitDialogYesEndsTheMidletAndSaves() throws Exception
	{
		// Set before quitting so the save holds false; it is set true again before loading, so
		// only the stored value can turn it false.
		Options.soundEnabled = false;
		openQuitDialog();
		// Keys go straight to the MIDlet: after the yes, the game is gone, so no page can be
		// waited for.
		WCP2010.game.keyPressed(Phone.SOFT_RIGHT);
		Thread.sleep(120);
		WCP2010.game.keyReleased(Phone.SOFT_RIGHT);
		Phone.waitFor("destroyApp", new Phone.Condition() { public boolean holds() { return WCP2010.game == null; } });
		// the saved store gives back the option changed just before quitting
		Options.soundEnabled = true;
		RecordStorage.load();
		assertFalse(Options.soundEnabled);
	}
}
