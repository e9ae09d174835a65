/*
 * Runs the MIDlet: startApp builds the MainCanvas and starts one worker thread, whose run method
 * reads application properties, picks a language and starts the game, then loops at about 20
 * frames per second. The static state field drives the loop: 2 ticks the game, 3 (set by pauseApp
 * and destroyApp) only sleeps, and 4 ends the loop. Each tick's result can stop the loop, refresh
 * the canvas or call saveGame, and when the loop ends shutdown saves records and destroys the
 * MIDlet.
 */
package com.ixtatec.wcp2010;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MainCanvas;
import unnamed.GameView;
import unnamed.Options;
import unnamed.RecordStorage;
import unnamed.SoundBank;
import unnamed.Widget;

public class WCP2010 extends MIDlet implements Runnable
{

	public static long lastTime = 0L;
	public static int frameDelta;
	public static int frameTime;
	public static int fps;
	public static int state = 2;
	public static boolean flagF = false;
	public static boolean flagG = false;
	private static boolean running = true;
	public static String appName = null;
	public static String vendor = null;
	public static String version = null;
	public static String catalogUrl = null;
	public static int loadCount = 0;
	public static boolean enabled = true;
	public static boolean idle = true;
	public static boolean multiLanguage = false;
	public static int languageIndex = -1;
	public static int defaultLanguage = -1;
	private static boolean[] languageAvailable;
	private static final String[] langCodes =
	{
		"en", "fr", "it", "de", "es"
	};

	public static final String[] langNames =
	{
		"EN", "FR", "IT", "DE", "ES"
	};

	public static MainCanvas game = null;
	public static boolean flagT = false;
	public static boolean pendingAction = false;
	private static Thread thread = null;

	public WCP2010() 
	{


	}

	public void startApp() throws MIDletStateChangeException
	{
		// Any failure while building the canvas or starting the thread is swallowed.
		try
		{
			if(game == null)
			{
				game = new MainCanvas(false, this);
				game.showOn(this);
			}
			// A later startApp, for example after a pause, reuses the existing canvas and thread
			// instead of starting a second loop.
			if(thread != null)
				return;
			thread = new Thread(this);
			thread.start();
			return;
		}
		catch(Throwable throwable)
		{
			return;
		}
	}

	/**
	 * Only when a catalog URL property was found does this ask GameView to open a platform
	 * request; idle is false during that call, and a true result stops the main loop.
	 */
	public final void saveGame()
	{
		pauseApp();
		int i = 0;
		if(catalogUrl != null)
		{
			System.gc();
			synchronized(this)
			{
				idle = false;
			}
			boolean flag;
			try
			{
				flag = GameView.openPlatformRequest(this);
			}
			catch(Throwable _ex)
			{
				synchronized(this)
				{
					idle = true;
				}
				return;
			}
			synchronized(this)
			{
				idle = true;
			}
			if(!flag)
				return;
			running = false;
		}
	}

	private final void loadLanguages()
	{
		languageAvailable = new boolean[5];
		InputStream inputstream = null;
		Object obj = null;
		String s = new String();
		try
		{
			inputstream = getClass().getResourceAsStream("/langs.utf8");
			DataInputStream datainputstream = new DataInputStream(inputstream);
			// The leading short is skipped; only the UTF string after it matters, and each
			// language code is matched anywhere in it by substring search.
			datainputstream.readShort();
			String s1 = datainputstream.readUTF();
			int i = 0;
			int j = 0;
			int k = 0;
			int l = -1;
			for(int i1 = 0; i1 < langCodes.length; i1++)
				if(s1.indexOf(langCodes[i1]) != -1)
				{
					languageAvailable[i1] = true;
					if(k == 0)
						l = i1;
					k++;
					i = i1;
				}

			// Example: a list holding "fr" and "de" gives k = 2, l = 1, i = 3; a saved
			// Options.language of 3 is kept, while -1 or an unavailable saved language falls back
			// to 1.
			if(k == 1)
			{
				j = i;
				Options.language = j;
			} else
			if(k > 1)
			{
				multiLanguage = true;
				j = 0;
				if(Options.language != -1)
				{
					if(!languageAvailable[Options.language])
						j = l;
					else
						j = Options.language;
				} else
				{
					j = l;
				}
			} else
			{
				j = 0;
			}
			languageIndex = j;
			RecordStorage.save();
			defaultLanguage = j;
		}
		catch(IOException ioexception)
		{
			// An unreadable resource falls back to language 0 and leaves multiLanguage false.
			languageIndex = 0;
			defaultLanguage = 0;
		}
		finally
		{
			try
			{
				inputstream.close();
			}
			catch(Exception _ex) { }
		}
		return;
	}

	/**
	 * Valid only after loadLanguages has created the table; i must be 0 to 4.
	 */
	public static final boolean isLanguageAvailable(int i)
	{
		return languageAvailable[i];
	}

	public static final boolean isDemoMode(MIDlet midlet)
	{
		String s;
		// Only the exact value "Y" counts; any other value or a missing property gives false.
		if((s = midlet.getAppProperty("UNITYDEMOMODE")) != null && s.equals("Y"))
			return true;

		return false;
	}

	public static void requestRefresh()
	{
		pendingAction = true;
	}

	/**
	 * Runs before loadLanguages, which consults Options.language; any failure here is swallowed.
	 */
	private final void readAppProperties()
	{
		try
		{
			appName = getAppProperty("MIDlet-Name");
			vendor = getAppProperty("MIDlet-Vendor");
			version = getAppProperty("MIDlet-Version");
			try
			{
				catalogUrl = getAppProperty("UNITYGAMECATALOGURL");
			}
			catch(NullPointerException _ex)
			{
				catalogUrl = null;
			}
			RecordStorage.load();
			running = true;
		}
		catch(Throwable _ex) { }
	}

	public final void run()
	{
		try
		{
			lastTime = System.currentTimeMillis();
			readAppProperties();
			loadLanguages();
			Widget.attach(game, this);
			running = true;
			game.initGame();
			int i = 0;
			while(running) 
			{
				long now;
				frameDelta = (int)((now = System.currentTimeMillis()) - lastTime);
				lastTime = now;
				// Minimum sleep per frame in milliseconds; state 3 raises it to 200 so a paused
				// loop polls slowly.
				int j = 10;
				switch(state)
				{
				case 2: // '\002'
					if(pendingAction)
					{
						pendingAction = false;
					}
					switch(i = game.tick(frameDelta))
					{
					default:
						break;

					case 0: // '\0'
						running = false;
						break;

					case -1: 
						saveGame();
						break;

					case 2: // '\002'
						game.refresh();
						break;
					}
					break;

				case 3: // '\003'
					j = 200;
					break;

				case 4: // '\004'
					running = false;
					break;
				}
				// Aim for 50 ms per frame, but always sleep at least j ms
				frameTime = (int)(System.currentTimeMillis() - lastTime);
				// Example: a 30 ms frame sleeps 20 ms, giving frameTime 50 and fps 20; a 45 ms
				// frame would sleep 5, so it is raised to 10, giving 55 ms and fps 18.
				if((i = 50 - frameTime) < j)
					i = j;
				if(i > 0)
					try
					{
						Thread.sleep(i);
					}
					catch(Throwable _ex) { }
				frameTime += i;
				fps = 1000 / frameTime;
				if(fps <= 0)
					fps = 1;
			}
		}
		catch(Throwable _ex) { }
		shutdown();
	}

	public void pauseApp()
	{
		state = 3;
	}

	/**
	 * The finally block runs even when cleanup throws, so notifyDestroyed is always reached.
	 */
	public void destroyApp(boolean flag)
	{
		try
		{
			running = false;
			SoundBank.stopAll();
			RecordStorage.save();
			state = 3;
			MainCanvas.disposeGame();
			game = null;
		}
		catch(Throwable _ex) { return;}
		finally
		{
			System.gc();
			notifyDestroyed();
		}
	}

	private final void shutdown()
	{
		try
		{
			RecordStorage.save();
			destroyApp(true);
		}
		catch(Throwable _ex) { }
	}
}
