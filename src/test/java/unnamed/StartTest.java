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

/** Issue 9: the start of the game, driven by key codes through GameCanvas2, in one headless MIDlet (the methods run in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
	/** Waits for the page, then presses the key until another page shows (keys are not taken while a page slides in). */
	static void leave(int page, int keyCode) throws Exception
	{
		Phone.waitForPage(page);
		for(int i = 0; i < 30 && Phone.page() == page; i++)
		{
			Phone.press(keyCode);
			for(int j = 0; j < 10 && Phone.page() == page; j++)
				Thread.sleep(50);
		}
	}

	/** First start: language page (English), sound prompt (yes), logo, title page, '5': the main menu. */
	static void toMainMenu() throws Exception
	{
		Phone.boot();
		leave(11, Phone.FIRE);
		Phone.waitForPage(4);
		Thread.sleep(600);
		Phone.press(Phone.UP);
		leave(4, Phone.FIRE);
		leave(3, '5');
		Phone.waitForPage(0);
		Thread.sleep(600);
	}

	/** The menu entries (MenuItem2 ids) of list `id`. */
	static String entries(int id)
	{
		StringBuffer ids = new StringBuffer();
		for(MenuItem2 item = ((ListMenu) GameCanvas2.gameField.findNodeById(2, id)).firstItem; item != null; item = (MenuItem2) item.nextSibling)
			ids.append(ids.length() == 0 ? "" : " ").append(item.variant);
		return ids.toString();
	}

	/** The dialog (kind 6 node) of the given variant while it is shown, or null. */
	static SceneNode dialog(int variant)
	{
		return find(GameCanvas2.gameField, variant);
	}

	private static SceneNode find(SceneNode node, int variant)
	{
		for(; node != null; node = node.nextSibling)
		{
			if(node.kind == 6 && node.variant == variant && node.isActive())
				return node;
			SceneNode found = find(node.firstChild, variant);
			if(found != null)
				return found;
		}
		return null;
	}

	/** Left soft key on the main menu (again while the page still slides in) until the quit dialog shows. */
	static void openQuitDialog() throws Exception
	{
		Phone.waitForPage(0);
		for(int i = 0; i < 10 && dialog(20) == null; i++)
		{
			Phone.press(Phone.SOFT_LEFT);
			for(int j = 0; j < 30 && dialog(20) == null; j++)
				Thread.sleep(50);
		}
		assertNotNull("the quit dialog", dialog(20));
		Thread.sleep(600);
	}

	/** The lines a TextInput shows, joined by '|'. */
	static String lines(SceneNode textInput) throws Exception
	{
		Field f = TextInput.class.getDeclaredField("lines");
		f.setAccessible(true);
		char[][] lines = (char[][]) f.get(textInput);
		StringBuffer b = new StringBuffer();
		for(int i = 0; lines != null && i < lines.length && lines[i] != null; i++)
			b.append(i == 0 ? "" : "|").append(lines[i]);
		return b.toString();
	}

	@Test
	public void a_firstStartReachesTheMainMenuByKeys() throws Exception
	{
		toMainMenu();
		assertEquals(0, WCP2010.defaultLanguage);
		assertTrue("the sound prompt's yes sets flagA", Options.flagA);
		// Quick match, Career, Challenges, Options, Achievements, Records, Help; no More games without UNITYGAMECATALOGURL
		assertEquals("1 3 41 5 36 7 8", entries(0));
		assertEquals("Exit", BitmapFont.getString(14));
		assertEquals(5, GameScreen2.getState());
		assertTrue("the table is painted under the front end", GameScreen2.cueView.isDrawable());
	}

	@Test
	public void b_quitDialogNoReturnsToTheMenu() throws Exception
	{
		openQuitDialog();
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the quit dialog to close", new Phone.Condition() { public boolean holds() { return dialog(20) == null; } });
		Phone.waitForPage(0);
		assertEquals(2, WCP2010.state);
		assertNotNull(WCP2010.game);
	}

	@Test
	public void c_aboutShowsTheJadProperties() throws Exception
	{
		for(int i = 0; i < 6; i++)
			Phone.press(Phone.DOWN);
		leave(0, Phone.FIRE);
		Phone.waitForPage(15);
		Thread.sleep(600);
		for(int i = 0; i < 5; i++)
			Phone.press(Phone.DOWN);
		leave(15, Phone.FIRE);
		Phone.waitForPage(22);
		SceneNode body = GameCanvas2.gameField.findNodeById(5, 22).firstChild;
		while(body.variant != -1)
			body = body.nextSibling;
		assertTrue(lines(body).startsWith("World Championship Pool 2010|1.0.0|Ixtatec|"));
		leave(22, Phone.SOFT_LEFT);
		leave(15, Phone.SOFT_LEFT);
		Phone.waitForPage(0);
	}

	@Test
	public void d_hideNotifyInPlayPausesAndShowNotifyGoesOn() throws Exception
	{
		// quick match: 9-ball, 1 player, the first face, the VS screen
		leave(0, Phone.FIRE);
		leave(12, Phone.FIRE);
		leave(7, Phone.FIRE);
		leave(40, Phone.FIRE);
		leave(13, Phone.FIRE);
		Phone.waitFor("the game", new Phone.Condition() { public boolean holds() { return GameScreen2.commandIndex == 0 && GameScreen2.cueView.isActive(); } });
		Thread.sleep(1000);
		WCP2010.game.hideNotify();
		assertEquals(3, WCP2010.state);
		for(int i = 0; i < 24; i++)
			assertFalse(SoundManager.isPlaying(i));
		Thread.sleep(500);
		assertEquals("the game stands while hidden", -1, Phone.page());
		WCP2010.game.showNotify();
		assertEquals(2, WCP2010.state);
		Phone.waitForPage(14);
		// back to the main menu through the pause menu's quit entry (60) and its dialog
		Thread.sleep(600);
		ListMenu pause = (ListMenu) GameCanvas2.gameField.findNodeById(2, 21);
		for(int i = 0; i < 12 && pause.getSelected().variant != 60; i++)
			Phone.press(Phone.UP);
		leave(14, Phone.FIRE);
		Phone.waitFor("the quit-to-menu dialog", new Phone.Condition() { public boolean holds() { return dialog(21) != null; } });
		Thread.sleep(600);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForPage(0);
	}

	@Test
	public void e_quitDialogYesEndsTheMidletAndSaves() throws Exception
	{
		Options.flagA = false;
		openQuitDialog();
		WCP2010.game.keyPressed(Phone.SOFT_RIGHT);
		Thread.sleep(120);
		WCP2010.game.keyReleased(Phone.SOFT_RIGHT);
		Phone.waitFor("destroyApp", new Phone.Condition() { public boolean holds() { return WCP2010.game == null; } });
		// the saved store gives back the option changed just before quitting
		Options.flagA = true;
		RecordStorage.load();
		assertFalse(Options.flagA);
	}
}
