package unnamed;

import com.ixtatec.wcp2010.WCP2010;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs the MIDlet headless in MicroEmulator (one per test JVM) and presses keys on its canvas. */
final class Phone
{
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

	/** Starts the MIDlet once, with an empty record store held in memory, and waits for its canvas. */
	static synchronized void boot() throws Exception
	{
		if(WCP2010.game != null)
			return;
		Headless.main(new String[] { "--device", "device/device.xml", "--rms", "memory", "--appclassloader", "system",
			"--propertiesjad", "target/WCP2010.jad", "com.ixtatec.wcp2010.WCP2010" });
		waitFor("the canvas", new Condition() { public boolean holds() { return WCP2010.game != null && GameCanvas2.gameField != null; } });
	}

	/** Presses and releases one key, then lets the game run a few frames. */
	static void press(int keyCode) throws Exception
	{
		WCP2010.game.keyPressed(keyCode);
		Thread.sleep(120);
		WCP2010.game.keyReleased(keyCode);
		Thread.sleep(300);
	}

	/** The page (kind 5 node) shown on top, or -1. */
	static int page()
	{
		SceneNode top = shown(GameCanvas2.gameField, 5);
		return top == null ? -1 : top.variant;
	}

	private static SceneNode shown(SceneNode node, int kind)
	{
		if(node == null)
			return null;
		if(node.kind == kind && node.weight == 1 && node.isActive())
			return node;
		for(SceneNode c = node.firstChild; c != null; c = c.nextSibling)
		{
			SceneNode found = shown(c, kind);
			if(found != null)
				return found;
		}
		return null;
	}

	/** Waits for page `on`, presses keyCode until another page shows; then waits for page `next` (unless -2). */
	static void go(int on, int keyCode, int next) throws Exception
	{
		waitForPage(on);
		Thread.sleep(300);
		for(int i = 0; i < 20 && page() == on; i++)
		{
			press(keyCode);
			for(int j = 0; j < 10 && page() == on; j++)
				Thread.sleep(100);
		}
		if(next != -2)
			waitForPage(next);
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception
	{
		for(long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50))
			if(condition.holds())
				return;
		throw new AssertionError("timed out waiting for " + what + " (page " + page() + ")");
	}

	static void waitForPage(final int page) throws Exception
	{
		waitFor("page " + page, new Condition() { public boolean holds() { return page() == page; } });
	}
}
