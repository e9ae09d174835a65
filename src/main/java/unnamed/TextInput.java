/*
 * Shows text or takes keypad text entry as a SceneNode, depending on mode. In mode 1, setText
 * stores text that prepare wraps into lines, one pass or several for wide text. paintChildren then
 * draws those lines, with hitTest scrolling them vertically. After startScroll, setText instead
 * builds a single marquee line that onDrag advances. In modes 2 and 3, hitTest routes keys 0 to 9
 * to appendKey for multi-tap input, and onDrag commits a pending letter after 1000 ms and blinks
 * the cursor. lineWidths[0] holds the edited text's pixel width, kept current on every edit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextInput extends SceneNode {

    // Maximum number of characters accepted by the input
    public static int maxLength = 10;

    // Key code to characters (cycles for multi-press input)
    private static final char[] keyChars = {
            '0', '1', 'a', 'd', 'g', 'j', 'm', 'p', 't', 'w'
    };

    // Number of characters cycled per key press
    private static final int[] keyCycles = {
            1, 1, 4, 4, 4, 4, 4, 5, 4, 5, 0
    };

    // Cursor blink state
    private static boolean cursorBlink = true;
    /**
     * Static like cursorBlink, so every editing instance toggles the same shared blink.
     */
    private static long blinkTimer = 0L;

    // Marquee scroll timer
    private static long holdTimer = 0L;


    /**
     * 1 displays text; 2 edits free text; 3 edits digits only. The no-argument constructor leaves
     * it at -1.
     */
    private int mode = -1;
    private char[] text;

    // Multi-line text layout: each line is a char array + its pixel width
    private char[][] lines;
    private int[] lineWidths;
    private int lineCount;
    /**
     * In wrapped mode this is the total content height (lineCount × lineHeight). In marquee mode
     * it is how far the line overflows the width.
     */
    private int padding;

    // Input state
    private int cursor = 0;
    private int length = 0;
    /**
     * Set to 0 while a multi-tap letter is still pending at cursor. onDrag commits it after 1000
     * ms, and the cursor is hidden meanwhile.
     */
    private int pendingTime = -1;   // Cycle progress: -1=no cycle, 0-1000=ms
    private int cycleLength = -1;   // Total characters in current cycle
    private int cycleIndex = -1;    // Current position in cycle
    private boolean upperCase = true;
    private int lastKey = -1;
    public int textColor = 0;

    // Multi-line scroll/layout state
    private boolean needsLayout = false;
    private boolean scrolling = false;
    private boolean pauseDone = true;
    private boolean scrollReset = true;
    private boolean laidOut = false;

    public TextInput() {
    }

    /**
     * Calls super with type 7 and starts in display mode. lineCount stays -1 until layout
     * finishes, which keeps paintChildren from drawing.
     */
    public TextInput(int variant, int inputMode, int x, int y, int width, int height, int anchor, boolean backdrop, boolean flagB) {
        super(variant, 7, x, y, width, height, anchor);
        mode = 1;
        lineCount = -1;
        
        setStateFlag(8192, backdrop);
        setStateFlag(16384, flagB);
        if (inputMode != 1) {
            setStateFlag(65541, true);
        }
        
        scrollX = 0;
        padding = 0;
        typeFlags = 0;
        text = null;
    }

    /**
     * lineCount -1 makes prepare start its counting pass again.
     */
    private void resetLayout() {
        lines = (char[][]) null;
        lineWidths = null;
        needsLayout = false;
        pauseDone = true;
        scrollReset = true;
        lineCount = -1;
    }

    // Setup text input mode
    public final void setMode(int newMode) {
        mode = newMode;
        if ((mode == 2) | (mode == 3)) {
            typeFlags = 1015807;

            if (mode == 3) {
            }

            maxLength = 10;
            lineWidths = new int[1];
            lineWidths[0] = 0;
            if (text != null) {
                lineWidths[0] = BitmapFont.measureWidth(text);
                cursor = text.length;
                length = cursor;
            }
        }
    }

    // Split text into continuous (wrapped) lines using BitmapFont
    private final void layoutLines() {
        lineCount = BitmapFont.wrapText((char[][]) null, null, text, text.length, width, true, false);
        lines = new char[lineCount][];
        lineWidths = new int[lineCount];

        BitmapFont.wrapText(lines, lineWidths, text, text.length, width, false, false);
    }

    // Set the text content
    public final void setText(char[] newText, boolean autoLayout) {
        if (mode == 1) {
            if (scrolling) {
                lineCount = 1;
                height = BitmapFont.lineHeight;
                drawHeight = height;

                lines = new char[lineCount][];
                lines[0] = newText;

                lineWidths = new int[lineCount];
                lineWidths[0] = BitmapFont.measureWidth(lines[0]);

                text = null;
                padding = lineWidths[0] - width;

                // Text within 5 px of the width does not scroll; it is offset by -5 and never arms
                // the pause. Wider text starts one character width in and arms the pause and the
                // scroll.
                if (lineWidths[0] <= width - 5) {
                    scrollX = -5;
                } else {
                    scrollX = -BitmapFont.charWidth(lines[0][0]);
                    scrollReset = false;
                    pauseDone = false;
                }
            } else {
                lineCount = -1;
                needsLayout = false;
                text = newText;
                laidOut = false;

                // Without autoLayout, layout waits until isReady or a direct prepare call.
                if (autoLayout) {
                    prepare();
                }
            }

        } else {
            lineCount = -1;
            needsLayout = false;
            text = newText;

            lineWidths = new int[1];
            lineWidths[0] = 0;
            if (text != null) {
                lineWidths[0] = BitmapFont.measureWidth(text);
                cursor = text.length;
                length = cursor;
            }
        }
    }

    // Lays out the text into lines; long text takes two calls:
    // the first counts the lines, the next fills them
    // Returns true when layout is complete
    public final boolean prepare() {
        // Once layout ends, text is set to null. Later calls therefore skip this block and only
        // report completion.
        if (text != null && !scrolling && !laidOut)
        {
            // Text that is not wide is wrapped in a single call and finishes in this same prepare
            // call.
            if (!BitmapFont.isWide(text.length)) {
                layoutLines();
            } else {
                if (!needsLayout) {
                    BitmapFont.resetLayout();
                    resetLayout();
                    needsLayout = true;
                }

                if (lineCount == -1) {
                    // Phase 1: Measure total line count
                    lineCount = BitmapFont.wrapText((char[][]) null, null, text, text.length, width, true,
                            true);
                    // wrapText returns -1 while counting is still in progress, so this call
                    // returns false and the next call counts further.
                    if (lineCount != -1) {
                        // Phase 1 complete: allocate arrays for Phase 2
                        BitmapFont.resetLayout();
                        lines = new char[lineCount][];
                        lineWidths = new int[lineCount];
                    }
                    return false; // Tick again to proceed to Phase 2
                }

                // Phase 2: Fill the arrays
                if (BitmapFont.wrapText(lines, lineWidths, text, text.length, width, false,
                        true) == -1) {
                    return false;
                }
                System.gc();
            }

            // Clear input text to save memory, as it's now split into lines
            text = null;
            // Calculate total height
            padding = lineCount * BitmapFont.lineHeight;

            // A height of 0 makes the node take the full content height. A fixed box smaller than
            // the content keeps its size minus two units and turns on scrolling.
            if (padding > height && height != 0) {
                // Shrink height to make room for scroll arrows
                height -= MathUtil.unit() * 2;
                setStateFlag(98436, true);
                typeFlags = 537854292;
            } else {
                height = padding;
            }
            // The wide path returns false once more. The next call, with text now null, marks
            // laidOut and returns true.
            if (needsLayout) {
                needsLayout = false;
                return false;
            }
        }

        laidOut = true;

        needsLayout = false;
        return true;
    }

    /**
     * Switches setText to the single-line path and resets the marquee timer.
     */
    public final void startScroll() {
        scrolling = true;
        holdTimer = 0;
        scrollX = -10;
    }

    public final boolean isScrollDone() {
        // Done when not scrolling, or when the line has reached its end and the 500 ms hold has
        // passed.
        if (scrolling && (!scrollReset || holdTimer < 500)) {
            return false;
        }
        return true;
    }

    public final int getTextHeight() {
        // A marquee's height is one line, set in setText; wrapped text reports its full content
        // height.
        return scrolling ? height : padding;
    }

    public final void onEnter() {
    }

    public final void onExit() {
        // Focus values 3 and 7 match what appendKey sets when text is present; deleteChar sets
        // both to -1 once text is empty.
        if (text != null && mode != 1) {
            setFocusHigh(3);
            setFocusLow(7);
        }
    }

    /**
     * Twice the character count for text BitmapFont reports as wide; 0 otherwise or when no text
     * is held.
     */
    public final int computeSize() {
        int combo = 0;

        if (text != null && BitmapFont.isWide(text.length)) {
            combo = text.length * 2;
        }

        return combo;
    }

    public final void onLayout() {
        if (mode == 1) {
            setStyleFlag(8192, true);
            requestRedraw();
        }
    }

    public final void onReset() {
    }

    public final void onSelected(boolean b) {
        if (variant == 3) {
            setExtra(0, 0);
        }
    }

    public final void onUpdate() {
    }

    public final boolean isReady() {
        // Style bit 8388608 skips the layout check entirely.
        if (hasStyleBits(8388608)) {
            return true;
        }

        if (!prepare()) {
            return false;
        } else {
            int d1;

            // The node is never shorter than its sprite.
            if (currentImage != -1 && (d1 = SceneNode.getSpriteHeight(currentImage)) > height) {
                height = d1;
            }

            // Makes an empty laid-out node count as ready to draw, since paintChildren skips
            // lineCount below 0.
            if (lineCount == -1) {
                lineCount = 0;
            }

            return true;
        }
    }

    public final void onDispose() {
        needsLayout = false;
        scrolling = false;
        pauseDone = true;
        scrollReset = true;
        laidOut = false;

        text = null;
        lines = (char[][]) null;
        lineWidths = null;
        lineCount = -1;
    }

    /**
     * Mode 1 draws nothing until layout has produced lines. In edit modes the cursor is drawn only
     * when no letter is pending and the shared blink is on.
     */
    public final void paintChildren(Graphics g, int x, int y, boolean clipped) {

        int areaHeight = height;
        if (mode == 1 && (lineCount < 0 || ((text != null) && (currentImage == -1)))) {
            return;
        }
        if (currentImage != -1) {
            SceneNode.drawSprite(g, currentImage, x - currentArg, y, anchor);
        }

        if (mode == 1) {
            int color = textColor;

            if (lines != null) {

                if (scrolling) {
                    BitmapFont.drawText(g, lines[0], lineWidths[0], screenX - scrollX, y, 6, color);
                } else {

                    if (padding > height) {

                        // In wrapped mode scrollX is the vertical offset in pixels. The up arrow
                        // shows once scrolled down, and the down arrow shows while content remains
                        // below.
                        if (scrollX > 0) {
                            MathUtil.drawArrow(g, screenX + (drawWidth >> 1),
                                    (screenY - (MathUtil.unit())), 2, MathUtil.unit(),
                                    0xffffff);
                        }

                        if (scrollX < padding - height) {
                            MathUtil.drawArrow(g, screenX + (drawWidth >> 1),
                                    (screenY + drawHeight + (MathUtil.unit())), 4,
                                    MathUtil.unit(), 0xffffff);
                        }

                        if ((MainCanvas.debugFlags & 64) != 0) {
                            TableDrawer.drawBox(g, screenX, screenY, drawWidth, drawHeight, 0x9900CC);
                        }
                    }

                    // Only the horizontal anchor bits (HCENTER 1, LEFT 4, RIGHT 8) go to drawText.
                    // The vertical bits VCENTER and BOTTOM are applied here to the block's top y.
                    int alignMask = anchor & 13;
                    if ((anchor & 2) != 0) {
                        y -= height >> 1;
                    } else if ((anchor & 32) != 0) {
                        y -= height;
                    }

                    int yPos = y - scrollX;

                    for (int k = 0; k < lineCount; k++) {
                        // Lines entirely outside the visible area are skipped, but yPos still
                        // advances so that the lines after them stay in place.
                        if (lines[k] != null && !(yPos + BitmapFont.lineHeight < screenY || yPos > screenY + areaHeight)) {
                            BitmapFont.drawText(g, lines[k], lineWidths[k], x, yPos, alignMask, color);
                            yPos += BitmapFont.lineHeight;
                        } else {
                            yPos += BitmapFont.lineHeight;
                            continue;
                        }
                    }
                }
            }

        } else {
            if ((MainCanvas.debugFlags & 64) != 0) {
                TableDrawer.drawBox(g, screenX, screenY, drawWidth, drawHeight, 0x9900CC);
            }
            if (text != null) {
                BitmapFont.drawText(g, text, lineWidths[0], x, y, anchor, textColor);
            }

            if (pendingTime == -1 && cursorBlink) {
                // With HCENTER the text is centred on x, so x is moved to the text's left edge
                // before the character widths are added.
                if ((anchor & 1) != 0) {
                    x -= lineWidths[0] >> 1;
                }

                for (int i = 0; i < cursor; i++) {
                    if (i == length) {
                        break;
                    }
                    x += BitmapFont.charWidth(text[i]);
                }

                // The cursor turns red once length reaches maxLength.
                if (length < maxLength) {
                    g.setColor(39219);
                } else {
                    g.setColor(0xff2020);
                }

                g.fillRect(x, y - ((anchor & 2) != 0 ? BitmapFont.lineHeight >> 1 : 0), 2,
                        BitmapFont.lineHeight);
            }
        }
    }

    /**
     * Mode 1 uses only keys 19 and 17, moving down or up by amount clamped to 0..padding-height.
     * Edit modes always set bit 16777216 in the returned state. Repeated presses are ignored, so a
     * held key neither cycles letters nor keeps deleting.
     */
    public final int hitTest(int keyCode, int amount, boolean repeat) {
        int state = 0;

        if (mode == 1) {
            if (padding > height) {
                if (keyCode == 19) {
                    scrollX = scrollX + amount;
                    if ((scrollX > (padding - height))) {
                        scrollX = (padding - height);
                    }

                    state |= 16777216;
                } else if (keyCode == 17) {
                    scrollX = scrollX - amount;
                    if (scrollX < 0) {
                        scrollX = 0;
                    }
                    state |= 16777216;
                }
            }

        } else {
            state |= 16777216;

            switch (keyCode) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    if (!repeat) {
                        appendKey(keyCode);
                    }

                    state |= 16777216;
                    break;
                case 12:
                case 14:
                    // Keys 12 and 14 add extra state bits only when RootScene reports top bar
                    // position 3.
                    if (RootScene.getTopBarPos() == 3) {
                        state |= 285212672;
                    }
                    break;
                case 13:
                    if (length > 0) {
                        if (cursor > 0 && !repeat) {
                            deleteChar();
                        }

                        state |= 16777216;
                    }
                    break;
                case 16:
                    if (!repeat && cursor > 0) {
                        // Moving the cursor cancels any pending letter, which stays in place, so
                        // the next key press starts a new character.
                        cursor--;
                        pendingTime = -1;
                        lastKey = -1;
                    }
                    break;
                case 18:
                    if (!repeat && cursor < length) {
                        cursor++;
                        pendingTime = -1;
                        lastKey = -1;
                    }
                default:
                    break;
            }

        }
        return state;
    }

    public final int getPriorityFor(int hit) {
        return hit;
    }

    /**
     * delta is the elapsed time in milliseconds used by every timer here. Variant 5 refreshes its
     * DetailPanel parent's range once timeLeft runs out, if that parent's variant is 0.
     */
    public final void onDrag(int delta) {
        switch (variant) {
            case 5:
                if (timeLeft <= 0 && (((DetailPanel) parent).variant == 0)) {
                    ((DetailPanel) parent).refreshRange();
                }
                break;
            default:
                break;
        }
        if (mode != 1) {
            if (pendingTime != -1) {
                pendingTime += delta;
                // A pending letter that has not been changed for over 1000 ms is committed by
                // moving the cursor past it.
                if (pendingTime > 1000) {
                    cursor++;
                    pendingTime = -1;
                    lastKey = -1;
                }
            }

            blinkTimer = blinkTimer + delta;
            if (blinkTimer >= 500) {
                cursorBlink = !cursorBlink;
                blinkTimer = 0;
            }
        }

        // Scroll animation for single-line text (off-screen marquee)
        if (scrolling && !isScrollDone()) {
            holdTimer += delta;
            if (!pauseDone && holdTimer >= 500) {
                pauseDone = true;
                holdTimer = 0;
                return; // Wait 500ms before the scroll starts
            } else if (pauseDone && holdTimer >= 100 && !scrollReset) {
                // Each full 100 ms adds 3 px and any remainder carries over. A 250 ms frame moves
                // 6 px and keeps 50 ms.
                while (holdTimer >= 100) {
                    scrollX = scrollX + 3;
                    holdTimer = holdTimer - 100;
                }

                // The scroll stops when the unshown width is less than width - 10. For a 160 px
                // line in a 100 px box, that is once scrollX exceeds 70. holdTimer then restarts
                // so that isScrollDone waits another 500 ms.
                if (lineWidths[0] - scrollX < width - 10) {
                    scrollReset = true; // Text scrolled to its end
                    holdTimer = 0;
                }
            }
        }
    }

    /**
     * Pressing the same key again edits the character at cursor in place. Key 2 in upper case
     * cycles A, B, C, 2, then a, b, c, then back to A; the digit appears only in the upper-case
     * pass. A different key first commits any pending letter, then opens a one-character gap at
     * cursor.
     */
    private final void appendKey(int key) {
        if (mode == 3 && (key == 11 || key == 10)) {
            return;
        } else {
            if (cursor < maxLength) {
                char newChar;

                if (key == lastKey) {
                    // The old character's width is removed before it is replaced, keeping
                    // lineWidths[0] equal to the text width.
                    lineWidths[0] -= BitmapFont.charWidth(text[cursor]);
                    cycleIndex++;
                    if (cycleIndex == cycleLength && upperCase) {
                        newChar = (char) (key + 48);
                    } else {
                        if (cycleIndex >= cycleLength) {
                            cycleIndex = 1;
                            upperCase = !upperCase;
                            newChar = keyChars[key];

                            if (upperCase) {
                                newChar -= 32;
                            }
                        } else {
                            newChar = (char) (text[cursor] + 1);
                        }
                    }

                    text[cursor] = newChar;

                } else {
                    // A new character is refused when the text is full, although retyping the
                    // pending letter still works.
                    if (length >= maxLength) {
                        return;
                    } else {
                        if (lastKey != -1) {
                            cursor++;
                        }
                        lastKey = key;

                        if (text == null) {
                            text = new char[1];
                            length++;
                        } else {
                            char[] newText = new char[length + 1];

                            int j = 0;
                            // Copies every character and skips index cursor, leaving the gap where
                            // the new character goes.
                            for (int i = 0; i < length; i++) {
                                if (i == cursor) {
                                    j++;
                                }

                                newText[j++] = text[i];
                            }

                            text = newText;
                            length++;
                        }

                        if (key == 11) {
                            newChar = '_';
                            lastKey = -1;
                        } else {
                            if (key == 10) {
                                newChar = '*';
                                lastKey = -1;
                            } else if (mode == 3) {
                                newChar = (char) (key + 48);
                                lastKey = -1;
                            } else {

                                newChar = keyChars[key];
                                cycleLength = keyCycles[key];
                                // Single-letter keys and mode 3 digits commit at once with lastKey
                                // -1. Cycling keys start with upper or lower case according to
                                // upperCase.
                                if (cycleLength <= 1) {
                                    lastKey = -1;
                                } else if (upperCase) {
                                    newChar -= 32;
                                }

                                cycleIndex = 1;
                            }
                        }
                    }
                }

                text[cursor] = newChar;
                lineWidths[0] += BitmapFont.charWidth(newChar);

                // A committed character moves the cursor past it; a cycling letter stays under the
                // cursor and starts the 1000 ms commit timer.
                if (lastKey == -1) {
                    cursor++;
                    pendingTime = -1;
                } else {
                    pendingTime = 0;
                }

                setFocusHigh(3);
                setFocusLow(7);
            }
        }
    }

    /**
     * With a letter still pending, the letter under the cursor is removed. Otherwise the character
     * before the cursor is removed.
     */
    private final void deleteChar() {
        if (cursor <= 0) {
            return;
        } else {
            char[] newText = new char[length - 1];

            int j = 0;
            int pos = cursor;
            if (pendingTime == -1) {
                pos--;
            }

            lineWidths[0] -= BitmapFont.charWidth(text[pos]);

            for (int i = 0; i < length; i++) {
                if (i == pos) {
                    continue;
                }
                newText[j++] = text[i];
            }

            text = newText;
            cursor = pos;
            length--;
            pendingTime = -1;
            lastKey = -1;

            if (length == 0) {
                setFocusHigh(-1);
                setFocusLow(-1);
            }
        }

    }

    public final void onChildAdded(SceneNode sceneNode) {
    }

    public final void onChildDetached(SceneNode child) {
    }

    public final void paintOverlay(Graphics g) {
    }
}
