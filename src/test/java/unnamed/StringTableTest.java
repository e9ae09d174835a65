package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixtatec.wcp2010.WCP2010;

import org.junit.Test;

/** Issue 8: the string tables as BitmapFont's own loader reads them at boot, English first, then French as the language page loads it. */
public class StringTableTest
{
	static final int COUNT = 310;

	/** Every id has a string, and every character of it is in the font (a missing glyph makes measureWidth fail). */
	static void assertWholeTableInTheFont()
	{
		for(int id = 0; id < COUNT; id++)
		{
			char[] text = BitmapFont.getStringChars(id);
			assertNotNull("string " + id, text);
			BitmapFont.measureWidth(text);
		}
	}

	@Test
	public void bothLanguagesLoadThroughTheGamesLoader() throws Exception
	{
		Phone.boot();
		Phone.waitForPage(11);
		assertTrue(BitmapFont.isLoaded());
		assertEquals(0, WCP2010.defaultLanguage);
		assertWholeTableInTheFont();
		assertEquals("Exit", BitmapFont.getString(14));
		assertEquals("Press select or 5", BitmapFont.getString(104));
		assertEquals("Quick match", BitmapFont.getString(125));
		assertEquals("Français", BitmapFont.getString(284));
		assertEquals("Sound: On", new String(BitmapFont.formatString(17, new int[] { 15 })));
		assertEquals("Score: 42", new String(BitmapFont.formatString(26, new int[] { 42 })));

		// the language page: Français, select -> the strings are read again in French
		Phone.ready(11);
		Phone.press(Phone.DOWN);
		Phone.go(11, Phone.FIRE, -2);
		Phone.waitFor("the French table", new Phone.Condition() { public boolean holds() { return BitmapFont.isLoaded() && "Quitter".equals(BitmapFont.getString(14)); } });
		assertEquals(1, WCP2010.defaultLanguage);
		assertWholeTableInTheFont();
		assertEquals("Appuyez sur Choisir ou 5", BitmapFont.getString(104));
		assertEquals("Partie rapide", BitmapFont.getString(125));
		assertEquals("Activer le son\u00a0?", BitmapFont.getString(105));
		assertEquals("Son\u00a0: Oui", new String(BitmapFont.formatString(17, new int[] { 15 })));
		assertEquals("Score\u00a0: 42", new String(BitmapFont.formatString(26, new int[] { 42 })));
	}
}
