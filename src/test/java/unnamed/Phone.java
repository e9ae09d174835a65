package unnamed;

import com.ixtatec.wcp2010.WCP2010;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs the MIDlet headless in MicroEmulator (one per test JVM) and presses keys on its canvas. */
final class Phone
{
	/**
	 * Negative codes are the device's navigation and soft keys. Digits are sent as their char
	 * values, such as '5'.
	 */
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

	/** Starts the MIDlet once, with an empty record store held in memory, and waits for its canvas. */
	static synchronized void boot() throws Exception
	{
		// One MIDlet per JVM; later calls return at once.
		if(WCP2010.game != null)
			return;
		// The in-memory store starts empty in each JVM. With the system class loader, the tests
		// read the same static fields the MIDlet writes.
		Headless.main(new String[] { "--device", "device/device.xml", "--rms", "memory", "--appclassloader", "system",
			"--propertiesjad", "target/WCP2010.jad", "com.ixtatec.wcp2010.WCP2010" });
		waitFor("the canvas", new Condition() { public boolean holds() { return WCP2010.game != null && MainCanvas.gameField != null; } });
	}

	/**
	 * Presses one key and holds it until a whole frame has handled it (MainCanvas.updateKeys copies a key's hold count
	 * to keyHoldPrev a frame later), releases it until a frame has seen that, then lets the game run a few frames.
	 */
	static void press(int keyCode) throws Exception
	{
		// The key's bit is found as the new bit in keyMask. For example, 0b100 before and 0b10100
		// after gives key 4. A key with no bit gives 32, and the waits then pass at once.
		int held = MainCanvas.keyMask;
		WCP2010.game.keyPressed(keyCode);
		final int key = Integer.numberOfTrailingZeros(MainCanvas.keyMask & ~held);
		waitFor("key " + keyCode + " to be taken", new Condition() { public boolean holds() {
			return key > 20 || (MainCanvas.keyMask & 1 << key) == 0 || MainCanvas.keyHoldPrev[key] != 0; } });
		WCP2010.game.keyReleased(keyCode);
		waitFor("key " + keyCode + " to be released", new Condition() { public boolean holds() {
			return key > 20 || MainCanvas.keyHoldPrev[key] == 0; } });
		// Lets the game run a few frames on the key before the next step.
		Thread.sleep(300);
	}

	/** The page (kind 5 node) shown on top, or -1. */
	static int page()
	{
		SceneNode top = shown(MainCanvas.gameField, 5, -1);
		return top == null ? -1 : top.variant;
	}

	/** The dialog or message box (kind 6 node) of this variant while it is shown, or null. */
	static SceneNode dialog(int variant)
	{
		return shown(MainCanvas.gameField, 6, variant);
	}

	/** The list on the page shown, or null. */
	static ListMenu list()
	{
		SceneNode top = shown(MainCanvas.gameField, 5, -1);
		return top == null ? null : (ListMenu) shown(top.firstChild, 2, -1);
	}

	/** The first active node of this kind (and variant, unless -1) among `node`, its siblings and their trees; a page only on top (weight 1). */
	static SceneNode shown(SceneNode node, int kind, int variant)
	{
		for(; node != null; node = node.nextSibling)
		{
			// Pages count only with weight 1 (on top). Other kinds count whenever they are active.
			if(node.kind == kind && (variant == -1 || node.variant == variant) && node.isActive() && (kind != 5 || node.weight == 1))
				return node;
			SceneNode found = shown(node.firstChild, kind, variant);
			if(found != null)
				return found;
		}
		return null;
	}

	private static boolean busy(SceneNode n)
	{
		for(; n != null; n = n.nextSibling)
			if(n.isMarked() || n.isPinned() || n.isBlocked() || n.kind == 2 && (((ListMenu) n).flags & 0x700000) != 0 || busy(n.firstChild))
				return true;
		return false;
	}

	/** Whether the screen takes keys: nothing slides in or out, loads or scrolls its list, and the soft key labels are set. */
	static boolean settled()
	{
		return !SceneNode.layoutDirty && !busy(MainCanvas.gameField);
	}

	/** Waits until page `page` (-1: the table) is shown and takes keys. */
	static void ready(final int page) throws Exception
	{
		waitSteady("page " + page + " to take keys", new Condition() { public boolean holds() { return page() == page && settled(); } });
	}

	/** Waits until dialog `variant` is shown and takes keys. */
	static void waitForDialog(final int variant) throws Exception
	{
		waitSteady("dialog " + variant + " to take keys", new Condition() { public boolean holds() { return dialog(variant) != null && settled(); } });
	}

	/** On page `on`, once it takes keys, presses keyCode until another page or a new dialog shows; then waits for page `next` (unless -2). */
	static void go(final int on, int keyCode, int next) throws Exception
	{
		ready(on);
		// A dialog already up when we start does not count as a new one.
		final SceneNode shown = dialog(-1);
		Condition stays = new Condition() { public boolean holds() { return page() == on && (dialog(-1) == null || dialog(-1) == shown); } };
		// Up to 10 presses, stopping once the page changes or a new dialog shows.
		for(int i = 0; i < 10 && stays.holds(); i++)
		{
			press(keyCode);
			waitSteady("page " + on + " to take keys or go", new Condition() { public boolean holds() throws Exception {
				return !stays.holds() || settled(); } });
		}
		if(next != -2)
			waitForPage(next);
	}

	/** Once dialog `variant` takes keys, presses keyCode until it closes. */
	static void answer(final int variant, int keyCode) throws Exception
	{
		waitForDialog(variant);
		for(int i = 0; i < 10 && dialog(variant) != null; i++)
		{
			press(keyCode);
			waitSteady("dialog " + variant + " to take keys or close", new Condition() { public boolean holds() {
				return dialog(variant) == null || settled(); } });
		}
	}

	/** On page `on`, presses keyCode until the cursor of its list is on entry `variant` (a ListMenuItem id). */
	static void move(int on, int keyCode, int variant) throws Exception
	{
		// Up to 31 presses, so a list that never reaches the entry fails instead of hanging.
		for(int i = 0; i <= 30; i++)
		{
			ready(on);
			if(list().getSelected().variant == variant)
				return;
			press(keyCode);
		}
		throw new AssertionError("no entry " + variant + " on page " + on);
	}

	/** On page `on`, moves down to entry `variant`, selects it and waits for page `next` (unless -2). */
	static void choose(int on, int variant, int next) throws Exception
	{
		move(on, DOWN, variant);
		go(on, FIRE, next);
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception
	{
		// Polls every 50 ms for up to 20 s. A timeout names the page on top.
		for(long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50))
			if(condition.holds())
				return;
		throw new AssertionError("timed out waiting for " + what + " (page " + page() + ")");
	}

	/** Waits until the condition has held at three frame starts in a row (MainCanvas.updateKeys adds each frame's time to holdCounters[3]). */
	static void waitSteady(String what, final Condition condition) throws Exception
	{
		// A frame counts only when holdCounters[3] changes, and any miss starts over. Three
		// separate frames must see the condition.
		waitFor(what, new Condition() { int frames, frame = -1; public boolean holds() throws Exception {
			if(!condition.holds())
				frames = 0;
			else if(MainCanvas.holdCounters[3] != frame)
				frames++;
			frame = MainCanvas.holdCounters[3];
			return frames >= 3;
		} });
	}

	static void waitForPage(final int page) throws Exception
	{
		waitFor("page " + page, new Condition() { public boolean holds() { return page() == page; } });
	}
}
