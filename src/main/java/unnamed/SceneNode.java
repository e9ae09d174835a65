/*
 * Maintains a tree of UI nodes linked by parent, first-child and sibling pointers, each carrying
 * bit-packed state, style and effect flags, plus a static, reference-counted cache of images in
 * three groups: table sprites, faces and UI icons. Nodes declare the images they need through
 * acquire or attachImage, which raise per-slot counts and wanted masks; refreshImages later loads
 * or drops slots until the loaded masks match, and drawSprite draws only loaded slots.
 * layoutChildren and relayoutChildren start the marked and pinned transition phases down a
 * subtree. updateAnimation advances their timers and calls pressNode or restoreNode when a phase
 * ends, and paintNode walks children and siblings, applying slide or squash offsets and anchors.
 * initAssets must run before sprite sizes are queried, because getSpriteWidth and getSpriteHeight
 * read the size table it fills.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply the size, layout, reset, selection, paint and input hooks; the final methods
 * here call those hooks at fixed points in the flag-driven walks.
 */
public abstract class SceneNode {
	/**
	 * Group A paths, addressed by codes with bit 0x40000000 whose low bits give the array index,
	 * so the order here fixes every such index; slot 8 is the image drawBackdrop tiles and slot 18
	 * is read first by initAssets.
	 */
	public static final String[] spritePaths = { "/helpercueangle.png",
			"/powerbar.png", "/helperspot.png", "/whiteballmoveicon.png",
			"/nowhiteicon.png", "/powerbarinside.png", "/nominatebarfront.png",
			"/nominatebarback.png", "/background.png", "/cueangledown.png",
			"/cueangleup.png", "/status.png", "/leftarrow.png",
			"/rightarrow.png", "/locks.png", "/faceselector.png",
			"/hudballs.png", "/targetball.png", "/tableoverhead.png",
			"/nominatebarpot.png",
			"/nominatebarhole.png", "/nominatebarfront9.png",
			"/nominatebarback9.png", "/framecount.png", "/backsliver.png",
			"/wincount.png" };
	/**
	 * Group C paths, addressed by codes with bit 0x10000000; the file at entry 0 also sets the
	 * single icon size that getSpriteWidth and getSpriteHeight report for every group C slot.
	 */
	public static final String[] uiPaths = { "/select.png", "/cancel.png",
			"/select.png", "/select.png", "/back.png", "none", "/pause.png",
			"none", "/skip.png", "/cancel.png", "none", "none", "none" };
	/**
	 * Loaded images per group, indexed by slot; drawSprite only draws a slot whose bit is set in
	 * the matching loaded mask.
	 */
	private static Image[] sprites = null;
	private static Image[] faceSprites = null;
	private static Image[] uiSprites = null;
	/**
	 * Width and height of each group A image, filled by initAssets and kept after the image itself
	 * has been unloaded.
	 */
	private static int spriteSizes[][] = null;
	public static boolean assetsLoaded = false;
	/**
	 * Bit i is set while slot i of the group is loaded; only refreshImages sets or clears these
	 * bits.
	 */
	private static int loadedMaskA = 0;
	private static int loadedMaskB = 0;
	private static int loadedMaskC = 0;
	/**
	 * Bit i is set while some node holds slot i: acquire sets it, release clears it when the slot
	 * count reaches zero, and refreshImages clears a group A bit whose load failed.
	 */
	private static int wantedMaskA = 0;
	private static int wantedMaskB = 0;
	private static int wantedMaskC = 0;
	/**
	 * Number of nodes holding each slot; a node adds to a count at most once per slot, because
	 * acquire skips bits already present in that node's imageFlag field.
	 */
	private static byte[] refCountsA = new byte[26];
	private static byte[] refCountsB = new byte[22];
	private static byte[] refCountsC = new byte[13];
	/**
	 * Odd (small) face slots report faceSmallHeight and even slots report faceHeight, for both
	 * width and height; initAssets replaces these defaults with the heights of face 0's two images
	 * when they load.
	 */
	public static int faceSmallHeight = 45;
	public static int faceHeight = 100;
	public static int sceneScale = 1;
	/**
	 * Set by focus changes, forward tryMove and relayoutChildren; nothing here reads it or clears
	 * it.
	 */
	public static boolean layoutDirty = false;

	public SceneNode parent = null;
	public SceneNode nextSibling = null;
	public SceneNode prevSibling = null;
	public SceneNode firstChild = null;
	/**
	 * childIndex of the focused child, or -1 for none; it is compared with each child's
	 * childIndex, not with its position in the list.
	 */
	public int focusIndex = -1;
	/**
	 * Number among siblings: insertChild assigns it and removeSibling shifts the later siblings
	 * down.
	 */
	public int childIndex = -1;
	public int kind;
	public int variant;
	/**
	 * Bit n enables key n for hitTest (see isFlagSet); bits 28 to 31 also choose the remaps in
	 * remapKind.
	 */
	public int typeFlags;
	public int offsetX;
	public int offsetY;
	public int screenX;
	public int screenY;
	/**
	 * Size actually clipped and painted this frame; it differs from height only during the squash
	 * effect.
	 */
	public int drawWidth;
	public int drawHeight;
	public int paddingLeft = 0;
	public int paddingTop = 0;
	public int width;
	public int height;
	/**
	 * Bits 1 and 8 centre or right-align horizontally, bits 2 and 0x20 centre or bottom-align
	 * vertically, applied in paintNode.
	 */
	public int anchor;
	/**
	 * Threshold compared by tryMove; a focusable, active node whose priority is higher refuses a
	 * backward move.
	 */
	public int priority = 1;
	/**
	 * findBestChild prefers a higher weight; a weight of at most 1 also lets a finished child be
	 * removed automatically.
	 */
	public int weight = 0;
	/**
	 * Starts with bits 8 (isSelected) and 2048 (isHighlightedNode) set.
	 */
	private int stateFlags = 2056;
	/**
	 * Starts with bit 1 (isVisibleFlag) set; bits 2, 4 and 8 hold the active, marked and pinned
	 * phases that updateAnimation and computeHit read.
	 */
	private int styleFlags = 1;
	/**
	 * The low 16 bits hold a pixel amount; the high bits choose the bounce effect in paintNode,
	 * and 0x100000 makes the slide offset negative.
	 */
	private int extraFlags = 0;
	/**
	 * Transition clock: the timer counts down to 0 in the marked phase and up to duration in the
	 * pinned phase, and alpha (0 to 256) scales the effect offsets.
	 */
	public int duration = 500;
	public int timer = 500;
	public int alpha = 256;
	/**
	 * Sprite code this node shows, or -1; attachImage keeps one slot acquired for it.
	 */
	public int currentImage = -1;
	public int currentArg;
	/**
	 * Per-node holdings, one field per group: the group's marker bit plus bit i for each slot this
	 * node has acquired.
	 */
	public int imageFlagA = 1073741824;
	public int imageFlagB = 536870912;
	public int imageFlagC = 268435456;
	public boolean pendingDraw = false;
	/**
	 * -1 means no countdown; otherwise updateAnimation lowers it toward 0.
	 */
	public int timeLeft = -1;
	/**
	 * Scroll offset applied to children when painting, vertical by default and horizontal for a
	 * kind 2 ListMenu with flag 0x10.
	 */
	public int scrollX = 0;
	/**
	 * Two 16-bit halves, each storing a value plus one, so an empty half reads back as -1.
	 */
	public int packedIndex = 0;

	/**
	 * Clears the three group bits to get the slot index, then picks the size source by group:
	 * faces by parity, group C from the shared icon size, anything else from spriteSizes. Code -1
	 * gives 0; a group B code with index 3 gives faceSmallHeight.
	 */
	public static final int getSpriteWidth(int code) {
		if (code != -1) {
			int index = code & -0x70000001;
			if ((code & 0x20000000) != 0) {
				if (index % 2 != 0) {
					return faceSmallHeight;
				}
				return faceHeight;
			} else if ((code & 0x10000000) != 0) {
				return Widget.iconWidth;
			}
			return spriteSizes[index][0];
		}
		return 0;
	}

	/**
	 * Mirror of getSpriteWidth, returning heights from the same sources.
	 */
	public static final int getSpriteHeight(int code) {
		if (code != -1) {
			int index = code & -0x70000001;
			if ((code & 0x20000000) != 0) {
				if (index % 2 != 0) {
					return faceSmallHeight;
				}
				return faceHeight;
			} else if ((code & 0x10000000) != 0) {
				return Widget.iconHeight;
			}
			return spriteSizes[index][1];
		}
		return 0;
	}

	/**
	 * index / 2 is the face number and an odd index picks the small image, so index 5 gives
	 * /face2small.png.
	 */
	public static final String faceFileName(int index) {
		String name = "/face" + Integer.toString(index / 2);
		if (index % 2 != 0) {
			name = name.concat("small");
		}
		return name.concat(".png");
	}

	/**
	 * Inverse of faceFileName's numbering: face 2, small, gives 2 * 2 + 1 = 5.
	 */
	public static final int packFaceKey(int index, boolean small) {
		int key = index * 2;
		if (small) {
			key++;
		}
		return key;
	}

	public static final void collectGarbage() {
		System.gc();
	}

	/**
	 * Allocates the three slot arrays and zeroes their counts only when an array is missing,
	 * measures every group A image, then derives widget sizes from those measurements and reads
	 * the face and icon sizes from sample files.
	 */
	public static final void initAssets() {
		if (sprites == null) {
			sprites = new Image[26];
			spriteSizes = new int[26][2];
			for (int i = 0; i < 26; ++i) {
				spriteSizes[i][0] = 0;
				spriteSizes[i][1] = 0;
				refCountsA[i] = 0;
			}
		}
		if (faceSprites == null) {
			faceSprites = new Image[22];
			for (int i = 0; i < 22; ++i) {
				refCountsB[i] = 0;
			}
		}
		if (uiSprites == null) {
			uiSprites = new Image[13];
			for (int i = 0; i < 13; ++i) {
				refCountsC[i] = 0;
			}
		}
		Image tempImage = null;
		// Slot 18 is loaded and measured before the loop below, which loads it, measures it and
		// drops it again.
		loadSprite(1073741842);
		spriteSizes[18][0] = sprites[18].getWidth();
		spriteSizes[18][1] = sprites[18].getHeight();
		loadSprite(1073741842);
		// Each image stays loaded only long enough to read its size; a slot that fails to load
		// keeps size 0 x 0 from the allocation above.
		for (int i = 0; i < 26; ++i) {
			if (loadSprite(0x40000000 | i)) {
				spriteSizes[i][0] = sprites[i].getWidth();
				spriteSizes[i][1] = sprites[i].getHeight();
				// unloadSprite only empties the slot; counts and masks remain under the control of
				// acquire, release and refreshImages.
				unloadSprite(0x40000000 | i);
			}
		}
		LevelBar.barWidth = getSpriteWidth(1073741825);
		LevelBar.barHeight = getSpriteHeight(1073741825);
		// The aim bar takes its width from the image height and its height from the image width,
		// then grows to cover slot 10 as well.
		AimControl.barWidth = getSpriteHeight(1073741833);
		AimControl.barHeight = getSpriteWidth(1073741833);
		if (AimControl.barWidth < getSpriteHeight(1073741834)) {
			AimControl.barWidth = getSpriteHeight(1073741834);
		}
		if (AimControl.barHeight < getSpriteWidth(1073741834)) {
			AimControl.barHeight = getSpriteWidth(1073741834);
		}
		AimControl.barExtra = getSpriteHeight(1073741824);
		// Two fifths of the helper image height: 50 gives 20.
		AimControl.cursorRange = AimControl.barExtra * 2 / 5;
		// A failure below is swallowed; sizes read before it stay, and the rest keep their
		// defaults (100, 45) or their earlier values.
		try {
			tempImage = Image.createImage("/face0.png");
			faceHeight = tempImage.getHeight();
			collectGarbage();
			tempImage = Image.createImage("/face0small.png");
			faceSmallHeight = tempImage.getHeight();
			collectGarbage();
			tempImage = Image.createImage(uiPaths[0]);
			Widget.iconHeight = tempImage.getHeight();
			Widget.iconWidth = tempImage.getWidth();
			collectGarbage();
		} catch (Throwable ex) {
		} finally {
			collectGarbage();
		}
		assetsLoaded = true;
	}

	/**
	 * Takes a group bit plus a slot index, not a bitmask, and returns false on any Throwable so
	 * refreshImages can record the failure; the slot keeps its previous contents in that case. A
	 * code with no group bit loads nothing and returns true.
	 */
	public static final boolean loadSprite(int code) {
		int index = code & -0x70000001;
		if ((code & 0x40000000) != 0) {
			try {
				sprites[index] = Image.createImage(spritePaths[index]);
				collectGarbage();
			} catch (Throwable ex) {
				return false;
			}
		} else if ((code & 0x20000000) != 0) {
			try {
				faceSprites[index] = Image.createImage(faceFileName(index));
				collectGarbage();
			} catch (Throwable ex) {
				return false;
			}
		} else if ((code & 0x10000000) != 0) {
			try {
				uiSprites[index] = Image.createImage(uiPaths[index]);
				collectGarbage();
			} catch (Throwable ex) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Drops one slot by index without touching counts or masks.
	 */
	public static final void unloadSprite(int code) {
		int ind = code & -0x70000001;
		if ((code & 0x40000000) != 0) {
			sprites[ind] = null;
		} else if ((code & 0x20000000) != 0) {
			faceSprites[ind] = null;
		} else if ((code & 0x10000000) != 0) {
			uiSprites[ind] = null;
		}
		collectGarbage();
	}

	/**
	 * Each test is equivalent to wanted != loaded, so this reports any group with a wanted slot
	 * that is not loaded or a loaded slot that is no longer wanted.
	 */
	public static final boolean hasPendingLoads() {
		if ((wantedMaskA & loadedMaskA) != wantedMaskA
				|| (wantedMaskA & loadedMaskA) != loadedMaskA) {
			return true;
		}
		if ((wantedMaskB & loadedMaskB) != wantedMaskB
				|| (wantedMaskB & loadedMaskB) != loadedMaskB) {
			return true;
		}
		if ((wantedMaskC & loadedMaskC) != wantedMaskC
				|| (wantedMaskC & loadedMaskC) != loadedMaskC) {
			return true;
		}
		return false;
	}

	/**
	 * Takes a group bit plus a bitmask of slots (attachImage builds it as 1 << index). Only bits
	 * this node does not already hold are counted, so repeated calls do not raise the counts
	 * again; the actual load waits for refreshImages. For example, 0x40000100 counts slot 8 once
	 * per node.
	 */
	public final void acquire(int code) {
		// Codes with no group bit acquire nothing.
		if ((code & 0x70000000) == 0) {
			return;
		}
		int index = code & -0x70000001;
		if ((code & 0x40000000) != 0) {
			int n;
			if ((n = index & ~imageFlagA) == 0) {
				return;
			}
			for (int i = 0; i < 26; ++i) {
				if ((n & 1 << i) != 0 && (imageFlagA & 1 << i) == 0) {
					refCountsA[i]++;
					wantedMaskA |= 1 << i;
					imageFlagA |= 1 << i;
				}
			}
		} else if ((code & 0x20000000) != 0) {
			int n;
			if ((n = index & ~imageFlagB) == 0) {
				return;
			}
			for (int i = 0; i < 22; ++i) {
				if ((n & 1 << i) != 0 && (imageFlagB & 1 << i) == 0) {
					refCountsB[i]++;
				}
			}
			// Groups B and C set the wanted and held bits from n as a whole after counting, while
			// group A sets them bit by bit inside its loop.
			wantedMaskB |= n;
			imageFlagB |= n;
		} else if ((code & 0x10000000) != 0) {
			int n;
			if ((n = index & ~imageFlagC) == 0) {
				return;
			}
			for (int i = 0; i < 13; ++i) {
				if ((n & 1 << i) != 0 && (imageFlagC & 1 << i) == 0) {
					refCountsC[i]++;
				}
			}
			wantedMaskC |= n;
			imageFlagC |= n;
		}
	}

	/**
	 * Inverse of acquire, using the same group-plus-bitmask form. For each requested bit this node
	 * holds, the slot count drops by one, and the slot leaves the wanted mask when the count
	 * reaches zero; the image itself stays until refreshImages acts on the change.
	 */
	public final void release(int code) {
		if ((code & 0x70000000) == 0) {
			return;
		}
		int ind = code & -0x70000001;
		if ((code & 0x40000000) != 0) {
			// Nothing to release if this node holds no slot in the group.
			if ((imageFlagA & -0x70000001) == 0) {
				return;
			}
			for (int i = 0; i < 32; ++i) {
				if ((imageFlagA & 1 << i) != 0 && (ind & 1 << i) != 0
						&& (refCountsA[i] > 0)) {
					refCountsA[i]--;
					if (refCountsA[i] == 0) {
						wantedMaskA &= ~(1 << i);
					}
				}
			}
			imageFlagA &= ~ind;
		} else if ((code & 0x20000000) != 0) {
			if ((imageFlagB & -0x70000001) == 0) {
				return;
			}
			for (int i = 0; i < 22; ++i) {
				if ((imageFlagB & 1 << i) != 0 && (ind & 1 << i) != 0
						&& (refCountsB[i] > 0)) {
					refCountsB[i]--;
					if (refCountsB[i] == 0) {
						wantedMaskB &= ~(1 << i);
					}
				}
			}
			imageFlagB &= ~ind;
		} else {
			if ((imageFlagC & -0x70000001) == 0) {
				return;
			}
			for (int i = 0; i < 13; ++i) {
				if ((imageFlagC & 1 << i) != 0 && (ind & 1 << i) != 0
						&& (refCountsC[i] > 0)) {
					refCountsC[i]--;
					if (refCountsC[i] == 0) {
						wantedMaskC &= ~(1 << i);
					}
				}
			}
			imageFlagC &= ~ind;
		}
	}

	public final boolean isFlagSet(int bit) {
		if ((typeFlags & 1 << bit) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Rewrites a key number according to the high typeFlags bits, checked in order. With bits 30
	 * and 29 both set, key 5 becomes 14 and key 2 becomes 17; keys not listed pass through
	 * unchanged.
	 */
	public final int remapKind(int inputKind) {
		if ((typeFlags & 0x40000000) != 0 && inputKind == 5) {
			return 14;
		}
		if ((typeFlags & 0x20000000) != 0) {
			switch (inputKind) {
			case 2: {
				return 17;
			}
			case 4: {
				return 16;
			}
			case 6: {
				return 18;
			}
			case 8: {
				return 19;
			}
			default: {
				break;
			}
			}
		}
		if ((typeFlags & Integer.MIN_VALUE) != 0 && inputKind == 12) {
			return 14;
		}
		if ((typeFlags & 0x10000000) != 0 && inputKind == 15) {
			return 14;
		}
		return inputKind;
	}

	public SceneNode() {
	}

	/**
	 * Offsets and size are relative to the parent and are interpreted through anchor in paintNode;
	 * all flags keep their field defaults.
	 */
	public SceneNode(final int variant, final int kind, final int offset_x, final int offset_y,
			final int width, final int height, final int anchor) {
		this.offsetX = offset_x;
		this.offsetY = offset_y;
		this.width = width;
		this.height = height;
		this.kind = kind;
		this.variant = variant;
		this.anchor = anchor;
	}

	/**
	 * Uses screenX from the last paintNode, so it reflects the anchored and possibly offset
	 * position of the previous frame.
	 */
	public final int getCenterX() {
		return this.screenX + (this.width >> 1);
	}

	public final boolean isEnabled() {
		if ((stateFlags & 0x1) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isFocusable() {
		if ((stateFlags & 0x2) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isSelected() {
		if ((stateFlags & 0x8) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isHighlightedNode() {
		if ((stateFlags & 2048) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isLocked() {
		if ((stateFlags & 4096) != 0) {
			return true;
		}
		return false;
	}

	public boolean isBouncing() {
		if ((stateFlags & 32) != 0) {
			return true;
		}
		return false;
	}

	public final boolean hasBackdrop() {
		if ((stateFlags & 8192) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isActive() {
		if ((styleFlags & 2) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isVisibleFlag() {
		if ((styleFlags & 1) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isMarked() {
		if ((styleFlags & 4) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isPinned() {
		if ((styleFlags & 8) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * True when either bit 1024 or bit 2048 is set, unlike hasStyleBits, which needs every
	 * requested bit.
	 */
	public final boolean isBlocked() {
		if ((styleFlags & 3072) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Reads style bit 32, which tryMove sets and clears; it does not look at firstChild.
	 */
	public final boolean hasChildren() {
		if ((styleFlags & 32) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isDrawable() {
		if ((styleFlags & 64) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * A nonzero value turns on the bounce state (state bit 32) and stores value ORed with extra,
	 * so the low 16 bits are the pixel amount and the high bits choose the effect; zero clears
	 * both.
	 */
	public final void setExtra(final int value, final int extra) {
		if (value != 0) {
			this.setStateFlag(32, true);
			this.extraFlags = (value | extra);
		} else {
			this.setStateFlag(32, false);
			this.extraFlags = 0;
		}
	}

	public final int getExtraValue() {
		return this.extraFlags & 0xFFFF;
	}

	/**
	 * Stores value + 1 in the low half and keeps the high half; value must stay below 0xFFFF or
	 * the sum spills into the high half. setFocusLow(3) stores 4, and getFocusLow then returns 3.
	 */
	public final void setFocusLow(final int value) {
		this.packedIndex = ((this.packedIndex & 0xFFFF0000) | value + 1);
		layoutDirty = true;
	}

	/**
	 * The shift applies to value + 1, because addition binds tighter than a shift.
	 */
	public final void setFocusHigh(final int value) {
		this.packedIndex = ((this.packedIndex & 0xFFFF) | value + 1 << 16);
		layoutDirty = true;
	}

	/**
	 * Passing -1 reads this node's own packedIndex; an empty half gives -1.
	 */
	public final int getFocusLow(int packed) {
		if (packed == -1) {
			packed = this.packedIndex;
		}
		return (packed & 0xFFFF) - 1;
	}

	public final int getFocusHigh(int packed) {
		if (packed == -1) {
			packed = this.packedIndex;
		}
		// The shift happens before the mask, so a sign-extended high half still yields 0 to
		// 0xFFFF.
		return (packed >> 16 & 0xFFFF) - 1;
	}

	/**
	 * Raw halves that still include the +1, ready to be ORed into a packed accumulator.
	 */
	public final int getPackedLow() {
		return this.packedIndex & 0xFFFF;
	}

	public final int getPackedHigh() {
		return this.packedIndex & 0xFFFF0000;
	}

	/**
	 * Builds one packed value from this node's sibling chain and descendants. Siblings are merged
	 * first, then children, and this node's own half is added only when the accumulator has
	 * nothing in that half, so the first value found for a half wins. Only nodes with style bit 32
	 * look at their children or their own packedIndex.
	 */
	public final int collectMask(int acc) {
		if (this.nextSibling != null) {
			acc |= this.nextSibling.collectMask(acc);
		}
		if (this.hasChildren()) {
			if (this.firstChild != null) {
				acc |= this.firstChild.collectMask(acc);
			}
			if (this.getFocusLow(this.packedIndex) != -1
					&& this.getFocusLow(acc) == -1) {
				acc |= this.getPackedLow();
			}
			if (this.getFocusHigh(this.packedIndex) != -1
					&& this.getFocusHigh(acc) == -1) {
				acc |= this.getPackedHigh();
			}
		}
		return acc;
	}

	/**
	 * Style bit 4096 makes the next refreshNode of this node call requestRedraw.
	 */
	public final void requestLayout() {
		this.styleFlags |= 4096;
	}

	/**
	 * Climbs to the root and sets bit 8192 there, which updateTree consumes.
	 */
	public final void requestRedraw() {
		if (this.parent != null) {
			this.parent.requestRedraw();
		} else {
			this.setStyleFlag(8192, true);
		}
	}

	/**
	 * Destroying the first child also destroys all of its following siblings, so the whole child
	 * list goes.
	 */
	public final void detachChildren() {
		if (this.firstChild != null) {
			this.firstChild.destroy();
			this.firstChild = null;
		}
	}

	public final void detachSiblings() {
		if (this.nextSibling != null) {
			this.nextSibling.destroy();
			this.nextSibling = null;
		}
		collectGarbage();
	}

	/**
	 * Releases the images of this subtree first, then splices this node out of its sibling list,
	 * promoting the next sibling to the parent's firstChild when this node was first. The links
	 * are cleared before destroy, so destroy tears down only this node and its children, not its
	 * former siblings.
	 */
	public final void unlinkSelf() {
		this.resetNode();
		if (this.nextSibling != null) {
			if (this.prevSibling != null) {
				this.prevSibling.nextSibling = this.nextSibling;
				if (this.nextSibling != null) {
					this.nextSibling.prevSibling = this.prevSibling;
				}
			} else if (this.parent != null) {
				this.nextSibling.prevSibling = null;
				this.nextSibling.parent = this.parent;
				this.parent.firstChild = this.nextSibling;
			}
		} else if (this.prevSibling != null) {
			this.prevSibling.nextSibling = null;
		} else if (this.parent != null) {
			this.parent.firstChild = null;
		}
		this.parent = null;
		this.prevSibling = null;
		this.nextSibling = null;
		this.destroy();
		collectGarbage();
	}

	/**
	 * Tears down this node, every following sibling and all their descendants, calling onDispose
	 * on each; it does not release acquired images, which is resetNode's job.
	 */
	public final void destroy() {
		if (this.nextSibling != null) {
			this.nextSibling.destroy();
			this.nextSibling = null;
		}
		this.nextSibling = null;
		if (this.prevSibling != null) {
			this.prevSibling.nextSibling = null;
			this.prevSibling = null;
		}
		this.onDispose();
		if (this.firstChild != null) {
			this.firstChild.destroy();
			this.firstChild = null;
		}
		this.firstChild = null;
		this.parent = null;
	}

	/**
	 * For each node in this subtree that has bit 8192 (set on the root by requestRedraw), clears
	 * the bit and adds computeSize to the total. Unless bit 8388608 marks the node finished, it
	 * also sets bit 1024 on it and 2048 on every ancestor, so canFinish waits for it.
	 */
	public final int updateTree() {
		int total = 0;
		if (this.hasStyleBits(8192)) {
			this.setStyleFlag(8192, false);
			total += this.computeSize();
			if (!this.hasStyleBits(8388608)) {
				this.setStyleFlag(1024, true);
				this.propagateStyleUp(2048, true);
			}
		}
		for (SceneNode child = this.firstChild; child != null; child = child.nextSibling) {
			total += child.updateTree();
		}
		return total;
	}

	public abstract int computeSize();

	/**
	 * Starts the marked phase for this subtree, skipping nodes already active or marked. The
	 * topmost node (no parent, or a parent neither marked nor waiting on 256) gets bit 0x1000000
	 * and is marked at once; deeper nodes get 256 and wait, with bit 1048576 on the parent, until
	 * pressNode releases them. Children with state bit 512 are skipped.
	 */
	public final void layoutChildren(final int menuFlags) {
		if (!this.isActive() && !this.isMarked()) {
			if (this.parent != null && !this.parent.isMarked()
					&& !this.parent.hasStyleBits(256) || this.parent == null) {
				this.setStyleFlag(16777216, true);
			} else {
				this.setStyleFlag(16777216, false);
			}
			this.setStyleFlag(64, true);
			if (this.isBouncing() && (this.extraFlags & 0x400000) != 0) {
				if ((menuFlags & 0x10000000) != 0) {
					// 0xF7EFFFFF clears both direction bits, 0x8000000 and 0x100000, before one is
					// chosen; relayoutChildren picks the opposite one for the same menuFlags.
					this.extraFlags = (this.extraFlags & 0xF7EFFFFF | 0x8000000);
				} else if ((menuFlags & 0x20000000) != 0) {
					this.extraFlags = (this.extraFlags & 0xF7EFFFFF | 0x100000);
				}
			}
			// Clears bits 524288 and 8 (pinned).
			this.setStyleFlag(524296, false);
			if (this.hasStyleBits(16777216)) {
				this.setStyleFlag(257, false);
				this.setStyleFlag(4, true);
			} else {
				// Reached only with a non-null parent, since a root always takes the branch above.
				this.parent.setStyleFlag(1048576, true);
				this.setStyleFlag(256, true);
			}
			if (this.hasBackdrop()) {
				// 0x40000000 | 1 << 8 holds group A slot 8, the image that drawBackdrop tiles.
				this.acquire(1073742080);
			}
			this.onLayout();
			for (SceneNode child = this.firstChild; child != null; child = child.nextSibling) {
				if (!child.hasStateBits(512)) {
					child.layoutChildren(menuFlags);
				}
			}
		}
	}

	/**
	 * Starts the pinned phase for this subtree, skipping nodes already hidden (style bit 1) or
	 * waiting on children (524288). A node whose child is still pinned or waiting swaps its own
	 * pinned bit for 524288, so a node stays pinned only when none of its children do, and
	 * restoreNode later passes completion upward.
	 */
	public final void relayoutChildren(final int menuFlags) {
		if (!this.isVisibleFlag() && !this.hasStyleBits(524288)) {
			if (this.parent != null && !this.parent.isPinned()
					|| this.parent == null) {
				this.setStyleFlag(16777216, true);
			} else {
				this.setStyleFlag(16777216, false);
			}
			if (this.isBouncing() && (this.extraFlags & 0x400000) != 0) {
				if ((menuFlags & 0x10000000) != 0) {
					this.extraFlags = (this.extraFlags & 0xF7EFFFFF | 0x100000);
				} else if ((menuFlags & 0x20000000) != 0) {
					this.extraFlags = (this.extraFlags & 0xF7EFFFFF | 0x8000000);
				}
			}
			// Clears the active and marked bits.
			this.setStyleFlag(6, false);
			SceneNode child = this.firstChild;
			this.onReset();
			this.setStyleFlag(8, true);
			while (child != null) {
				child.relayoutChildren(menuFlags);
				if (child.hasStyleBits(8) || child.hasStyleBits(524288)) {
					this.setStyleFlag(524288, true);
				}
				child = child.nextSibling;
			}
			if (this.hasStyleBits(524288)) {
				this.setStyleFlag(8, false);
			}
			if (this.hasStyleBits(16777216)) {
				// The topmost node of the transition also moves the bit-32 state backward, using
				// its own priority as threshold.
				this.tryMove(false, this.priority);
			}
			layoutDirty = true;
		}
	}

	public abstract void onLayout();

	public abstract void onReset();

	/**
	 * True only when every bit of the argument is set.
	 */
	public final boolean hasStateBits(final int bits) {
		if ((stateFlags & bits) == bits) {
			return true;
		}
		return false;
	}

	public final boolean hasStyleBits(final int bits) {
		if ((styleFlags & bits) == bits) {
			return true;
		}
		return false;
	}

	/**
	 * Tells this node and, recursively, every active child (style bit 2) whether it is focused; a
	 * child counts as focused when its childIndex equals focusIndex. If no node below reported a
	 * selection and this focused node has no focusIndex, it moves the bit-32 state forward itself.
	 * Returns whether any node handled it.
	 */
	public final boolean pollSelection(final boolean isFocused) {
		if (this.hasStyleBits(16777216)) {
			this.setStyleFlag(16777216, false);
		}
		this.onSelected(isFocused && this.isEnabled());
		boolean selected = false;
		SceneNode child = this.firstChild;
		while (child != null) {
			if (child.hasStyleBits(2) && child.pollSelection(child.childIndex == this.focusIndex)) {
				selected = true;
			}
			child = child.nextSibling;
		}
		if (this.focusIndex == -1 && isFocused && !selected) {
			this.tryMove(true, this.priority);
			selected = true;
		}
		return selected;
	}

	public abstract void onSelected(final boolean focused);

	public final void onChildRemoved(final SceneNode child) {
		// Read before removeSibling can reset focusIndex.
		final int oldFocus = this.focusIndex;
		// A child with state bit 1024, weight at most 1 and not drawable is removed from the list.
		// If it was the focused child, focus moves to findBestChild's choice, either when no focus
		// remains or when the newly focused child has weight 1.
		if (child.hasStateBits(1024) && child.weight <= 1
				&& !child.isDrawable()) {
			this.removeSibling(child);
		}
		this.onChildDetached(child);
		if (this.hasChildren() && oldFocus == child.childIndex) {
			if (this.focusIndex == -1) {
				final SceneNode best;
				if ((best = this.findBestChild(false)) != null) {
					best.tryMove(true, best.priority);
				}
			} else {
				final SceneNode focused;
				if ((focused = this.childAt(this.focusIndex)) != null
						&& focused.weight == 1) {
					final SceneNode best2;
					if ((best2 = this.findBestChild(false)) != null) {
						best2.tryMove(true, best2.priority);
					}
				}
			}
		}
	}

	public abstract void onChildDetached(final SceneNode child);

	/**
	 * Sets or clears the flag on this node and every ancestor; propagateStyleUp does the same for
	 * the ancestors only.
	 */
	public final void setStyleFlagUp(final int flag, final boolean state) {
		if (state) {
			this.styleFlags |= flag;
		} else {
			this.styleFlags &= ~flag;
		}
		if (this.parent != null) {
			this.parent.setStyleFlagUp(flag, state);
		}
	}

	/**
	 * Recomputes bit 2048 as whether some child has 1024 or 2048, and when the result is clear
	 * repeats the check on the parent, undoing the ancestor marks set by updateTree.
	 */
	public final void clearFlag2048() {
		this.setStyleFlag(2048, false);
		for (SceneNode child = this.firstChild; child != null; child = child.nextSibling) {
			if (child.hasStyleBits(1024) || child.hasStyleBits(2048)) {
				this.setStyleFlag(2048, true);
			}
		}
		if (!this.hasStyleBits(2048) && this.parent != null) {
			this.parent.clearFlag2048();
		}
	}

	public final void setStyleFlag(final int flag, final boolean state) {
		if (state) {
			this.styleFlags |= flag;
		} else {
			this.styleFlags &= ~flag;
		}
	}

	public final void setStateFlag(final int flag, final boolean state) {
		if (state) {
			this.stateFlags |= flag;
		} else {
			this.stateFlags &= ~flag;
		}
	}

	public final void propagateStyleUp(final int flag, final boolean state) {
		if (this.parent != null) {
			this.parent.setStyleFlagUp(flag, state);
		}
	}

	/**
	 * Returns true when no node in this subtree still has pending work (bit 1024). An unlocked
	 * pending node is checked before its children and a locked one (state bit 4096) after them, so
	 * locked nodes wait for their subtree. Once a pending node reports isReady, it is marked
	 * finished (8388608) and the ancestor marks are recomputed.
	 */
	public final boolean canFinish() {
		if (this.hasStyleBits(1024) && !this.isLocked() && !this.isReady()) {
			return false;
		}
		SceneNode child = this.firstChild;
		while (child != null) {
			if (!child.canFinish()) {
				return false;
			}
			child = child.nextSibling;
		}
		if (this.hasStyleBits(1024) && this.isLocked() && !this.isReady()) {
			return false;
		}
		if (this.hasStyleBits(1024)) {
			// A kind 1 node first forces MainCanvas progress to its maximum and reports not
			// finished, so it finishes on a later call.
			if (this.kind == 1 && MainCanvas.progressCurrent < MainCanvas.progressMax) {
				MainCanvas.progressCurrent = MainCanvas.progressMax;
				return false;
			}
			this.setStyleFlag(1024, false);
			this.clearFlag2048();
			this.setStyleFlag(8388608, true);
		}
		return true;
	}

	/**
	 * Children first, then this node: onDispose, drop the current image, release every slot held
	 * in all three groups, and clear the finished bit so updateTree can mark the node again. Each
	 * imageFlag field already carries its group bit, so it can be passed straight to release.
	 */
	public final void resetNode() {
		for (SceneNode child = this.firstChild; child != null; child = child.nextSibling) {
			child.resetNode();
		}
		this.onDispose();
		this.attachImage(-1, 0, 0);
		this.release(this.imageFlagA);
		this.release(this.imageFlagB);
		this.release(this.imageFlagC);
		this.setStyleFlag(8388608, false);
	}

	public abstract boolean isReady();

	public abstract void onDispose();

	/**
	 * Depth-first search for the highest-weight node that is focused along its path, enabled and
	 * active. A result from a child beats this node, and ties between children keep the first one,
	 * since only a greater weight replaces.
	 */
	private final SceneNode findBestChild(final boolean isFocused) {
		SceneNode best = null;
		SceneNode child = this.firstChild;
		while (child != null) {
			final SceneNode candidate;
			if ((candidate = child.findBestChild(child.childIndex == this.focusIndex)) != null && (best == null || candidate.weight > best.weight)) {
				best = candidate;
			}
			child = child.nextSibling;
		}
		if (best != null) {
			return best;
		}
		if (isFocused && this.isEnabled() && this.isActive()) {
			return this;
		}
		return null;
	}

	/**
	 * Renumbers the following siblings to close the gap (removing index 2 from 0 to 4 turns 3 and
	 * 4 into 2 and 3), then unlinks and destroys node. If node was focused, focus moves to the
	 * first enabled child. node keeps its old childIndex after unlinking, which the focus test
	 * relies on, and next is read first because unlinkSelf clears node's links.
	 */
	public final SceneNode removeSibling(final SceneNode node) {
		final SceneNode next = node.nextSibling;
		int index = node.childIndex;
		SceneNode sib = node.nextSibling;
		while (sib != null) {
			sib.childIndex = index++;
			sib = sib.nextSibling;
		}
		node.unlinkSelf();
		if (node.childIndex == this.focusIndex) {
			this.focusIndex = -1;
			for (sib = this.firstChild; sib != null; sib = sib.nextSibling) {
				if (sib.isEnabled()) {
					this.focusIndex = sib.childIndex;
					return next;
				}
			}
		}
		return next;
	}

	public final void markFocus() {
		this.setStyleFlag(64, true);
	}

	/**
	 * Matches childIndex, not list position; returns null when no child has that index.
	 */
	public final SceneNode childAt(final int index) {
		SceneNode child;
		for (child = this.firstChild; child != null && child.childIndex != index; child = child.nextSibling) {
		}
		return child;
	}

	/**
	 * Pre-order search over this node, its descendants and its following siblings for a matching
	 * kind and variant. Variant -1 matches any variant, and the original argument is passed on, so
	 * the wildcard holds at every level.
	 */
	public final SceneNode findNodeById(final int id, final int variant) {
		final int targetVariant = (variant == -1) ? this.variant : variant;
		if (this.kind == id && this.variant == targetVariant) {
			return this;
		}
		SceneNode result = null;
		if (this.firstChild != null) {
			result = this.firstChild.findNodeById(id, variant);
		}
		if (result == null && this.nextSibling != null) {
			result = this.nextSibling.findNodeById(id, variant);
		}
		return result;
	}

	/**
	 * Returns the first child with style bit 1 clear whose kind matches (-1 matches any), or null
	 * when the loop runs off the end.
	 */
	public final SceneNode findNextChild(final int kind) {
		SceneNode child;
		for (child = this.firstChild; child != null; child = child.nextSibling) {
			if (!child.hasStyleBits(1)) {
				if (kind == -1) {
					return child;
				}
				if (kind == child.kind) {
					return child;
				}
			}
		}
		return child;
	}

	/**
	 * Same search, but over the siblings after this node rather than over its children.
	 */
	public final SceneNode findPrevChild(final int kind) {
		SceneNode child;
		for (child = this.nextSibling; child != null; child = child.nextSibling) {
			if (!child.hasStyleBits(1)) {
				if (kind == -1) {
					return child;
				}
				if (kind == child.kind) {
					return child;
				}
			}
		}
		return child;
	}

	/**
	 * First child waiting with style bit 256, optionally of a given kind; null if none.
	 */
	public final SceneNode findActiveChild(final int kind) {
		SceneNode child = this.firstChild;
		while (child != null) {
			if (child.hasStyleBits(256)) {
				if (kind == -1) {
					return child;
				}
				if (kind == child.kind) {
					return child;
				}
			}
			child = child.nextSibling;
		}
		return null;
	}

	public abstract void onEnter();

	public abstract void onExit();

	/**
	 * updateAnimation calls this when a pinned node's timer completes. The node becomes hidden
	 * (bit 1); the topmost node of the transition then refreshes its subtree and tells its former
	 * parent, while any other node passes completion to its parent. A parent waiting on children
	 * (524288) keeps waiting while any child is still visible and otherwise becomes pinned, so its
	 * own timer continues the chain.
	 */
	public final void restoreNode() {
		if (this.hasStyleBits(8)) {
			this.setStyleFlag(1, true);
			this.setStyleFlag(8, false);
			if (this.hasStyleBits(16777216)) {
				final SceneNode old = this.parent;
				this.refreshNode();
				if (old != null) {
					old.onChildRemoved(this);
				}
			} else {
				this.parent.restoreNode();
			}
		} else if (this.hasStyleBits(524288)) {
			this.setStyleFlag(524288, false);
			for (SceneNode child = this.firstChild; child != null; child = child.nextSibling) {
				if (!child.hasStyleBits(1)) {
					this.setStyleFlag(524288, true);
				}
			}
			if (!this.hasStyleBits(524288)) {
				this.setStyleFlag(8, true);
			}
		}
	}

	/**
	 * Clears the active state throughout this subtree, marks it hidden, and drops the drawable bit
	 * unless state bit 64 keeps it. It also removes finished removable children (the same test as
	 * onChildRemoved), runs onUpdate and clears the transition-top bit.
	 */
	public final void refreshNode() {
		this.setStyleFlag(1, true);
		this.setStyleFlag(2, false);
		if (!this.hasStateBits(64)) {
			this.setStyleFlag(64, false);
		}
		SceneNode child = this.firstChild;
		while (child != null) {
			child.refreshNode();
			if (child.hasStateBits(1024) && child.weight <= 1
					&& !child.isDrawable()) {
				// removeSibling already returns the following sibling
				child = this.removeSibling(child);
				continue;
			}
			child = child.nextSibling;
		}
		// 0x1000 is the bit set by requestLayout.
		if ((this.styleFlags & 0x1000) != 0) {
			this.requestRedraw();
		}
		this.onUpdate();
		if (this.hasStyleBits(16)) {
			this.setStyleFlag(16, false);
			Widget.flushFlags();
		}
		if (this.hasStyleBits(16777216)) {
			this.setStyleFlag(16777216, false);
		}
	}

	public abstract void onUpdate();

	/**
	 * updateAnimation calls this when a marked node's countdown ends, and the node becomes active.
	 * If children are waiting (1048576), they are released into their own marked phase; otherwise
	 * the parent is told this node is done, and a root starts selection polling instead.
	 */
	public final void pressNode() {
		this.setStyleFlag(260, false);
		this.setStyleFlag(2, true);
		SceneNode child = this.firstChild;
		if (this.hasStyleBits(1048576)) {
			while (child != null) {
				if (child.hasStyleBits(256)) {
					child.releaseNodeFlags();
				}
				child = child.nextSibling;
			}
		} else if (this.parent != null) {
			this.parent.releaseNode(this);
		} else {
			this.pollSelection(true);
		}
	}

	/**
	 * Moves a waiting node (256) into the marked phase and clears its hidden bit, as
	 * layoutChildren does directly for a topmost node.
	 */
	public final void releaseNodeFlags() {
		this.setStyleFlag(257, false);
		this.setStyleFlag(4, true);
	}

	/**
	 * Called for a child that has finished its marked phase. While this node tracks children
	 * (1048576), it keeps that bit only while some child is still marked; when the last one
	 * finishes, completion passes upward or, at the root, selection is polled. Otherwise selection
	 * is polled in the finished child alone.
	 */
	public final void releaseNode(final SceneNode node) {
		this.onChildAdded(node);
		if (this.hasStyleBits(1048576)) {
			this.setStyleFlag(1048576, false);
			for (SceneNode child = this.firstChild; child != null; child = child.nextSibling) {
				if (child.hasStyleBits(4)) {
					this.setStyleFlag(1048576, true);
				}
			}
			if (!this.hasStyleBits(1048576)) {
				if (this.parent != null) {
					this.parent.releaseNode(this);
				} else {
					this.pollSelection(true);
				}
			}
		} else {
			node.pollSelection(node.childIndex == this.focusIndex);
		}
	}

	public abstract void onChildAdded(final SceneNode child);

	/**
	 * Advances the transition clock by delta for this node, its children and its following
	 * siblings; a node without the bounce state jumps straight to the end of its phase. The end
	 * action (restoreNode when pinned, pressNode when marked) runs when the timer is already at
	 * its end on entry, so a bouncing node triggers it on the call after the timer gets there.
	 */
	public final void updateAnimation(final int delta) {
		if (this.isPinned()) {
			if (!this.isBouncing()) {
				this.timer = this.duration;
				this.alpha = 256;
			}
			if (this.timer >= this.duration) {
				this.restoreNode();
			}
			this.timer += delta;
			if (this.timer >= this.duration) {
				this.timer = this.duration;
				this.alpha = 256;
			}
		}
		if (this.isMarked()) {
			if (!this.isBouncing()) {
				this.timer = 0;
				this.alpha = 0;
			}
			if (this.timer <= 0) {
				this.alpha = 0;
				this.timer = 0;
				this.pressNode();
			}
			this.timer -= delta;
			if (this.timer <= 0) {
				this.timer = 0;
				this.alpha = 0;
			}
		}
		if (this.isBouncing() && (this.isMarked() || this.isPinned())) {
			// Eases alpha along a cubic: t is the timer scaled to 0 to 256 and ft is scaled to 0
			// to 77, where (3ft² >> 8) - (2ft³ >> 16) reaches 56 at the end, so dividing by 56
			// maps it back to 0 to 256. At t = 128, ft = 38, f = 16 - 1 = 15 and alpha = 3840 / 56
			// = 68; at t = 256, f = 69 - 13 = 56 and alpha = 256.
			final int t = this.timer * 256 / this.duration;
			final int ft = (t * 77 >> 8) + 0;
			final int f = (3 * (ft * ft) >> 8) - (2 * (ft * ft * ft) >> 16) - 0;
			this.alpha = (f << 8) / 56;
		}
		// Selected, active nodes and nodes with state bit 256 count timeLeft down to 0 (-1 means
		// no countdown) and receive onDrag.
		if ((this.isSelected() && this.isActive())
				|| this.hasStateBits(256)) {
			if (this.timeLeft != -1) {
				this.timeLeft -= delta;
				if (this.timeLeft < 0) {
					this.timeLeft = 0;
				}
			}
			this.onDrag(delta);
		}
		if (this.firstChild != null) {
			this.firstChild.updateAnimation(delta);
		}
		if (this.nextSibling != null) {
			this.nextSibling.updateAnimation(delta);
		}
	}

	/**
	 * Swaps the image this node shows: releases the old slot and acquires the new one, turning
	 * each code's slot index into a one-bit mask, then grows width and height to at least the
	 * image size. Passing the current code does nothing; -1 only releases.
	 */
	public final void attachImage(final int sprite, final int variant, final int unused) {
		if (sprite == this.currentImage) {
			return;
		}
		if (this.currentImage != -1 || sprite == -1) {
			// 0xFFFFFFF strips the group bits (28 and up) to leave the slot index for the shift.
			this.release(this.currentImage & 0x70000000
					| 1 << (this.currentImage & 0xFFFFFFF));
		}
		this.currentImage = sprite;
		this.currentArg = variant;
		if (sprite != -1) {
			this.acquire(sprite & 0x70000000 | 1 << (sprite & 0xFFFFFFF));
			if (this.width < getSpriteWidth(sprite)) {
				this.width = getSpriteWidth(sprite);
			}
			if (this.height < getSpriteHeight(sprite)) {
				this.height = getSpriteHeight(sprite);
			}
		}
	}

	/**
	 * With last false, walks to the end of the sibling chain and appends node there with
	 * childIndex one past the previous last; with last true, splices node directly after this node
	 * without renumbering.
	 */
	private void insertBefore(final SceneNode node, final boolean last) {
		if (this.nextSibling != null) {
			if (!last) {
				this.nextSibling.insertBefore(node, false);
			} else {
				node.nextSibling = this.nextSibling;
				node.prevSibling = this;
				node.parent = this.parent;
				this.nextSibling.prevSibling = node;
				this.nextSibling = node;
			}
		} else {
			node.prevSibling = this;
			node.parent = this.parent;
			this.nextSibling = node;
			this.nextSibling.childIndex = this.childIndex + 1;
		}
	}

	/**
	 * last false appends node to the end of the child list, last true puts it in front as the new
	 * first child, and an empty list gets node at index 0. With updateFocus, an enabled node
	 * becomes the focused child.
	 */
	public final void insertChild(final SceneNode node, final boolean last, final boolean updateFocus) {
		if (this.firstChild != null) {
			if (!last) {
				this.firstChild.insertBefore(node, false);
			} else {
				node.nextSibling = this.firstChild;
				node.parent = this;
				this.firstChild.prevSibling = node;
				this.firstChild = node;
			}
		} else {
			node.parent = this;
			(this.firstChild = node).childIndex = 0;
		}
		if (updateFocus
				&& node.isEnabled()) {
			this.focusIndex = node.childIndex;
		}
	}

	/**
	 * Moves the style bit 32 state. Backward on a node holding it fails if the node is focusable,
	 * active and its priority exceeds threshold; otherwise every child must move backward first,
	 * then onEnter runs and the bit is cleared. Forward on a node without the bit moves its parent
	 * chain forward first, then runs onExit and sets the bit. Forward on a node holding it moves
	 * back any child that holds it. Other combinations succeed without change.
	 */
	public final boolean tryMove(final boolean isForward, final int threshold) {
		if (this.hasChildren() && !isForward) {
			if (this.isFocusable() && this.isActive()
					&& this.priority > threshold) {
				return false;
			}
			for (SceneNode child = this.firstChild; child != null; child = child.nextSibling) {
				if (!child.tryMove(false, threshold)) {
					return false;
				}
			}
			this.onEnter();
			this.setStyleFlag(32, isForward);
		} else if (!this.hasChildren() && isForward) {
			// Ancestors take the bit first, and an ancestor already holding it clears it from
			// those of its children that hold it; a refusal anywhere up the chain leaves this node
			// unchanged.
			if (this.parent != null && !this.parent.tryMove(isForward, threshold)) {
				return false;
			}
			this.onExit();
			this.setStyleFlag(32, isForward);
			layoutDirty = true;
		} else if (this.hasChildren() && isForward) {
			for (SceneNode child = this.firstChild; child != null; child = child.nextSibling) {
				if (child.hasChildren()
						&& !child.tryMove(false, threshold)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Routes a key (dir) through the tree. Keys 12 and 13 give 0 while RootScene's top or bottom
	 * bar has variant -1. A node in a transition phase or blocked answers 0x4000000 at once,
	 * without asking its siblings. An active node with bit 32 or state bit 32768 asks its children
	 * first and calls hitTest only if none handled the key; a nonzero result goes through
	 * getPriorityFor. Siblings are then asked, and their result replaces this one, unless it
	 * carries 0x1000000.
	 */
	public final int computeHit(final int dir, final int value, final boolean wrapping) {
		if (dir == 12 && RootScene.topBar.variant == -1) {
			return 0;
		}
		if (dir == 13
				&& RootScene.bottomBar.variant == -1) {
			return 0;
		}
		int result = 0;
		if (this.isMarked() || this.isPinned() || this.isBlocked()) {
			result |= 0x4000000;
			return result;
		}
		if (this.isActive()
				&& (this.hasChildren() || this.hasStateBits(32768))) {
			if (this.firstChild != null) {
				result = this.firstChild.computeHit(dir, value, wrapping);
			}
			// When wrapping is true, hitTest runs only with state bit 128; state bit 4 is always
			// required, and typeFlags is tested with the raw key while hitTest receives the
			// remapped one.
			if (result == 0 && (!wrapping || this.hasStateBits(128))
					&& this.hasStateBits(4)) {
				final int mapped = this.remapKind(dir);
				if (this.isFlagSet(dir)) {
					result = this.hitTest(mapped, value, wrapping);
				}
			}
			// State bit 131072 stops the sibling search for every key except 13.
			if (this.hasStateBits(131072) && dir != 13) {
				result |= 0x1000000;
			}
			if (result != 0) {
				result = this.getPriorityFor(result);
			}
		}
		if ((result & 0x1000000) == 0 && this.nextSibling != null) {
			result = this.nextSibling.computeHit(dir, value, wrapping);
		}
		return result;
	}

	public abstract int hitTest(final int key, final int amount, final boolean repeat);

	public abstract int getPriorityFor(final int hit);

	public abstract void onDrag(final int delta);

	/**
	 * Paints this node, its children and every following sibling. The position starts as the
	 * parent origin plus the offset, may be shifted or squashed by the bounce effect scaled by
	 * alpha, and is then anchored. Children are painted relative to the resulting screen position
	 * minus the scroll, while siblings reuse the parent origin. Any exception is printed and ends
	 * painting of this node and its remaining siblings for the frame.
	 */
	public final void paintNode(final Graphics g, final int parentX, final int parentY, final int clipW, final int clipH, boolean parentDirty) {
		try {
			int x = parentX + this.offsetX;
			int y = parentY + this.offsetY;
			this.drawWidth = this.width;
			this.drawHeight = this.height;
			final int savedW = MainCanvas.screenWidth;
			this.screenX = x;
			this.screenY = y;
			if (this.isHighlightedNode()) {
				this.pendingDraw = true;
			}
			if (this.isDrawable()) {
				if (this.isBouncing()) {
					// Slide effect: the pixel amount times alpha / 256 along x (0x2000000) or y
					// (0x4000000). An amount of 100 at alpha 128 moves 50 pixels, in the negative
					// direction when 0x100000 is set.
					if ((this.extraFlags & 0x20000000) != 0) {
						if ((this.extraFlags & 0x2000000) != 0) {
							final int val = this.getExtraValue();
							if ((this.extraFlags & 0x100000) != 0) {
								x -= val * this.alpha >> 8;
							} else {
								x += val * this.alpha >> 8;
							}
						} else if ((this.extraFlags & 0x4000000) != 0) {
							final int val = this.getExtraValue();
							if ((this.extraFlags & 0x100000) != 0) {
								y -= val * this.alpha >> 8;
							} else {
								y += val * this.alpha >> 8;
							}
						}
						this.screenY = y;
						this.screenX = x;
					} else if ((this.extraFlags & 0x40000000) != 0) {
						// The squash keeps the visible strip centred: height 40 at alpha 64 gives
						// drawHeight 30 and screenY = y + 20 - 15.
						this.drawHeight = this.height - (this.height * this.alpha >> 8);
						this.screenY = y + (this.height >> 1) - (this.drawHeight >> 1);
						this.screenX = x;
					} else if ((this.extraFlags & Integer.MIN_VALUE) != 0) {
						this.drawHeight = this.height;
						this.screenY = y;
						this.screenX = x;
					} else if ((this.extraFlags & 0x10000000) != 0
							&& !this.hasStyleBits(2)) {
						// This offset applies only while the node is not active.
						this.screenY = y + this.getExtraValue();
						this.screenX = x + this.getExtraValue();
					}
				}
				// Anchoring uses the full width and height, even when drawHeight was reduced.
				if ((this.anchor & 0x1) != 0) {
					this.screenX -= this.width >> 1;
				} else if ((this.anchor & 0x8) != 0) {
					this.screenX -= this.width;
				}
				if ((this.anchor & 0x2) != 0) {
					this.screenY -= this.height >> 1;
				} else if ((this.anchor & 0x20) != 0) {
					this.screenY -= this.height;
				}
				if (this.isDrawable()) {
					if (this.hasBackdrop()) {
						drawBackdrop(g, this.screenX, this.screenY, this.drawWidth, this.drawHeight);
						drawBackdrop(g, this.screenX, this.screenY, this.drawWidth, this.drawHeight);
					}
					// Nothing inside is painted when pushClip returns false, and popClip runs only
					// after a successful push.
					if (BitmapFont.pushClip(g, this.screenX, this.screenY, this.drawWidth, this.drawHeight)) {
						// Subclass content is drawn at the unanchored origin, and its dirty flag
						// combines this node's pendingDraw with the parent's.
						this.paintChildren(g, x, y, this.pendingDraw | parentDirty);
						if (this.firstChild != null) {
							int cx = 0;
							int cy = this.scrollX;
							// scrollX scrolls vertically by default; a kind 2 node whose ListMenu
							// flags include 0x10 scrolls horizontally instead. Only ListMenu nodes
							// may use kind 2, or this cast throws.
							if (this.kind == 2 && (((ListMenu) this).flags & 0x10) != 0) {
								cx = this.scrollX;
								cy = 0;
							}
							this.firstChild.paintNode(g, this.screenX - cx, this.screenY - cy, this.width, this.height, parentDirty | this.pendingDraw);
						}
						this.paintOverlay(g);
						BitmapFont.popClip(g);
					}
				}
			}
			this.pendingDraw = false;
			if (this.nextSibling != null) {
				// Siblings receive the screen width as clip width and the parent origin, not this
				// node's position.
				this.nextSibling.paintNode(g, parentX, parentY, savedW, clipH, parentDirty);
			}
		} catch (final Throwable ex) {
			ex.printStackTrace();
		}
	}

	public abstract void paintChildren(final Graphics g, final int x, final int y, final boolean dirty);

	public abstract void paintOverlay(final Graphics g);

	/**
	 * Brings pending images up to date first, so slot 8 is loaded, then tiles it in one column at
	 * x from y until y + h is reached, inside the clip. With h = 100 and a 40-pixel tile it draws
	 * at y, y + 40 and y + 80.
	 */
	public static final void drawBackdrop(final Graphics g, final int x, final int y, final int w, final int h) {
		if (hasPendingLoads()) {
			refreshImages();
		}
		BitmapFont.intersectClip(g, x, y, w, h);
		int tileH = sprites[8].getHeight();
		for (int yy = y; yy < y + h; yy += tileH) {
			g.drawImage(sprites[8], x, yy, 0);
		}
	}

	/**
	 * Brings each group's loaded slots in line with the counts: a slot with a positive count that
	 * is not loaded gets loaded, and a loaded slot whose count fell to zero is dropped. A group is
	 * scanned only when its wanted and loaded masks differ. Returns the time taken in
	 * milliseconds.
	 */
	public static final int refreshImages() {
		collectGarbage();
		final long startTime = System.currentTimeMillis();
		if (sprites == null) {
			sprites = new Image[26];
		}
		if (faceSprites == null) {
			faceSprites = new Image[20];
		}
		if (uiSprites == null) {
			uiSprites = new Image[13];
		}
		if ((wantedMaskA & loadedMaskA) != wantedMaskA
				|| (wantedMaskA & loadedMaskA) != loadedMaskA) {
			for (int i = 0; i < 26; ++i) {
				if ((loadedMaskA & 1 << i) == 0 && refCountsA[i] > 0) {
					if (loadSprite(0x40000000 | i)) {
						loadedMaskA |= 1 << i;
					} else {
						// A failed group A load is removed from the wanted mask, so
						// hasPendingLoads stops reporting it while its count stays.
						wantedMaskA &= ~(1 << i);
					}
				} else if ((loadedMaskA & 1 << i) != 0 && refCountsA[i] == 0) {
					if (sprites == null) {
						break;
					}
					sprites[i] = null;
					collectGarbage();
					loadedMaskA &= ~(1 << i);
				}
			}
		}
		if ((wantedMaskB & loadedMaskB) != wantedMaskB
				|| (wantedMaskB & loadedMaskB) != loadedMaskB) {
			for (int i = 0; i < 22; ++i) {
				if ((loadedMaskB & 1 << i) == 0 && refCountsB[i] > 0) {
					if (loadSprite(0x20000000 | i)) {
						loadedMaskB |= 1 << i;
					} else {
						// A failed group B load leaves the wanted bit set, so the masks still
						// differ and the next call tries again.
						loadedMaskB &= ~(1 << i);
					}
				} else if ((loadedMaskB & 1 << i) != 0 && refCountsB[i] == 0) {
					if (faceSprites == null) {
						break;
					}
					faceSprites[i] = null;
					collectGarbage();
					loadedMaskB &= ~(1 << i);
				}
			}
		}
		if ((wantedMaskC & loadedMaskC) != wantedMaskC
				|| (wantedMaskC & loadedMaskC) != loadedMaskC) {
			for (int i = 0; i < 13; ++i) {
				if ((loadedMaskC & 1 << i) == 0 && refCountsC[i] > 0) {
					if (loadSprite(0x10000000 | i)) {
						loadedMaskC |= 1 << i;
					} else {
						// Same retry behaviour as group B.
						loadedMaskC &= ~(1 << i);
					}
				} else if ((loadedMaskC & 1 << i) != 0 && refCountsC[i] == 0) {
					if (uiSprites == null) {
						break;
					}
					uiSprites[i] = null;
					collectGarbage();
					loadedMaskC &= ~(1 << i);
				}
			}
		}
		final long elapsed = System.currentTimeMillis() - startTime;
		return (int) elapsed;
	}

	/**
	 * Takes a group bit plus a slot index, unlike acquire's bitmask; a slot not yet loaded by
	 * refreshImages is skipped silently.
	 */
	public static final void drawSprite(final Graphics g, 
			final int sprite, final int x, final int y, final int anchor) {
		final int index = sprite & -0x70000001;
		if ((sprite & 0x40000000) != 0) {
			if ((loadedMaskA & 1 << index) != 0) {
				g.drawImage(sprites[index], x, y, anchor);
			}
		} else if ((sprite & 0x20000000) != 0) {
			if ((loadedMaskB & 1 << index) != 0) {
				g.drawImage(faceSprites[index], x, y, anchor);
			}
		} else if ((sprite & 0x10000000) != 0
				&& (loadedMaskC & 1 << index) != 0) {
			g.drawImage(uiSprites[index], x, y, anchor);
		}
	}
}
