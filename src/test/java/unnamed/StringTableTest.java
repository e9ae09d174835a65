package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixtatec.wcp2010.WCP2010;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Issue 8: the string tables as BitmapFont's own loader reads them at boot, English first, then French as the language page loads it. */
public class StringTableTest
{
	/**
	 * The ids 0 to 309 are checked, so each table needs at least this many strings.
	 */
	static final int COUNT = 310;

	/** Every id has a string, and every character of it but a line break is in the font (a missing glyph measures 0). */
	static void assertWholeTableInTheFont()
	{
		for(int id = 0; id < COUNT; id++)
		{
			char[] text = BitmapFont.getStringChars(id);
			assertNotNull("string " + id, text);
			for(int i = 0; i < text.length; i++)
				assertTrue("string " + id + " char " + (int) text[i], text[i] == '\n' || BitmapFont.charWidth(text[i]) > 0);
		}
	}

	/** A character the font lacks (a tab, a typographic apostrophe) measures 0 and is skipped in drawing. */
	@Test
	public void aCharacterOutsideTheFontTakesNoRoom() throws Exception
	{
		Phone.boot();
		// The font loads after boot, so measuring earlier would give 0 for every character.
		Phone.waitFor("the font", new Phone.Condition() { public boolean holds() { return BitmapFont.isLoaded(); } });
		char[] text = "l\u2019A\tB".toCharArray();
		assertEquals(BitmapFont.measureWidth("lAB".toCharArray()), BitmapFont.measureWidth(text));
		assertEquals(1, BitmapFont.drawText(Image.createImage(100, 20).getGraphics(), text, 40, 0, 0, 20, 0));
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
		// isLoaded is already true from the English table, so only a French string shows the
		// reload is done.
		Phone.waitFor("the French table", new Phone.Condition() { public boolean holds() { return BitmapFont.isLoaded() && "Quitter".equals(BitmapFont.getString(14)); } });
		assertEquals(1, WCP2010.defaultLanguage);
		assertWholeTableInTheFont();
		assertEquals("Appuyez sur Choisir ou 5", BitmapFont.getString(104));
		assertEquals("Partie rapide", BitmapFont.getString(125));
		// French puts a no-break space before '?' and ':', so plain spaces would fail these
		// checks.
		assertEquals("Activer le son\u00a0?", BitmapFont.getString(105));
		// The same argument, 15, gives "On" in English and "Oui" here.
		assertEquals("Son\u00a0: Oui", new String(BitmapFont.formatString(17, new int[] { 15 })));
		assertEquals("Score\u00a0: 42", new String(BitmapFont.formatString(26, new int[] { 42 })));
	}
}
