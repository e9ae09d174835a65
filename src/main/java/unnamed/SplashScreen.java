/*
 * Full-screen host node that draws a background chosen by image id and stacks menu pages as
 * children. loadImage holds at most one image, dropping the previous one and running garbage
 * collection before it loads the next; ids 3, 4 and 5 paint without a file. openPage and
 * getPriorityFor add pages and use child weight as order: 1 marks the current page and higher
 * values mark queued pages. When a page closes, onChildDetached lays out the child with the
 * highest weight. The command that opened a page is kept in the static pendingCommand and passed
 * to layoutChildren when a page is shown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays game splash screens and handles page navigation.
 */
public final class SplashScreen extends SceneNode {
	
	/**
	 * Indexed by image id; loadImage reads only entries 0 to 2, because ids 3 to 5 take the branch
	 * that loads nothing.
	 */
	private static final String[] imagePaths = {"/publishsplash.png",
			"/bladelogo.png", "/splash.png", "/mnuback.png", "GAME BACKGROUND",
			"NO BACKGROUND"};
	private static int currentImageId = -1;
	private static Image splashImage = null;
	public static int margin = 0;
	public static int pendingCommand = 0;
	public SplashScreen(final int kind, final int x, final int y, final int w, final int h) {
		super(kind, 10, x, y, w, h, 0);
		typeFlags = 1611661311;
		setStateFlag(128, true);
		if (kind != 1) {
			setExtra(83886080, 750);
		} else {
			setStateFlag(1024, true);
		}
		weight = 0;
	}
	public final void loadImage(final int imageId) {
		// Nothing changes for the current id, for id 6 or -1, or for id 5 while no image is held.
		if (currentImageId == imageId
				|| imageId == 6
				|| (splashImage == null && imageId == 5)
				|| imageId == -1) {
			return;
		}
		if (imageId == 5 || imageId == 4
				|| imageId == 3) {
			// These ids drop the image and record the id without loading a file; id 4 also
			// acquires three resources.
			splashImage = null;
			SceneNode.collectGarbage();
			currentImageId = imageId;
			if (imageId == 4) {
				acquire(1073742080);
				acquire(1074003968);
				acquire(1090519040);
			}
			return;
		}
		try {
			// The old image is released before loading so only one is held at a time; a failed
			// load leaves splashImage null and currentImageId unchanged, so the same id is tried
			// again on the next call.
			splashImage = null;
			SceneNode.collectGarbage();
			splashImage = Image.createImage(imagePaths[imageId]);
			SceneNode.collectGarbage();
			currentImageId = imageId;
		} catch(final Throwable ignore) {
			return;
		}
	}
	
	/**
	 * Navigates to a new page by adding it as a child.
	 */
	public final void openPage(final int pageId, final int command, final boolean animate) {
		SceneNode node;
		// The current page is the first child with weight 1.
		for (node = firstChild; node != null && node.weight != 1; node = node.nextSibling) {}
		MenuItem item;
		if ((item = (MenuItem) findNodeById(5, pageId)) == null) {
			item = MenuItem.create(pageId, 0, 0, width, height);
		} else if (item.isActive()) {
			return;
		}
		// A page that is already queued is not queued twice.
		if (item.weight > 0) {
			return;
		}
		int maxWeight = 0;
		SceneNode last = null;
		for (SceneNode ch = firstChild; ch != null; ch = ch.nextSibling) {
			if (ch.weight > maxWeight) {
				last = ch;
				maxWeight = ch.weight;
			}
		}
		// Queued pages move one step back so the new page can take weight 2: weights 1, 2, 3
		// become 1, 3, 4.
		if (maxWeight > 1) {
			for (SceneNode ch = firstChild; ch != null; ch = ch.nextSibling) {
				if (ch.weight > 1) {
					++ch.weight;
				}
			}
		}
		item.weight = 2;
		// With no current or queued page, the new page is laid out directly; otherwise, when
		// animate is set, relayoutChildren(0x10000000) runs on the current page.
		insertChild(item, false, node == null && last == null);
		if (isActive()) {
			if (node != null && animate) {
				node.relayoutChildren(268435456);
			} else if (node == null && last == null) {
				item.layoutChildren(268435456);
			}
		} else if (isVisibleFlag()) {
			if (node == null && last == null) {
				item.setStyleFlag(256, true);
			} else {
				item.setStateFlag(512, true);
			}
		}
		pendingCommand = command;
	}
	private void openTextPage(final int book, final char[] pages, final Event mode, final int listenerArg, final int[] values) {
		final int panelWidth = width;
		// Panel height is 90% of the height left after both margins: height 320 with margin 20
		// gives 252.
		final int panelHeight = (height - margin * 2) * 90 / 100;
		final int centerY = height >> 1;
		final ActionPanel panel = ActionPanel.create(book, width >> 1,
				centerY, width, height,
				panelWidth, panelHeight, pages, values);
		final SceneNode node = panel;
		panel.setListener(mode, listenerArg);
		insertChild(node, false, true);
		// If findNextChild(6) finds a child, the panel only gets style flag 256 and is not laid
		// out.
		if (findNextChild(6) != null) {
			node.setStyleFlag(256, true);
			return;
		}
		node.layoutChildren(268435456);
	}
	public final boolean isBouncing() {
		if (variant != 1 && variant != 4) {
			return true;
		}
		return false;
	}
	public final int computeSize() {
		return 0;
	}
	public final void onExit() {}
	public final void onEnter() {}
	public final void onReset() {}
	public final void onUpdate() {
		if (weight == 1) {
			weight = 0;
		}
	}
	public final int hitTest(final int key, final int amount, final boolean repeat) {
		if (key == 13 && !repeat) {
			MainCanvas.gameField.selectItem(3, 14, true);
		}
		return 0;
	}
	public final int getPriorityFor(int flags) {
		SceneNode target;
		// Flag bits route the command: 0x10000000 or 0x20000000 passes it to the child from
		// findNextChild(-1), or to the child before that one if it has style bit 8; 0x40000000
		// opens the page in the low byte; the sign bit opens a text page for it; 0x2000000 sets
		// style 16, which onChildDetached checks.
		if ((target = findNextChild(-1)) != null && target.hasStyleBits(8)
				&& target.findPrevChild(-1) != null) {
			target = target.findPrevChild(-1);
		}
		if ((flags & 0x30000000) != 0 && target != null) {
			target.relayoutChildren(flags);
		}
		if ((flags & 0x40000000) != 0) {
			final int pageId;
			// Flags 0x40000005, for example, open page 5.
			if ((pageId = flags & 0xff) != -1) {
				openPage(pageId, flags, true);
			}
		} else {
			final int pageId;
			if ((flags & 0x80000000) != 0 && (pageId = flags & 0xff) != -1) {
				openTextPage(pageId, null, null, -1, null);
			}
		}
		if ((flags & 0x2000000) != 0) {
			setStyleFlag(16, true);
		}
		return flags;
	}
	public final boolean isReady() {
		return false;
	}
	public final void onLayout() {
		weight = 1;
		RootScene.setCommandIndex(variant);
		// Variant 1 stacks page 1 immediately; variant 2 calls GameScreen.onEnter2 unless page 24
		// is present.
		switch (variant) {
			case 1: {
				insertChild(MenuItem.create(1, 0, 0, width, height), false,
						true);
				break;
			}
			case 2: {
				if (findNodeById(5, 24) == null) {
					GameScreen.onEnter2();
				}
				break;
			}
			default: {
				break;
			}
		}
		if (findNodeById(5, -1) == null) {
			return;
		}
		// The background follows the group of the first page found.
		loadImage(MenuItem.getGroup(findNodeById(5, -1).variant));
	}
	public final void onSelected(final boolean visible) {
		switch (variant) {
			case 4: {
				setFocusLow(6);
				break;
			}
			default: {
				break;
			}
		}
		if (findActiveChild(-1) == null) {
			return;
		}
		// The active page receives the command that opened it.
		findActiveChild(-1).layoutChildren(pendingCommand);
	}
	public final void paintChildren(final Graphics g, final int x, final int y, final boolean dirty) {
		if (splashImage != null) {
			g.setColor(16777215);
			g.fillRect(0, 0, width, height);
			// An image takes precedence over every fallback and is centred on a white fill.
			g.drawImage(splashImage, offsetX
					+ (width >> 1), offsetY
					+ (height >> 1), Graphics.VCENTER
					| Graphics.HCENTER);
			return;
		}
		if (currentImageId == 5) {
			g.setColor(8421504);
			g.fillRect(0, 0, width, height);
			return;
		}
		if (currentImageId == 3) {
			// Draws 2-pixel bands that fade from (170, 58, 60) at the top toward black; halfway
			// down the colour is (85, 29, 30).
			for (int i = 0; i < height; i += 2) {
				g.setColor(170 - i * 170 / height, 58 - i * 58 / height,
						60 - i * 60 / height);
				g.fillRect(0, i, width, 2);
			}
			return;
		}
		if (currentImageId == 4
				&& MainCanvas.currentLevel == -1) {
			final int clip = getSpriteHeight(1073741832);
			// The top and bottom bands shrink as alpha rises: margin 40 with alpha 128 gives 20
			// pixels, and alpha 256 gives 0.
			final int clipSize = margin - alpha * margin / 256;
			g.setColor(0);
			g.setClip(0, 0, width, clipSize);
			for (int i = 0; i < clipSize; i += clip) {
				drawSprite(g, 1073741832, 0, i, 0);
			}
			BitmapFont.restoreClip(g);
			for (int i = height - clipSize; i < height; i += clip) {
				drawSprite(g, 1073741832, 0, i, 0);
			}
		}
	}
	public final void onDispose() {}
	public final void onDrag(final int factor) {}
	public final void onChildAdded(final SceneNode node) {}
	public final void onChildDetached(final SceneNode node) {
		// Only pages (kind 5) are handled here. The closed page's weight is zeroed, then the child
		// with the highest weight takes focus and is laid out with pendingCommand; if no child has
		// a weight left, this node itself is relaid out.
		if (node.kind == 5) {
			if (hasStyleBits(16)
					&& !hasStyleBits(8)) {
				Widget.flushFlags();
			}
			node.weight = 0;
			int maxcost = 0;
			SceneNode target = null;
			for (SceneNode ch = firstChild; ch != null; ch = ch.nextSibling) {
				if (ch.weight > maxcost) {
					maxcost = ch.weight;
					target = ch;
				}
			}
			if (target != null) {
				focusIndex = target.childIndex;
				target.layoutChildren(pendingCommand);
				return;
			}
			relayoutChildren(0);
		}
	}
	public final void paintOverlay(final Graphics g) {}
}
