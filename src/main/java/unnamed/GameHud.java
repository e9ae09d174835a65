/*
 * Builds and coordinates the in-game overlay: two side detail panels, the aim control, a level
 * bar, a power gauge and a digit counter used as a clock. Each is held in a static field and
 * created once by layoutHud. Most static methods assume layoutHud has run and dereference those
 * fields without null checks; only resetState and clearMessages test aimControl first. A child's
 * weight records its state: 0 after relayoutChildren, 1 laid out now, and 2 waiting to be laid out
 * when this node is selected or a child detaches. Two pending flags defer gauge work to onDrag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameHud extends SceneNode {
	public static LevelBar panel = null;
	public static AimControl aimControl = null;
	private static DetailPanel leftMenu = null;
	private static DetailPanel rightMenu = null;
	private static PowerGauge progress = null;
	private static DigitCounter listBox = null;
	/**
	 * Set by refresh and consumed by onDrag, which then selects a level and lays out the gauge;
	 * onUpdate also clears it.
	 */
	private static boolean selectPending = false;
	/**
	 * Set by checkProgress when the gauge is neither active nor flagged visible; onDrag then
	 * relayouts the gauge once it is active and not animating.
	 */
	private static boolean releasePending = false;

	public static void resetState() {
		// aimControl stands in for all children because layoutHud creates them together; before
		// layoutHud runs, nothing happens.
		if (aimControl != null) {
			selectPending = releasePending = false;
			
			aimControl.weight = panel.weight = 0;
			leftMenu.weight = rightMenu.weight = progress.weight =
					panel.weight = listBox.weight = 0;
		}
	}
	public static void clearMessages() {
		if (aimControl != null) {
			aimControl.relayoutChildren(0);
			leftMenu.relayoutChildren(0);
			rightMenu.relayoutChildren(0);
			checkProgress();
			panel.relayoutChildren(0);
			listBox.relayoutChildren(0);
		}
	}
	public final void toggleOverlay() {
		// Focus moves to the aim control in both branches.
		focusIndex = aimControl.childIndex;
		
		// Without style bit 1 on the panel, the panel is cleared and the aim control is only
		// marked pending; otherwise the aim control is laid out at once.
		if (!panel.hasStyleBits(1)) {
			panel.relayoutChildren(0);
			panel.weight = 0;
			aimControl.weight = 2;
			return;
		}
		aimControl.layoutChildren(0);
		aimControl.weight = 1;
	}
	public final void showAimHint() {
		focusIndex = panel.childIndex;
		
		// While this HUD is inactive, the panel is only marked pending, and onSelected or
		// onChildDetached lays it out later.
		if (isActive()) {
			panel.layoutChildren(0);
			panel.weight = 1;
			return;
		}
		panel.weight = 2;
	}
	public static boolean isPanelShown(final int side) {
		return side != 0 ? rightMenu.isActive() : leftMenu.isActive();
	}
	public final void showPlayer(final int side) {
		if (isActive()) {
			if (side != 0) {
				rightMenu.layoutChildren(0);
				rightMenu.weight = 1;
			} else {
				leftMenu.layoutChildren(0);
				leftMenu.weight = 1;
			}
			return;
		}
		if (side != 0) {
			rightMenu.weight = 2;
		} else {
			leftMenu.weight = 2;
		}
	}
	public static void refresh() {
		// Requests a level selection in game mode 2, or when the shot is not a lag shot, is not a
		// break shot in mode 1 or 2, and mode 1 or 2 does not have the group open.
		if (!ActionQueue.isLagShot() &&
				(!ActionQueue.isBreakShot() ||
				LayoutEngine.getMode(-1) != 2 &&
				LayoutEngine.getMode(-1) != 1) &&
				(LayoutEngine.getMode(-1) != 2 &&
				LayoutEngine.getMode(-1) != 1 ||
				!LayoutEngine.isGroupOpen(-1)) ||
				LayoutEngine.getGameMode(-1) == 2) {
			selectPending = true;
		}
	}
	public static void checkProgress() {
		// An active gauge is cleared at once; an inactive one that is not flagged visible leaves
		// the clear to onDrag through releasePending.
		if (progress.isActive()) {
			progress.relayoutChildren(0);
			progress.weight = 0;
			return;
		}
		if (!progress.isVisibleFlag()) {
			releasePending = true;
		}
	}
	private static void resetAim() {
		aimControl.relayoutChildren(0);
		aimControl.weight = 0;
	}
	public static void resetPanel() {
		panel.relayoutChildren(0);
		panel.weight = 0;
	}
	public static void resetMenu(final int side) {
		if (side != 0) {
			rightMenu.relayoutChildren(0);
			rightMenu.weight = 0;
		} else {
			leftMenu.relayoutChildren(0);
			leftMenu.weight = 0;
		}
	}
	public static void startTimedGame() {
		// Without style bit 1 on the gauge, the clock is placed directly under it.
		if (!progress.hasStyleBits(1)) {
			listBox.offsetY = progress.offsetY + progress.height;
		}
		listBox.layoutChildren(0);
		listBox.weight = 1;
	}
	public static void startClock() {
		listBox.setStyleFlag(16384, false);
	}
	public static void stopClock() {
		listBox.setStyleFlag(16384, true);
	}
	
	public final void layoutHud() {
		// Each child is built only while its field is null, so repeat calls add nothing, and the
		// static fields outlive any single GameHud instance.
		if (leftMenu == null) {
			leftMenu = new DetailPanel(14,
					0, 0, width >> 1, 0, 20, false, false);
			leftMenu.setExtra(571473920, width >> 1);
			leftMenu.setStateFlag(512, true);
			leftMenu.ensureBuilt();
			insertChild(leftMenu, false, false);
		}
		if (rightMenu == null) {
			rightMenu = new DetailPanel(15,
					0, 0, width >> 1, 0, 20, false, false);
			rightMenu.setExtra(571473920, width >> 1);
			rightMenu.setStateFlag(512, true);
			rightMenu.ensureBuilt();
			insertChild(rightMenu, false, false);
		}
		if (aimControl == null) {
			aimControl = new AimControl(width >> 1, height >> 1);
			aimControl.setStateFlag(512, true);
			insertChild(aimControl, false, false);
		}
		if (panel == null) {
			panel = new LevelBar(width, height >> 1);
			panel.setStateFlag(512, true);
			insertChild(panel, false, false);
		}
		if (progress == null) {
			// The gauge sits below the small face image and two text lines.
			final int y = SceneNode.faceSmallHeight + BitmapFont.lineHeight * 2 - 0;
			progress = new PowerGauge(0, y, SceneNode
					.getSpriteWidth(1073741830),
					SceneNode.getSpriteHeight(1073741830),
					20);
			progress.setStateFlag(512, true);
			insertChild(progress, false, false);
		}
		if (listBox == null) {
			listBox = new DigitCounter(1, width >> 1, 0,
					17, 3, true);
			listBox.setStateFlag(512, true);
			listBox.setMode(2, 10);
			listBox.start();
			insertChild(listBox, false, false);
		}
	}
	public static void updateMenuLabels() {
		leftMenu.findNodeById(7, 3).attachImage(0x20000000 | SceneNode.packFaceKey(LayoutEngine
				.getPlayerType(0), true), 0, 0);
		rightMenu.findNodeById(7, 3).attachImage(0x20000000 | SceneNode.packFaceKey(LayoutEngine
				.getPlayerType(1), true), 0, 0);
		// Width grows by one sprite height for every two levels: levelIndex 5 gives 3 sprite
		// heights.
		leftMenu.findNodeById(7, 11).width = (
				(LayoutEngine.levelIndex >> 1) + 1) *
				SceneNode.getSpriteHeight(1073741847);
		rightMenu.findNodeById(7, 11).width = (
				(LayoutEngine.levelIndex >> 1) + 1) *
				SceneNode.getSpriteHeight(1073741847);
		leftMenu.findNodeById(7, 12).width = 0;
		rightMenu.findNodeById(7, 12).width = 0;
	}
	public static final void resetMenuLabels() {
		leftMenu.findNodeById(7, 3)
				.attachImage(0x20000000 | SceneNode
				.packFaceKey(LayoutEngine.getPlayerType(0), true), 0, 0);
		leftMenu.findNodeById(7, 11).width = 0;
		rightMenu.findNodeById(7, 11).width = 0;
		leftMenu.findNodeById(7, 12).width = 0;
		rightMenu.findNodeById(7, 12).width = 0;
		setLabelText(0, 1);
		setLabelWidth(0, 0);
		setScore(0, 0);
	}
	/**
	 * Both score setters find the side's counter by id (12, -1); setScore passes false and
	 * addScore passes true to addValue.
	 */
	public static void setScore(final int side, final int value) {
		if (side != 0) {
			((DigitCounter) rightMenu.findNodeById(12, -1)).addValue(value, false);
		} else {
			((DigitCounter) leftMenu.findNodeById(12, -1)).addValue(value, false);
		}
	}
	public static void addScore(final int side, final int value) {
		if (side != 0) {
			((DigitCounter) rightMenu.findNodeById(12, -1)).addValue(value, true);
		} else {
			((DigitCounter) leftMenu.findNodeById(12, -1)).addValue(value, true);
		}
	}
	/**
	 * Width counts sprite heights, so width 2 spans two of them.
	 */
	public static void setLabelWidth(final int side, final int width) {
		if (side != 0) {
			rightMenu.findNodeById(7, 12).width = width *
					SceneNode.getSpriteHeight(1073741847);
		} else {
			leftMenu.findNodeById(7, 12).width = width *
					SceneNode.getSpriteHeight(1073741847);
		}
	}
	/**
	 * The label is "x" followed by the count, so count 3 shows x3.
	 */
	public static void setLabelText(final int side, final int count) {
		if (side != 0) {
			((TextInput) rightMenu.findNodeById(7, 13))
					.setText(("x"
							+ Integer.toString(count)).toCharArray(), true);
		} else {
			((TextInput) leftMenu.findNodeById(7, 13))
					.setText(("x"
							+ Integer.toString(count)).toCharArray(), true);
		}
	}
	public static void addTime(final int value) {
		listBox.addValue(value, true);
	}
	public static void setClock(final int value) {
		listBox.setValue(value);
	}
	
	public GameHud(final int x, final int y, final int w, final int h, final int childCapacity) {
		super(-1, 8, x, y, w, h, childCapacity);
		setStateFlag(4, true);
	}
	public final int computeSize() {
		return 0;
	}
	public final void onExit() {
		SceneNode node;
		if ((node = findActiveChild(-1)) != null) {
			node.layoutChildren(0);
		}
	}
	public final void onEnter() {}
	public final void onChildDetached(final SceneNode node) {
		// Variant 0 needs nothing, variant 2 lays out the panel again, and any other variant lays
		// out every child still marked pending.
		switch (node.variant) {
			case 0:
				return;
			case 2:
				panel.layoutChildren(0);
				return;
			default:
				for (SceneNode ch = firstChild; ch != null; ch = ch.nextSibling) {
					if (ch.weight == 2) {
						ch.layoutChildren(0);
					}
				}
				return;
		}
	}
	public final void onChildAdded(final SceneNode node) {}
	public final void onReset() {}
	public final void onUpdate() {
		// A pending weight of 2 survives the update; a weight of 1 drops to 0.
		if (weight <= 1) {
			weight = 0;
		}
		selectPending = false;
	}
	public final int hitTest(final int key, final int amount, final boolean repeat) {
		return 0;
	}
	public final int getPriorityFor(int flags) {
		// Consumes bit 0x10000000, which AimControl returns for buttons 10, 12 and 14. A panel
		// with style bit 2 is cleared; otherwise an aim control with style bit 2 is cleared and
		// the panel is marked pending and focused. The bit is then removed from the returned
		// flags.
		if ((flags & 0x10000000) != 0) {
			if (panel.hasStyleBits(2)) {
				resetPanel();
			} else if (aimControl.hasStyleBits(2)) {
				panel.weight = 2;
				focusIndex = panel.childIndex;
				resetAim();
			}
			flags = flags & 0xefffffff;
		}
		return flags;
	}
	public final boolean isReady() {
		return true;
	}
	public final void onLayout() {
		weight = 1;
	}
	public final void onSelected(final boolean visible) {
		// Every child with a nonzero weight, pending or current, is laid out and made current.
		for (SceneNode ch = firstChild; ch != null; ch = ch.nextSibling) {
			if (ch.weight > 0) {
				ch.layoutChildren(0);
				ch.weight = 1;
			}
		}
	}
	public final void paintChildren(final Graphics g, final int x, final int y, final boolean dirty) {}
	public final void onDispose() {}
	public final void onDrag(final int factor) {
		// Level selection takes precedence; the release waits until the gauge is active and
		// PowerGauge is no longer animating.
		if (selectPending && progress.hasStyleBits(1)) {
			PowerGauge.selectLevel(LayoutEngine.getPhase());
			selectPending = false;
			progress.layoutChildren(0);
			progress.weight = 1;
			return;
		}
		if (releasePending && progress.isActive() && !PowerGauge.animating) {
			releasePending = false;
			progress.relayoutChildren(0);
			progress.weight = 0;
		}
	}
	public final void paintOverlay(final Graphics g) {}
}
