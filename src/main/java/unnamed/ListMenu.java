/*
 * Builds a menu node whose items come from the itemTable row whose first cell matches the menu id;
 * the later code uses the inherited variant as that id. The constructor reads the row's flag word
 * and the starting selection. onLayout creates the ListMenuItem children through layoutItems, and
 * isReady then stacks their offsets and sizes the viewport. hitTest sends input either to a direct
 * scrollX change or to moveNext/movePrev, which go through select. onDrag animates scrollX between
 * selected and focus and runs the auto-scroll. Most methods share selected, focus, count,
 * totalSize, scrollX and flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListMenu extends SceneNode {

    /**
     * -1 means nothing is selected, and getSelected then returns null; the constructor overwrites
     * it with 0 or a stored choice.
     */
    public int selected = -1;
    /**
     * Number of items actually added by addItem; slots rejected by ListMenuItem.isEnabled are
     * skipped, so this can be smaller than getItemCount, and itemAt wraps indices by this value.
     */
    public int count;

    /**
     * Head of the sibling chain that every loop walks through nextSibling; set by the first
     * addItem call.
     */
    public ListMenuItem firstItem;

    private TextInput background;

    /**
     * Sum of item extents plus spacing along the list axis; starts at 0 and is accumulated in
     * isReady.
     */
    private int totalSize;

    /**
     * Extra pixels added between neighbouring items, not after the last one.
     */
    private int spacing;

    /**
     * Elapsed milliseconds of a move animation (0 to 333), but the auto-scroll in onDrag reuses it
     * as a direction sign, 1 forward and -1 back.
     */
    private int animTime = 0;

    /**
     * Window size minus one used by relayoutForward/relayoutBackward: 0 with flag 0x80, 2 with
     * flag 0x100.
     */
    private int gap = -1;

    // scrolling animation only runs while lock == 0
    private int lock = 0;

    // target index of the current move, may differ from selected during animation
    public int focus;

    // behaviour bitmask taken from itemTable
    public int flags;

    public final void onEnter() {
    }

    public final void onExit() {
    }

    // rows: menu id, behaviour flags, item ids
    public static final int itemTable[][] = {
        { 0, 541282, 1, 3, 41, 5, 36, 6, 7, 8 },
        { 2, 541282, 9, 10 },
        { 4, 541282, 13, 108, 14, 15, 103, 16, 48, 17 },
        { 5, 541282, 18, 19, 22, 20, 21, 23, 24, 25 },
        { 6, 541282, 28, 26, 27 },
        { 13, 541282, 29, 30 },
        { 8, 541282, 39, 37, 38 },
        { 9, 541282, 40 },
        { 40, 533090, 40 },
        { 11, 9183448, 57 },
        { 12, 541282, 46, 47 },
        { 21, 541282, 101, 64, 89, 105, 59, 13, 14, 15, 78, 60 },
        { 24, 541282, 58, 61, 62 },
        { 25, 541282, 58, 63 },
        { 26, 541282, 58, 109 },
        { 26, 541282, 76, 74, 60 },
        { 20, 9183448, 65 },
        { 27, 546, 66 },
        { 28, 541282, 102, 70 },
        { 17, 541282, 71 },
        { 37, 16930, 104 },
        { 18, 16930, 72 },
        { 30, 541282, 80, 81, 82, 83, 84, 87, 79, 86, 88, 94 },
        { 32, 541282, 99 },
        { 35, 9314644, 97 },
        { 33, 9314644, 95 },
        { 34, 9314644, 96 },
        { 36, 9314644, 98 },
        { 38, 16781858, 49, 50, 51, 52, 53 },
        { 14, 9183448, 55 },
        { 16, 9183448, 56 },
        { 39, 541282, 9, 10 },
        { 41, 541282, 106, 107 }
    };

    /**
     * The factory takes (x, y, w, h, align) while the private constructor takes (x, y, align, w,
     * h); the reordering here keeps callers independent of that.
     */
    public static final ListMenu create(int menuId, int x, int y, int w, int h, int align) {
        return new ListMenu(menuId, x, y, align, w, h);
    }

    private ListMenu(int menuId, int x, int y, int align, int w, int h) {
        // The menu id passed to super is what the switch below and layoutItems read back as
        // variant.
        super(menuId, 2, x, y, w, h, align);
        totalSize = 0;
        scrollX = 0;
        selected = 0;
        // getItemFlags indexes the table with indexOf's result directly, so the id must exist in
        // itemTable; indexOf returns the first match, so for id 26 the row ending in 58, 109 is
        // the one used.
        flags = getItemFlags(menuId);
        // Flag 0x20000 turns on 5 pixels of spacing, which isReady and adjustOffset add per item.
        spacing = (flags & 0x20000) != 0 ? 5 : 0;
        typeFlags = 537547044;
        // For horizontal lists (flag 0x10) the XOR flips the bits 0xF0154 of the type flags set
        // just above.
        if ((flags & 0x10) != 0) {
            typeFlags ^= 0xF0154;
        }
        if ((flags & 0x80) != 0) {
            gap = 0;
        } else if ((flags & 0x100) != 0) {
            gap = 2;
        }
        setExtra(708837376, MainCanvas.screenWidth);
        setStateFlag(69764, true);
        // Auto-scrolling lists (flag 0x1000000) clear state flag 65536 after it was set with the
        // others.
        if ((flags & 0x1000000) != 0) {
            setStateFlag(65536, false);
        }
        count = 0;
        // some menus start on a stored choice
        switch (variant) {
            case 14:
                selected = Options.lastChallenge;
                return;
            case 33:
            case 35:
            case 36:
                selected = Options.lastCharacter;
                return;
            case 41:
                if (!Options.soundEnabled) {
                    selected = 1;
                    return;
                }
                break;
            default:
                selected = 0;
                break;
        }
    }

    public final int computeSize() {
        return 0;
    }

    /**
     * Linear search over the first column; returns -1 for an unknown id, which every caller then
     * uses as an array index.
     */
    private static int indexOf(int menuId) {
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i][0] == menuId) return i;
        }
        return -1;
    }

    /**
     * Menus that repeat one item id (see getItemValue) get a fixed slot count here; 37 and 18 take
     * it from ScoreTable.current.type. Other menus use the row length minus the id and flag cells,
     * e.g. menu 0 has 10 cells, so 8 slots.
     */
    private static int getItemCount(int menuId) {
        switch (menuId) {
            case 20: return 8;
            case 16: return 3;
            case 37:
            case 18: return ScoreTable.current.type;
            case 32: return 4;
            case 9:
            case 40: return 5;
            case 11: return 0x15;
            case 17:
            case 14: return 0xF;
            case 27: return 0xA;
            case 36:
            case 35:
            case 33:
            case 34: return 0xA;
            default: break;
        }
        return itemTable[indexOf(menuId)].length - 2;
    }

    private static int getItemFlags(int menuId) {
        return itemTable[indexOf(menuId)][1];
    }

    /**
     * Items are built only when style bit 8388608 is unset, so an already-built menu is not filled
     * twice; flag 4 also acquires a resource before the redraw request.
     */
    public final void onLayout() {
        if (!hasStyleBits(8388608)) {
            layoutItems();
        }
        if ((flags & 4) != 0) {
            acquire(0x40008000);
        }
        setStyleFlag(8192, true);
        requestRedraw();
    }

    /**
     * Flag 64 makes input move the selection, wrapping at both ends; without it hitTest only
     * shifts scrollX.
     */
    public final boolean isWrap() {
        return (flags & 64) != 0;
    }

    /**
     * Bits 0x700000 hold the direction of a running move animation: moveNext sets 0x100000,
     * movePrev sets 0x200000, and onDrag clears them when the move ends.
     */
    private boolean isFlipping() {
        return (flags & 0x00700000) != 0;
    }

    /**
     * Flag 0x800000 makes moves animate in onDrag instead of selecting at once.
     */
    private boolean isScrolling() {
        return (flags & 0x00800000) != 0;
    }

    /**
     * Wraps at most one lap, so with count 5 an index of -1 maps to 4 and 6 maps to 1; an index
     * still out of range, or one no child carries, returns null.
     */
    private ListMenuItem itemAt(int index) {
        if (index >= count) {
            index -= count;
        } else if (index < 0) {
            index += count;
        }
        ListMenuItem item = firstItem;
        while (item != null) {
            if (item.childIndex == index) {
                return item;
            }
            item = (ListMenuItem) item.nextSibling;
        }
        return null;
    }

    /**
     * Finds the item whose childIndex equals selected; if none matches, the loop ends with item
     * null and that null is returned.
     */
    public final ListMenuItem getSelected() {
        if (selected == -1) return null;
        ListMenuItem item = firstItem;
        while (item != null) {
            if (item.childIndex == selected) return item;
            item = (ListMenuItem) item.nextSibling;
        }
        return item;
    }

    /**
     * count is read before it is incremented, so it matches the count that layoutItems passed to
     * this item's constructor; the item at the selected position is inserted with the last flag
     * true. Non-wrapping lists clear state bits 0x05 on every item.
     */
    private void addItem(ListMenuItem item) {
        if (firstItem == null) {
            firstItem = item;
        }
        if (!isWrap()) {
            item.setStateFlag(0x05, false);
        }
        if (count == selected) {
            insertChild(item, false, true);
        } else {
            insertChild(item, false, false);
        }
        count++;
    }

    /**
     * Walks every slot of the menu, resolving its item id and skipping disabled ones. Each item
     * gets a size and anchor from the flags, and the visible window is laid out at the end unless
     * flag 512 is set.
     */
    private void layoutItems() {
        int n = getItemCount(variant);
        for (int i = 0; i < n; i++) {
            int id = getItemValue(variant, i);
            if (!ListMenuItem.isEnabled(id, variant, i)) continue;
            int x = 0, y = 0;
            // Items get the full width only in vertical lists (flag 32) or with flag 128, and the
            // full height only in horizontal lists or with flag 128; otherwise the size is 0.
            int w = ((flags & 32) == 0 && (flags & 128) == 0) ? 0 : width;
            int h = (((flags & 32) != 0) && (flags & 128) == 0) ? 0 : height;
            int anchor;
            // Horizontal anchor is 4, 1 or 8 by flags 4096 and 8192; vertical anchor is 2 with
            // flag 32768, else 16. In vertical lists a centred or right anchor moves x by half or
            // all of w (w 100 with flag 8192 gives anchor 1, x 50).
            if ((flags & 32) != 0) {
                if ((flags & 4096) != 0) {
                    anchor = 4;
                } else if ((flags & 8192) != 0) {
                    anchor = 1;
                    x += w >> 1;
                } else {
                    anchor = 8;
                    x += w;
                }
                if ((flags & 32768) != 0) {
                    anchor |= 2;
                } else {
                    anchor |= 16;
                }
            } else {
                if ((flags & 4096) != 0) {
                    anchor = 4;
                } else if ((flags & 8192) != 0) {
                    anchor = 1;
                } else {
                    anchor = 8;
                }
                // In horizontal lists the vertical centring moves y by half the item height
                // instead.
                if ((flags & 32768) != 0) {
                    anchor |= 2;
                    y += h >> 1;
                } else {
                    anchor |= 16;
                }
            }
            ListMenuItem item;
            if ((flags & 32) != 0) {
                item = new ListMenuItem(id, count, flags, x, y, w, h, anchor);
            } else {
                item = new ListMenuItem(id, count, flags, x, y, w, h, anchor);
            }
            addItem(item);
            // Flag 512 clears state 512 on each item and, below, skips the initial window layout.
            if ((flags & 512) != 0) {
                item.setStateFlag(512, false);
            }
        }
        if ((flags & 512) == 0) {
            relayoutForward(selected);
        }
    }

    // lays out the gap + 1 items around startIndex
    private void relayoutForward(int startIndex) {
        // The walk starts gap/2 before startIndex and wraps through zero: with gap 2, count 5 and
        // start 0 it lays out items 4, 0 and 1.
        int remaining = gap + 1;
        int idx = startIndex - (gap >> 1);
        int done = 0;
        if (idx < 0) idx = count + idx;
        ListMenuItem item = itemAt(idx);
        while (item != null) {
            item.layoutChildren(0);
            idx++;
            if (++done == remaining) break;
            if (idx >= count) idx = 0;
            item = itemAt(idx);
        }
    }

    // relayouts the items outside the window around startIndex
    private void relayoutBackward(int startIndex) {
        // The window is startIndex ± gap/2, wrapped into range; the loop touches every item from
        // end+1 up to begin-1. With gap 2, count 5 and start 0, end is 1 and begin 4, so items 2
        // and 3 are relaid.
        int end = startIndex + (gap >> 1);
        int begin = startIndex - (gap >> 1);
        if (end + 1 >= count) end -= count;
        if (begin < 0) begin += count;
        int idx = end + 1;
        ListMenuItem item = itemAt(idx);
        while (idx != begin) {
            item.relayoutChildren(0);
            idx++;
            if (idx == begin) break;
            if (idx >= count) idx = 0;
            item = itemAt(idx);
        }
    }

    /**
     * Calls onSelect on every item in chain order.
     */
    public final void refresh() {
        ListMenuItem item = firstItem;
        while (item != null) {
            item.onSelect();
            item = (ListMenuItem) item.nextSibling;
        }
    }

    /**
     * Returns the requested type unchanged as the priority.
     */
    public final int getPriorityFor(int type) {
        return type;
    }

    /**
     * When any of flags 0xE is set, stacks items along the axis: vertical lists set offsetY,
     * horizontal ones offsetX, starting at half the viewport with flag 0x40000. Each extent is
     * ListMenuItem.getGroup if positive, otherwise the node size. Three items of height 20 with
     * spacing 5 get offsets 0, 25, 50 and totalSize 70.
     */
    public final boolean isReady() {
        ListMenuItem item = firstItem;
        while (item != null) {
            if ((flags & 0xE) != 0) {
                if ((flags & 0x20) != 0) {
                    int baseY = 0;
                    if ((flags & 0x40000) != 0) {
                        baseY = height >> 1;
                    }
                    int itemH = ListMenuItem.getGroup(item.variant);
                    if (itemH <= 0) {
                        itemH = item.height;
                    }
                    item.offsetY = baseY + totalSize;
                    totalSize += itemH;
                } else if ((flags & 0x10) != 0) {
                    int baseX = 0;
                    if ((flags & 0x40000) != 0) {
                        baseX = width >> 1;
                    }
                    int itemW = ListMenuItem.getGroup(item.variant);
                    if (itemW <= 0) {
                        itemW = item.width;
                    }
                    // Flag 0x80 makes each horizontal item step a full viewport width.
                    if ((flags & 0x80) != 0) {
                        itemW = width;
                    }
                    item.offsetX = baseX + totalSize;
                    totalSize += itemW;
                }
            }
            item = (ListMenuItem) item.nextSibling;
            if (item != null) {
                totalSize += spacing;
            }
        }
        // If the content fits, the viewport shrinks to it. Centred lists with bits 0xC hold gap+1
        // items plus gap/2 spacings: height 20, gap 2, spacing 5 gives 65. Otherwise the viewport
        // loses two units and moves down one, the same unit paintChildren uses to place its
        // arrows.
        if ((flags & 0x20) != 0) {
            if (totalSize <= height) {
                height = totalSize;
            } else if ((flags & 0x40000) != 0) {
                if ((flags & 0xC) != 0) {
                    if (height == 0) {
                        height = ListMenuItem.getGroup(firstItem.variant);
                    }
                    height = height * (gap + 1) + (gap >> 1) * spacing;
                }
            } else {
                height -= MathUtil.unit() * 2;
                offsetY += MathUtil.unit();
            }
            if ((flags & 0x40000) != 0) {
                // Centred lists start with scrollX at minus half the height.
                scrollX = -(height >> 1);
            }
            // The auto-scroll lasts 100 ms per pixel of overflow: 30 pixels give a duration of
            // 3000 ms; animTime 1 starts it forward.
            if ((flags & 0x01000000) != 0) {
                int overflow = totalSize - height;
                if (overflow > 0) {
                    animTime = 1;
                    duration = (overflow * 1000) / 10;
                }
            }
        } else {
            // Horizontal centred lists hold gap+1 items plus gap full spacings: width 40, gap 2,
            // spacing 5 gives 130.
            if (totalSize <= width) {
                width = totalSize;
            } else if ((flags & 0x40000) != 0 && (flags & 0xC) != 0) {
                if (width == 0) {
                    width = ListMenuItem.getGroup(firstItem.variant);
                }
                width = width * (gap + 1) + gap * spacing;
            }
        }
        // Flags 0x84 position the initial selection through select, which may recenter and
        // relayout. The method always reports ready.
        if ((flags & 0x84) != 0) {
            select(selected);
        }
        return true;
    }

    /**
     * Only the selected item is moved again, with this node's priority.
     */
    public final void refreshItem(ListMenuItem item) {
        if (item.childIndex == selected) {
            item.tryMove(false, priority);
        }
    }

    /**
     * Destroys the first child, the item chain and the background, nulling each so a second call
     * does nothing.
     */
    public final void onDispose() {
        if (firstChild != null) {
            firstChild.destroy();
            firstChild = null;
        }
        if (firstItem != null) {
            firstItem.destroy();
            firstItem = null;
        }
        if (background != null) {
            background.destroy();
            background = null;
        }
    }

    /**
     * Types 16/17 go backward and 18/19 forward. Non-wrapping lists shift scrollX by amount,
     * clamped to 0 and totalSize - height. Wrapping lists move one item per press; held-key
     * repeats move only when the list animates. Wrapping lists report 0x01000000 for every input.
     */
    public final int hitTest(int type, int amount, boolean repeat) {
        int result = 0;
        if (isFlipping()) {
            // input is swallowed while a move is animating
            return 0x01000000;
        }
        switch (type) {
            case 16:
            case 17:
                if (!isWrap()) {
                    scrollX -= amount;
                    if (scrollX < 0) scrollX = 0;
                } else if (!repeat || isScrolling()) {
                    movePrev();
                }
                result = 0x01000000;
                break;
            case 18:
            case 19:
                if (!isWrap()) {
                    scrollX += amount;
                    if (scrollX > totalSize - height) scrollX = totalSize - height;
                } else if (!repeat || isScrolling()) {
                    moveNext();
                }
                result = 0x01000000;
                break;
            default:
                break;
        }
        return result | (isWrap() ? 0x01000000 : 0);
    }

    /**
     * -1 deselects: the old item is released with tryMove(false, 0), and selected and focus both
     * become -1. Otherwise index must resolve through itemAt and parent must be set; the item is
     * fetched before selected changes, then recentred, relayouted and moved with its own priority.
     */
    private void select(int index) {
        if (index == -1) {
            if (selected == -1) return;
            getSelected().tryMove(false, 0);
            selected = -1;
            focus = -1;
            return;
        }
        ListMenuItem item = itemAt(index);
        selected = index;
        focus = selected;
        if ((flags & 0x00040000) != 0) {
            recenter();
        }
        // keep a detail panel parent in step with the selection
        int parentVariant = parent.variant;
        // A parent of kind 11 with variant 9 to 12 is cast to DetailPanel and gets the new index
        // as its header.
        if (parent.kind == 11 &&
                (parentVariant == 12 || parentVariant == 11 || parentVariant == 9 || parentVariant == 10)) {
            ((DetailPanel) parent).setHeader(selected);
        }
        if ((flags & 512) == 0) {
            relayoutBackward(selected);
        }
        focusIndex = selected;
        item.tryMove(true, item.priority);
    }

    /**
     * Releases the current item and targets the next index; with nothing selected it starts at 0.
     * Past the end, focus wraps to 0. In animating lists only the flip bits and animTime are set,
     * and onDrag later calls select(focus); other lists select at once.
     */
    private void moveNext() {
        focusIndex = -1;
        if (getSelected() != null) {
            getSelected().tryMove(false, 0);
            focus = selected + 1;
        } else {
            selected = 0;
            focus = selected;
        }
        if (focus >= count) {
            focus -= count;
            if (isScrolling()) {
                animTime = 0;
                flags = (flags & ~0x00300000) | 0x00100000;
            } else {
                select(0);
                if ((flags & 512) != 0) {
                    scrollX = 0;
                }
            }
        } else if (isScrolling()) {
            animTime = 0;
            flags = (flags & ~0x00300000) | 0x00100000;
        } else {
            select(focus);
            SceneNode focused;
            // With flag 512, scrollX is raised just enough for the new item's bottom edge to be
            // inside the viewport.
            if ((flags & 512) != 0 &&
                    (focused = getSelected()).offsetY + focused.height > height + scrollX) {
                scrollX = (focused.offsetY + focused.height) - height;
            }
        }
        // Flag 128 lays out the target item itself; flag 256 lays out the item gap/2 ahead of it,
        // the one entering the window.
        if ((flags & 128) != 0) {
            itemAt(focus).layoutChildren(0);
        } else if ((flags & 256) != 0) {
            itemAt(focus + (gap >> 1)).layoutChildren(0);
        }
    }

    /**
     * Mirror of moveNext: targets the previous index, wraps from 0 to count - 1, and starts at
     * count - 1 when nothing is selected. Animating lists also pass weight to tryMove on the
     * current item.
     */
    private void movePrev() {
        focusIndex = -1;
        if (getSelected() != null) {
            focus = selected - 1;
            getSelected().tryMove(false, 0);
        } else {
            selected = count - 1;
            focus = selected;
        }
        if (focus < 0) {
            focus += count;
            if (isScrolling()) {
                getSelected().tryMove(false, weight);
                animTime = 0;
                flags = (flags & ~0x00300000) | 0x00200000;
            } else {
                // selected is set to the target first so getSelected returns it for the scroll
                // check; select then repeats the assignment.
                selected = focus;
                SceneNode focused = getSelected();
                if (focused.offsetY + focused.height > height + scrollX) {
                    scrollX = (focused.offsetY + focused.height) - height;
                }
                select(count - 1);
            }
        } else if (isScrolling()) {
            getSelected().tryMove(false, weight);
            animTime = 0;
            flags = (flags & ~0x00300000) | 0x00200000;
        } else {
            selected = focus;
            SceneNode focused = getSelected();
            // Going backward, scrollX drops to the item's top edge if that edge is above the
            // viewport.
            if (focused.offsetY < scrollX) {
                scrollX = focused.offsetY;
            }
            select(focus);
        }
        if ((flags & 128) != 0) {
            itemAt(focus).layoutChildren(0);
        } else if ((flags & 256) != 0) {
            // Lays out the item gap/2 behind the target, the one entering the window from the
            // other side.
            itemAt(focus - (gap >> 1)).layoutChildren(0);
        }
    }

    /**
     * The selected item must exist; its offsetX is put at mid-width and scrollX reset before
     * adjustOffset places the rest.
     */
    private void recenter() {
        getSelected().offsetX = width >> 1;
        scrollX = 0;
        adjustOffset(selected);
    }

    // scrolls so the item at the given index is visible (or centred in wrap mode)
    private void adjustOffset(int index) {
        // Vertical lists with both 0x40000 and 0x80000 centre the item and move any item more than
        // half of totalSize away by totalSize + 5, so the list reads as a loop. Otherwise scrollX
        // changes only as far as needed to show the whole item.
        SceneNode item = itemAt(index);
        if ((flags & 32) != 0) {
            if ((flags & 0x000C0000) == 0x000C0000) {
                scrollX = -(height >> 1) + item.offsetY;
                for (SceneNode node = firstItem; node != null; node = (ListMenuItem) node.nextSibling) {
                    int off = (height >> 1) - scrollX + node.offsetY;
                    if (off > (totalSize >> 1)) {
                        node.offsetY -= totalSize + 5;
                    } else if (off <= -(totalSize >> 1)) {
                        node.offsetY += totalSize + 5;
                    }
                }
                return;
            }
            if (item.offsetY + item.height > height + scrollX) {
                scrollX = (item.offsetY + item.height) - height;
                return;
            }
            if (item.offsetY >= scrollX) return;
            scrollX = item.offsetY;
        } else {
            // Centred horizontal lists put the item at mid-width and walk its successors
            // cyclically, each one step further. Width 100 with a step of 30 puts the next items
            // at 80, 110 and so on. Any item more than half of totalSize to the right is moved
            // left by totalSize + spacing.
            if ((flags & 0x00040000) != 0) {
                scrollX = -(item.offsetX - scrollX) + (width >> 1);
                SceneNode neighbour = (ListMenuItem) item.nextSibling;
                if (neighbour == null) neighbour = firstItem;
                item.offsetX = width >> 1;
                int step = ListMenuItem.getGroup(item.variant);
                if (step <= 0) step = item.width;
                step += spacing;
                int nextX = item.offsetX + step;
                while (neighbour.childIndex != item.childIndex) {
                    neighbour.offsetX = nextX;
                    nextX += step;
                    if (neighbour.offsetX - item.offsetX > (totalSize >> 1)) {
                        neighbour.offsetX -= totalSize + spacing;
                    }
                    neighbour = (ListMenuItem) neighbour.nextSibling;
                    if (neighbour == null) neighbour = firstItem;
                }
                return;
            }
            // Plain horizontal case: if the right edge is visible, only a left edge before scrollX
            // moves the view; otherwise the right edge is aligned to the viewport.
            if ((item.offsetX + item.width) - width <= scrollX) {
                if (item.offsetX >= scrollX) return;
                scrollX = item.offsetX;
                return;
            }
            scrollX = (item.offsetX + item.width) - width;
        }
    }

    public final void onUpdate() {
    }

    public final void onSelected(boolean highlighted) {
    }

    public final void onReset() {
    }

    public final void onDrag(int delta) {
        // move animation between selected and focus, 333 ms long
        if (isScrolling() && lock == 0 && (paddingLeft + paddingTop) == 0) {
            if (isFlipping()) {
                animTime += delta;
                if (animTime >= 333) {
                    select(focus);
                    flags &= ~0x00700000;
                }
            }
            if (isFlipping()) {
                int start = -(height >> 1) + itemAt(selected).offsetY;
                int end = -(height >> 1) + itemAt(focus).offsetY;
                if ((flags & 0x10) != 0) {
                    start = -(width >> 1) + itemAt(selected).offsetX;
                    end = -(width >> 1) + itemAt(focus).offsetX;
                }
                scrollX = start + ((end - start) * animTime) / 333;
            }
        }

        // auto-scroll back and forth (flag 0x1000000)
        if ((flags & 0x01000000) != 0) {
            // The timer runs up to 1000 + duration and then restarts at duration going down, so
            // the list holds 1000 ms at the far end and then returns to 0. With a duration of 3000
            // that is 3 s forward, a 1 s hold and 3 s back.
            if (animTime > 0) {
                timer += delta;
                if (timer >= 1000 + duration) {
                    timer = duration;
                    animTime = -1;
                }
            } else {
                timer -= delta;
                if (timer <= 0) {
                    timer = 0;
                    animTime = 1;
                }
            }
            // scrollX is the clamped timer's share of the overflow; it is only computed while
            // content exceeds the height, so duration was set in isReady.
            if (totalSize > height) {
                int t = timer > duration ? duration : timer;
                scrollX = (t * (totalSize - height)) / duration;
            }
        }
    }

    public final void onChildAdded(SceneNode child) {
    }

    public final void onChildDetached(SceneNode child) {
    }

    public final void paintChildren(Graphics g, int bx, int by, boolean bright) {
        // Auto-scrolling lists draw no scroll arrows.
        if ((flags & 0x01000000) != 0) {
            return;
        }
        // Arrows appear only when content exceeds the viewport, one unit outside it, and each
        // shows only if there is content beyond that side; flag 0x80000 forces both.
        if ((flags & 32) != 0) {
            if (totalSize > height) {
                // upper scroll hint
                if (scrollX > 0 || (flags & 0x00080000) != 0) {
                    MathUtil.drawArrow(
                        g,
                        screenX + (drawWidth >> 1),
                        (screenY - MathUtil.unit()),
                        2,
                        MathUtil.unit(),
                        0xFFFFFF
                    );
                }
                // lower scroll hint
                if (scrollX < totalSize - height || (flags & 0x00080000) != 0) {
                    MathUtil.drawArrow(
                        g,
                        screenX + (drawWidth >> 1),
                        (screenY + drawHeight) + MathUtil.unit(),
                        4,
                        MathUtil.unit(),
                        0xFFFFFF
                    );
                }
            }
        } else {
            int arrow = MathUtil.unit();
            if (totalSize > width) {
                // left scroll hint
                if (scrollX > 0 || (flags & 0x00080000) != 0) {
                    MathUtil.drawArrow(
                        g,
                        screenX - arrow,
                        screenY + (drawHeight >> 1),
                        1,
                        MathUtil.unit(),
                        0xFFFFFF
                    );
                }
                // right scroll hint
                if (scrollX < totalSize - width || (flags & 0x00080000) != 0) {
                    MathUtil.drawArrow(
                        g,
                        screenX + drawWidth + arrow,
                        screenY + (drawHeight >> 1),
                        3,
                        MathUtil.unit(),
                        0xFFFFFF
                    );
                }
            }
        }
    }

    public final void paintOverlay(Graphics g) {
        // The clip is widened by 3 pixels on every side of the draw area; with flag 4 on an active
        // node a sprite is drawn at the parent's centre x on the top edge, and the clip is
        // restored afterwards.
        int padX = screenX - 3;
        int padY = screenY - 3;
        int padW = drawWidth + 6;
        int padH = drawHeight + 6;
        g.setClip(padX, padY, padW, padH);
        if ((flags & 4) != 0 && isActive()) {
            drawSprite(g, 0x4000000F, parent.getCenterX(), padY, 17);
        }
        BitmapFont.restoreClip(g);
    }

    /**
     * Returns the item id for one slot of a menu.
     */
    private static int getItemValue(int menuId, int slot) {
        switch (menuId) {
            case 20:
            case 37:
            case 14:
            case 18:
            case 36:
            case 11:
            case 32:
            case 35:
            case 27:
            case 16:
            case 17:
            case 34:
            case 33:
                // these menus repeat their first item id for every slot
                return itemTable[indexOf(menuId)][2];
            default:
                break;
        }
        if (menuId == 11) {
            return itemTable[indexOf(menuId)][2];
        }
        // Menus 9 and 40 also use their single id for all five slots that getItemCount reports.
        if (menuId == 9 || menuId == 40) {
            return itemTable[indexOf(menuId)][2];
        }
        // Other menus read their ids in order after the two header cells: menu 2, slot 1 gives 10.
        return itemTable[indexOf(menuId)][slot + 2];
    }
}
