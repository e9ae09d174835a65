/*
 * Keeps a shared two-axis aim offset and a mode, changes them from directional and toggle commands
 * in hitTest, and draws a cursor that follows that offset. All aim and shade state is static, so
 * every instance and other classes read the same values. After each aim change, hitTest calls
 * updateShade, which bilinearly interpolates an RGB triple from MathUtil.table for the current
 * offset and mode, then marks GameScreen's preview dirty. The bar sizes and cursorRange must be
 * set before an instance is built or painted, because the constructor and paintChildren read them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Implements an interactive aim control.
 */
public final class AimControl extends SceneNode {

	/**
	 * Offset per axis, where updateShade treats 256 units as one table cell; hitTest keeps each
	 * axis within ±term1.
	 */
	public static int aimX;
	public static int aimY;
	/**
	 * hitTest only ever sets this to 0 or 6; it selects a block of 49 entries in the table.
	 */
	public static int aimMode;
	
	public static int barWidth = 0;
	public static int barHeight = 0;
	public static int barExtra = 0;
	
	/**
	 * Cursor travel in pixels for an offset of 768 units; see paintChildren.
	 */
	public static int cursorRange = 0;
	/**
	 * Last interpolated colour components; updateShade leaves them unchanged if the lookup throws.
	 */
	public static int shadeR = 0;
	public static int shadeG = 0;
	public static int shadeB = 0;
	
	public AimControl(final int x, final int y) {
		super(2, 8, x, y, 0, 0, 3);
		// The static bar dimensions are read here once, at construction time.
		height = (barWidth > barExtra ? barWidth : barExtra) + 20;
		width = barHeight + barExtra + 30;
		typeFlags = 1611619701;
		setExtra(571473920, (MainCanvas.screenWidth >> 1) + (width >> 1));
		setStateFlag(8192, true);
		setStateFlag(66183, true);
	}
	/**
	 * Interpolates the shade components from the lookup table for the
	 * current aim position and mode.
	 */
	private static void updateShade() {
		int aimPositionX = aimX;
		int aimPositionY = aimY;
		// Clamping to ±767 keeps the whole cell within -2..2, so cell and next cell both index
		// inside the 7x7 grid.
		if (aimPositionX >= 768) {
			aimPositionX = 767;
		} else if (aimPositionX <= -768) {
			aimPositionX = -767;
		}
		if (aimPositionY >= 768) {
			aimPositionY = 767;
		} else if (aimPositionY <= -768) {
			aimPositionY = -767;
		}
		// Fraction and cell are taken from the magnitude, so negative offsets round toward zero
		// and the next cell lies further from the centre: aimX 300 gives fracX 44, cellX 1,
		// nextCellX 2; aimX -300 gives fracX 44, cellX -1, nextCellX -2.
		final int fracX = aimPositionX < 0 ? -aimPositionX & 255
				: aimPositionX & 255;
		final int fracY = aimPositionY < 0 ? -aimPositionY & 255
				: aimPositionY & 255;
		int cellX = aimPositionX < 0 ? -(-aimPositionX >> 8) : aimPositionX >> 8;
		if (cellX >= 3) {
			cellX = 2;
		} else if (cellX <= -3) {
			cellX = -2;
		}
		final int nextCellX = aimPositionX < 0 ? cellX - 1 : cellX + 1;
		int cellY = aimPositionY < 0 ? -(-aimPositionY >> 8) : aimPositionY >> 8;
		if (cellY >= 3) {
			cellY = 2;
		} else if (cellY <= -3) {
			cellY = -2;
		}
		final int nextCellY = aimPositionY < 0 ? cellY - 1 : cellY + 1;
		// Each entry spans four ints, the first three being R, G, B, laid out as a 7x7 grid per
		// mode with +3 so cell -3 maps to column 0; cellX 1, cellY 0, mode 0 gives (4 + 21) * 4 =
		// 100.
		final int[] c = {(cellX + 3 + (cellY + 3) * 7 + aimMode * 49) * 4,
				(nextCellX + 3 + (cellY + 3) * 7 + aimMode * 49) * 4,
				(cellX + 3 + (nextCellY + 3) * 7 + aimMode * 49) * 4,
				(nextCellX + 3 + (nextCellY + 3) * 7 + aimMode * 49) * 4};
		try {
			final int[] r = new int[8];
			final int[] g = new int[8];
			final int[] b = new int[8];
			for (int i = 0; i < 4; i++) {
				r[i] = MathUtil.table[c[i] + 0];
				g[i] = MathUtil.table[c[i] + 1];
				b[i] = MathUtil.table[c[i] + 2];
			}
			// Slots 5 and 6 hold the colour blended along X on the cellY row and the nextCellY
			// row; the final step blends those along Y, each step dividing by 256 with a shift.
			r[5] = r[0] + (((r[1] - r[0]) * fracX) >> 8);
			g[5] = g[0] + (((g[1] - g[0]) * fracX) >> 8);
			b[5] = b[0] + (((b[1] - b[0]) * fracX) >> 8);
			r[6] = r[2] + (((r[3] - r[2]) * fracX) >> 8);
			g[6] = g[2] + (((g[3] - g[2]) * fracX) >> 8);
			b[6] = b[2] + (((b[3] - b[2]) * fracX) >> 8);
			shadeR = r[5] + (((r[6] - r[5]) * fracY) >> 8);
			shadeG = g[5] + (((g[6] - g[5]) * fracY) >> 8);
			shadeB = b[5] + (((b[6] - b[5]) * fracY) >> 8);
			return;
		} catch(final Throwable ignore) {
			return;
		}
	}
	public static final void resetAim() {
		aimX = aimY = aimMode = 0;
		// Shade is zeroed directly rather than looked up for the centre cell.
		shadeR = shadeG = shadeB = 0;
	}
	public final boolean isBouncing() {
		return true;
	}
	public final int computeSize() {
		return 0;
	}
	public final void onExit() {
		setFocusHigh(9);
	}
	public final void onEnter() {}
	public final void onReset() {
		setFocusHigh(-1);
	}
	public final void onUpdate() {
		setFocusHigh(-1);
	}
	public final boolean isReady() {
		return false;
	}
	public final void onDispose() {}
	public final void onLayout() {
		acquire(1073743365);
		RootScene.cueView.showTip(11, ActionQueue.getActiveEvent(), 8192, false);
	}
	public final void onSelected(final boolean visible) {}
	/**
	 * Processes input commands and updates aim state.
	 */
	public final int hitTest(final int button, final int amount, final boolean repeat) {
		boolean needsUpdate = false;
		// Per-axis limit: the player's lookup value as a percent of 768, so 50 gives 384.
		final int term1 = 768 * PlayerState.lookup(LayoutEngine.getCurrentPlayer().type,
				4) / 100;
		// Bit 0x01000000 is returned for every button; buttons 10, 12 and 14 also add 0x10000000,
		// the bit GameHud.getPriorityFor tests.
		int status = 16777216;

		switch (button) {
			case 0: {
				// Only a fresh press flips the mode, but repeats still refresh the shade.
				if (!repeat) {
					if (aimMode == 0) {
						aimMode = 6;
					} else {
						aimMode = 0;
					}
				}
				needsUpdate = true;
				if (GameScreen.paused) {
					GameScreen.waiting = true;
				}
				break;
			}
			// Recentres the aim, then falls through so the result also carries 0x10000000.
			case 12: {
				aimY = 0;
				aimX = 0;
				aimMode = 0;
				needsUpdate = true;
			}
			// fall through
			case 10:
			case 14: {
				status = status | 0x10000000;
				break;
			}
			case 16: {
				// Each step moves amount * 8 units; after clamping the moved axis, if sqrt((aimX²
				// + aimY²) >> 8) exceeds term1, the other axis is recomputed from term1 and the
				// moved axis, keeping its sign; cases 17 to 19 do the same for their directions.
				aimX -= amount << 3;
				if (aimX < -term1) {
					aimX = -term1;
				}
				if (MathUtil.sqrt((aimX * aimX + aimY * aimY) >> 8) > term1) {
					aimY = (aimY < 0 ? -1 : 1) * MathUtil
							.sqrt((term1 * term1 - aimX * aimX) >> 8);
				}
				needsUpdate = true;
				if (GameScreen.paused) {
					GameScreen.waiting = true;
				}
				break;
			}
			case 17: {
				aimY += amount << 3;
				if (aimY > term1) {
					aimY = term1;
				}
				if (MathUtil.sqrt((aimX * aimX + aimY * aimY) >> 8) > term1) {
					aimX = (aimX < 0 ? -1 : 1) * MathUtil
							.sqrt((term1 * term1 - aimY * aimY) >> 8);
				}
				needsUpdate = true;
				if (GameScreen.paused) {
					GameScreen.waiting = true;
				}
				break;
			}
			case 18: {
				aimX += amount << 3;
				if (aimX > term1) {
					aimX = term1;
				}
				if (MathUtil.sqrt((aimX * aimX + aimY * aimY) >> 8) > term1) {
					aimY = (aimY < 0 ? -1 : 1) * MathUtil
							.sqrt((term1 * term1 - aimX * aimX) >> 8);
				}
				needsUpdate = true;
				if (GameScreen.paused) {
					GameScreen.waiting = true;
				}
				break;
			}
			case 19: {
				aimY -= amount << 3;
				if (aimY < -term1) {
					aimY = -term1;
				}
				if (MathUtil.sqrt((aimX * aimX + aimY * aimY) >> 8) > term1) {
					aimX = (aimX < 0 ? -1 : 1) * MathUtil
							.sqrt((term1 * term1 - aimY * aimY) >> 8);
				}
				needsUpdate = true;
				if (GameScreen.paused) {
					GameScreen.waiting = true;
				}
				break;
			}
			default: {
				break;
			}
		}
		// Buttons 10 and 14 do not change the aim, so they skip the shade and preview refresh.
		if (needsUpdate) {
			updateShade();
			GameScreen.previewDirty = true;
			GameScreen.previewReady = false;
		}
		return status;
	}
	public final int getPriorityFor(final int flags) {
		return flags;
	}
	public final void onDrag(final int factor) {}
	public final void paintChildren(final Graphics g, final int x, final int y, final boolean isFocused) {
		// Vertical placement uses offsetY; the x argument is used only horizontally.
		SceneNode.drawSprite(g, 1073741824, x
				+ 10, offsetY, Graphics.VCENTER
				| Graphics.LEFT);
		if (aimMode == 0) {
			SceneNode.drawSprite(g, 1073741833, x
					- 10, offsetY
					+ (barWidth >> 1), Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			SceneNode.drawSprite(g, 1073741834, x
					- 10, offsetY
					+ (barWidth >> 1), Graphics.BOTTOM | Graphics.RIGHT);
		}
		// The cursor moves cursorRange pixels per 768 units, with Y subtracted so a positive aimY
		// draws higher; aimX 384 with cursorRange 20 shifts it 10 pixels right.
		SceneNode.drawSprite(g, 1073741826, x
				+ 10 + (barExtra >> 1)
				+ aimX * cursorRange / 768,
				offsetY - aimY * cursorRange / 768, Graphics.VCENTER
				| Graphics.HCENTER);
	}
	public final void onChildAdded(final SceneNode node) {}
	public final void onChildDetached(final SceneNode node) {}
	public final void paintOverlay(final Graphics g) {}
}
