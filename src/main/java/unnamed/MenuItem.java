/*
 * A scene node whose content and key handling depend on the variant id passed to create. A static
 * table packs, per variant, an optional command and an image group; create builds the child
 * content (a list menu, text block or detail panel), the typeFlags and a header string id. When
 * laid out, the node loads its group's image through the parent, runs per-variant side effects and
 * adds the header text above its content. hitTest turns key codes into packed result ints, and
 * variant 57 instead edits ball positions, scores or table dimensions depending on
 * MainCanvas.currentLevel. onLayout sets weight to 1 and onUpdate clears it back to 0.
 */
package unnamed;

import com.ixtatec.wcp2010.WCP2010;

import javax.microedition.lcdui.Graphics;

public final class MenuItem extends SceneNode  {

    /**
     * One packed entry per known variant id (46 entries), searched linearly by id. A command of -1
     * means the variant has no command, and extra is 0 throughout. Ids missing from the table,
     * such as 9 or 31, get command -1 from getCommand and group 6 from getGroup.
     */
    private static final int[] itemTable = {
pack(0, -1, 4, 0),
pack(1, -1, 0, 0),
pack(2, -1, 1, 0),
pack(3, -1, 2, 0),
pack(4, -1, 3, 0),
pack(6, 10, 4, 0),
pack(7, 12, 4, 0),
pack(12, 0, 4, 0),
pack(8, 38, 4, 0),
pack(38, 0, 4, 0),
pack(10, 0, 4, 0),
pack(11, -1, 3, 0),
pack(13, -1, 4, 0),
pack(14, -1, 4, 0),
pack(15, 0, 4, 0),
pack(16, 15, 4, 0),
pack(17, 15, 4, 0),
pack(18, 15, 4, 0),
pack(20, 15, 4, 0),
pack(19, 15, 4, 0),
pack(53, 14, 4, 0),
pack(34, 14, 4, 0),
pack(21, 15, 4, 0),
pack(22, 15, 4, 0),
pack(23, 15, 4, 0),
pack(24, -1, 4, 0),
pack(40, 7, 4, 0),
pack(41, 40, 4, 0),
pack(42, 0, 4, 0),
pack(39, 8, 4, 0),
pack(33, 14, 4, 0),
pack(44, 0, 4, 0),
pack(45, 44, 4, 0),
pack(46, 45, 4, 0),
pack(47, 44, 4, 0),
pack(43, 44, 4, 0),
pack(28, 42, 4, 0),
pack(29, 42, 4, 0),
pack(30, 28, 4, 0),
pack(51, -1, 6, 0),
pack(25, 0, 4, 0),
pack(52, 0, 4, 0),
pack(54, 17, 4, 0),
pack(55, 17, 4, 0),
pack(56, 17, 4, 0),
pack(57, 33, 4, 0) };

    /**
     * Static, so it is shared by every instance; onDrag sends keys through it, so setMainCanvas
     * must run before any timed variant expires.
     */
    public static MainCanvas mainCanvas;

    // entry layout: bits 16-23 group, bits 8-15 id, bits 0-7 command + 1 (extra bits OR'd in)
    private static final int pack(int id, int command, int group, int extra) {
        // Adding 1 stores a command of -1 as 0, so the low byte never goes negative. For example,
        // pack(6, 10, 4, 0) = (6 << 8) + (4 << 16) + 11 = 1536 + 262144 + 11 = 263691. Ids and
        // commands must stay below 256 and 255 to fit their bytes.
        return extra | (id << 8) | (group << 16) | (command + 1);
    }

    private static final int getEntryId(int index) {
        // Masks out the id byte. For 263691 this gives (263691 & 0xFF00) >> 8 = 6.
        return (itemTable[index] & 0xFF00) >> 8;
    }

    /**
     * Linear scan that returns the index of the first entry whose id byte matches, or -1 when none
     * does.
     */
    private static int findIndex(int id) {
        int i;
        for (i = 0; i < itemTable.length; i++)
            if (getEntryId(i) == id)
                return i;

        return -1;
    }

    /**
     * Unknown ids fall back to entry 0, whose stored command byte is 0, so they yield -1 just like
     * ids listed without a command. For id 6: entry 263691 & 0xFF = 11, minus 1 = 10.
     */
    private static int getCommand(int id) {
        int index;
        return (itemTable[(index = findIndex(id)) == -1 ? 0 : index] & 0xFF) - 1;
    }

    /**
     * Returns 6 for ids not in the table; otherwise the third byte, e.g. 4 for id 6. The table is
     * scanned twice on a hit.
     */
    public static final int getGroup(int id) {
        return findIndex(id) == -1 ? 6 : (itemTable[findIndex(id)] & 0xFF0000) >> 16;
    }

    /**
     * True only for ids whose table entry has a non-negative command, e.g. 6, 7, 12 or 57, but not
     * 0 or 1.
     */
    private static boolean hasCommand(int id) {
        return getCommand(id) != -1;
    }

    private Event listener = null;
    private int listenerIndex = -1;
    /**
     * String id shown as a header by onLayout; -1 means no header is added.
     */
    private int messageId = -1;

    /**
     * Replaces the text of an existing child rather than adding a header. The result of
     * findNodeById(7, 8) is cast to TextInput, so that node must exist and be a TextInput.
     */
    public final void setMessageId(int id) {
        messageId = id;

        char[] chars = BitmapFont.getStringChars(id);

        TextInput element = (TextInput) findNodeById(7, 8);
        SceneNode target = element;
        element.setText(chars, false);
        // The text is set first, and only then are the child's children laid out again and style
        // flag 8388608 cleared on it.
        target.relayoutChildren(268435456);
        target.setStyleFlag(8388608, false);
    }

    /**
     * Private, so instances come only from create, which adds the variant's content. kind is
     * forced to 5 after the superclass constructor, and weight starts at 0 until onLayout sets it.
     */
    private MenuItem(int variant, int x, int y, int w, int h) {
        super(variant, 5, x, y, w, h, 20);

        kind = 5;
        setStateFlag(66565, true);
        weight = 0;
    }

    public static final void setMainCanvas(MainCanvas canvas) {
        mainCanvas = canvas;
    }

    /**
     * The first argument is the variant and the others are x, y, width and height. The switch
     * picks the child content and header id, and the last step may add bit 8192 to typeFlags.
     * Variants with no case, such as 5, 36 or 47, get no child.
     */
    public static final MenuItem create(int arg0, int arg1, int arg2, int arg3, int arg4) {
        MenuItem item = new MenuItem(arg0, arg1, arg2, arg3, arg4);

        // Half the width and half the height, used as the horizontal (and sometimes vertical)
        // anchor for children.
        int left = arg3 >> 1;
        int top = arg4 >> 1;

        // Inner width is the given width minus two sceneScale margins, never below
        // MathUtil.getPadding(). For example, width 240, sceneScale 8 and padding 10 give 224,
        // while width 20 gives 10.
        int width = arg3 - (SceneNode.sceneScale << 1) > MathUtil.getPadding() ? arg3
                - (SceneNode.sceneScale << 1) : MathUtil.getPadding();
        // Vertical room left after a SplashScreen.margin above and below. For example, height 320
        // with margin 12 gives 296, and children start at y = 12.
        int height = arg4 - (SplashScreen.margin << 1);
        int y = SplashScreen.margin;

        // Several cases assign typeFlags outright, replacing whatever the constructor set; only
        // case 0 ORs a bit into the existing value.
        switch (arg0) {
            case 0:
                item.messageId = 106;
                item.insertChild(ListMenu.create(0, arg1 + left, y, width, height, 1), false, false);
                item.typeFlags |= 8192;
                break;

            case 1:
                item.timeLeft = 2000;
                item.typeFlags = 1073758240;
                break;

            case 2:
            case 3:
                TextInput iElement = new TextInput(-1, 1, left, arg4, width, 0, 33, false, false);
                // Chooses one of two strings for the same TextInput depending on MainCanvas.flagK.
                if (MainCanvas.flagK)
                    iElement.setText(BitmapFont.getStringChars(-29), false);
                else
                    iElement.setText(BitmapFont.getStringChars(104), false);

                item.insertChild(iElement, false, false);

                // Seeds the countdown that onDrag checks: 2000 for variant 2 and 10000 for variant
                // 3.
                if (arg0 == 2)
                    item.timeLeft = 2000;
                else
                    item.timeLeft = 10000;

                item.typeFlags = 1073758240;
                break;

            case 4:
                item.messageId = 105;
                item.insertChild(ListMenu.create(41, arg1 + left, y, width, height, 1), false, false);
                break;

            case 6:
                item.messageId = 282;
                item.insertChild(ListMenu.create(9, arg1 + left, y, width, height, 1), false, false);
                break;

            case 7:
                item.messageId = 125;
                item.insertChild(ListMenu.create(12, arg1 + left, y, width, height, 1), false, false);
                break;

            case 8:
            case 12:
                item.messageId = 116;
                item.insertChild(ListMenu.create(8, arg1 + left, y + arg2, width, height, 1), false, false);
                break;

            case 9:
                item.messageId = 112;
                item.insertChild(ListMenu.create(2, arg1 + left, y, width, height, 1), false, false);
                break;

            case 10:
                item.messageId = 18;
                item.insertChild(ListMenu.create(4, arg1 + left, y, width, height, 1), false, false);
                break;

            case 11:
                item.insertChild(ListMenu.create(40, arg1 + left, y, width, height, 1), false, false);
                break;

            case 13:
                // The header id is only set in game mode 0; in other modes messageId stays -1 and
                // onLayout adds no header.
                if (LayoutEngine.getGameMode(-1) == 0) {
                    int hintId;
                    // 36 minus the balls left after the cursor, floored to 31. With ballTotal 10:
                    // cursor 8 gives 36 - 1 = 35, while cursor 6 gives 36 - 3 = 33, which is below
                    // 34, so it becomes 31.
                    if ((hintId = 36 - (Board.ballTotal - 1 - Board.getCursor())) < 34)
                        hintId = 31;
                    item.messageId = hintId;
                }
                item.insertChild(new DetailPanel(3, left, top, arg3, height, 3, false, false), false, false);
                break;

            case 14:
                item.messageId = 141;
                item.insertChild(ListMenu.create(21, arg1 + left, y, width, height, 1), false, false);
                item.typeFlags = 8192;
                break;

            case 15:
                item.messageId = 13;
                item.insertChild(ListMenu.create(5, arg1 + left, y, width, height, 1), false, false);
                break;

            case 16:
                item.messageId = 46;

                // Text blocks in this shape start one padding below the top margin and are
                // shortened by the same padding, so they end at the same bottom edge as list
                // menus.
                TextInput iElement0 = new TextInput(-1, 1, left, SplashScreen.margin + MathUtil.getPadding(), width,
                        height - MathUtil.getPadding(), 17, false, false);

                SceneNode target0 = iElement0;
                iElement0.setText(BitmapFont.getStringChars(268), false);
                target0.setExtra(704643072, arg3);
                item.insertChild(target0, false, false);
                break;

            case 17:
                item.messageId = 116;
                item.insertChild(ListMenu.create(6, arg1 + left, y, width, height, 1), false, false);
                break;

            case 18:
                item.messageId = 117;

                TextInput iElement1 = new TextInput(-1, 1, left, SplashScreen.margin + MathUtil.getPadding(), width,
                        height - MathUtil.getPadding(), 17, false, false);

                SceneNode target1 = iElement1;
                iElement1.setText(BitmapFont.getStringChars(-16), false);
                target1.setExtra(704643072, arg3);
                item.insertChild(target1, false, false);
                break;

            case 19:
            case 53:
                item.messageId = 67;

                TextInput iElement8 = new TextInput(-1, 1, left, SplashScreen.margin + MathUtil.getPadding(), width,
                        height - MathUtil.getPadding(), 17, false, false);

                SceneNode target8 = iElement8;
                iElement8.setText(BitmapFont.getStringChars(123), false);
                target8.setExtra(704643072, arg3);
                item.insertChild(target8, false, false);
                break;

            case 20:
                item.messageId = 20;

                TextInput iElement2 = new TextInput(-1, 1, left, SplashScreen.margin + MathUtil.getPadding(), width,
                        height - MathUtil.getPadding(), 17, false, false);

                if (Options.aimPreviewEnabled)
                    iElement2.setText(BitmapFont.getStringChars(295), false);
                else
                    iElement2.setText(BitmapFont.getStringChars(309), false);

                iElement2.setExtra(704643072, arg3);
                item.insertChild(iElement2, false, false);
                break;

            case 21:
                item.messageId = 276;
                item.insertChild(ListMenu.create(20, arg1 + left, arg2 + top, width - MathUtil.getPadding() * 2,
                        height, 3), false, false);
                break;

            case 22:
                item.messageId = 109;

                TextInput iElement9 = new TextInput(-1, 1, left, SplashScreen.margin + MathUtil.getPadding(), width,
                        height - MathUtil.getPadding(), 17, false, false);

                SceneNode target9 = iElement9;
                // Builds six newline-separated lines: the application name, version and vendor
                // from WCP2010, followed by string-table entries 107, 111 and 108.
                iElement9.setText(new String(new StringBuffer().append(WCP2010.appName).append("\n")
                        .append(WCP2010.version).append("\n").append(WCP2010.vendor).append("\n")
                        .append(BitmapFont.getString(107)).append("\n").append(BitmapFont.getString(111))
                        .append("\n").append(BitmapFont.getString(108)).toString()).toCharArray(), false);
                target9.setExtra(704643072, arg3);
                item.insertChild(target9, false, false);
                break;

            case 23:
                item.messageId = 270;

                TextInput iElement10 = new TextInput(-1, 1, left, SplashScreen.margin + MathUtil.getPadding(), width,
                        height - MathUtil.getPadding(), 17, false, false);

                SceneNode target10 = iElement10;
                iElement10.setText(BitmapFont.getStringChars(269), false);
                target10.setExtra(704643072, arg3);
                item.insertChild(target10, false, false);
                break;

            case 24:
                // Same formula as case 13 but decremented once before the floor, so results are
                // shifted down by one. With ballTotal 10 and cursor 8: 35 becomes 34 and is kept,
                // while cursor 7 gives 34, then 33, which becomes 31.
                int hintId = 36 - (Board.ballTotal - 1 - Board.getCursor());
                if (--hintId < 34)
                    hintId = 31;
                item.messageId = hintId;
                item.insertChild(new DetailPanel(0, left, top, arg3, height, 3, false, false), false, false);
                break;

            case 25:
                item.messageId = 73;
                item.insertChild(ListMenu.create(11, arg1 + left, arg2 + top, width - MathUtil.getPadding() * 2,
                        height, 3), false, false);
                break;

            case 26:
                item.insertChild(ListMenu.create(24, arg1 + left, y, width, height, 1), false, false);
                break;

            case 27:
                item.insertChild(ListMenu.create(25, arg1 + left, y, width, height, 1), false, false);
                break;

            case 28:
                item.messageId = 40;
                item.insertChild(ListMenu.create(13, arg1 + left, y, width, height, 1), false, false);
                break;

            case 29:
                item.messageId = 40;
                item.insertChild(ListMenu.create(14, arg1 + left, arg2 + top, width - MathUtil.getPadding() * 2,
                        height, 3), false, false);
                break;

            case 30:
                item.messageId = 101;
                item.insertChild(ListMenu.create(16, arg1 + left, arg2 + top, width - MathUtil.getPadding() * 2,
                        height, 3), false, false);
                break;

            case 31:
                item.insertChild(new DetailPanel(7, left, top, width, 0, 3, true, true), false, false);
                item.typeFlags = -1073721312;
                break;

            case 32:
                item.insertChild(new DetailPanel(8, left, top, width, 0, 3, true, true), false, false);
                item.typeFlags = -1073721312;
                break;

            case 33:
                item.insertChild(ListMenu.create(30, arg1 + left, y, width, height, 1), false, false);
                break;

            case 34:
                item.messageId = 3;

                TextInput iElement3 = new TextInput(-1, 1, left, top, width, height, 3, false, false);
                SceneNode target3 = iElement3;
                // String id is offset by the current formation, e.g. formation 2 gives string 255.
                iElement3.setText(BitmapFont.getStringChars(253 + LayoutEngine.formation), false);
                item.insertChild(target3, false, false);

                target3.setExtra(704643072, arg3);
                break;

            case 35:
                TextInput iElement4;
                (iElement4 = new TextInput(-1, 1, left, top, width, height, 3, true, true)).setText(
                        BitmapFont.getStringChars(1), false);
                item.insertChild(iElement4, false, false);
                item.typeFlags = -1073741792;
                break;

            case 38:
                item.messageId = 112;
                item.insertChild(ListMenu.create(32, arg1 + left, y, width, height, 1), false, false);
                break;

            case 39:
                item.messageId = 89;
                item.insertChild(new DetailPanel(11, left, top, width, height, 3, false, false), false, false);
                break;

            case 40:
                item.messageId = 87;
                item.insertChild(new DetailPanel(9, left, top, width, height, 3, false, false), false, false);
                break;

            case 41:
                item.messageId = 88;
                item.insertChild(new DetailPanel(10, left, top, width, height, 3, false, false), false, false);
                break;

            case 42:
                item.messageId = 89;
                item.insertChild(new DetailPanel(12, left, top, width, height, 3, false, false), false, false);
                break;

            case 43:
                item.messageId = 96;
                item.insertChild(ListMenu.create(37, arg1 + left, y, width, height, 1), false, false);
                break;

            case 44:
                item.messageId = 110;
                item.insertChild(ListMenu.create(28, arg1 + left, y, width, arg4, 1), false, false);
                break;

            case 45:
                item.messageId = 40;
                item.insertChild(ListMenu.create(17, arg1 + left, arg2 + top, width, height, 3), false, false);
                break;

            case 46:
                // Header id depends on the current score slot: slot 1 gives 238 and slot 3 gives
                // 240.
                item.messageId = 238 + ScoreTable.getCurrentSlot() - 1;
                item.insertChild(ListMenu.create(18, arg1 + left, arg2 + top, width, height, 3), false, false);
                item.typeFlags = -2147471360;
                break;

            case 48:
                item.messageId = 29;
                item.insertChild(ListMenu.create(18, arg1 + left, arg2 + top, width, height, 3), false, false);
                item.typeFlags = -2147471360;
                break;

            case 49:
                item.messageId = 96;
                item.insertChild(ListMenu.create(37, arg1 + left, arg2 + top, width, height, 3), false, false);
                item.typeFlags = -2147471360;
                break;

            case 50:
                item.messageId = 42;
                item.insertChild(new DetailPanel(13, left, top, width, 0, 3, true, true), false, false);
                item.typeFlags = 12288;
                break;

            case 51:
                item.typeFlags = 1073758240;
                break;

            case 52:
                item.messageId = 112;
                item.insertChild(ListMenu.create(39, arg1 + left, y, width, height, 1), false, false);
                break;

            case 54:
                item.messageId = 130;

                TextInput iElement5 = new TextInput(-1, 1, left, SplashScreen.margin + MathUtil.getPadding(), width,
                        height - MathUtil.getPadding(), 17, false, false);

                SceneNode target5 = iElement5;
                iElement5.setText(BitmapFont.getStringChars(135), false);
                target5.setExtra(704643072, arg3);
                item.insertChild(target5, false, false);
                break;

            case 55:
                item.messageId = 131;

                TextInput iElement6 = new TextInput(-1, 1, left, SplashScreen.margin + MathUtil.getPadding(), width,
                        height - MathUtil.getPadding(), 17, false, false);

                SceneNode target6 = iElement6;
                iElement6.setText(BitmapFont.getStringChars(133), false);
                target6.setExtra(704643072, arg3);
                item.insertChild(target6, false, false);
                break;

            case 56:
                item.messageId = 132;

                TextInput iElement7 = new TextInput(-1, 1, left, SplashScreen.margin + MathUtil.getPadding(), width,
                        height - MathUtil.getPadding(), 17, false, false);

                SceneNode target7 = iElement7;
                iElement7.setText(BitmapFont.getStringChars(134), false);
                target7.setExtra(704643072, arg3);
                item.insertChild(target7, false, false);
                break;

            case 57:
                item.typeFlags = 1611661311;
                item.setStateFlag(128, true);
                break;

            case 58:
                item.insertChild(ListMenu.create(26, arg1 + left, y, width, height, 1), false, false);
                break;

            default:
                break;
        }

        // Runs after the switch, so bit 8192 survives the outright typeFlags assignments above.
        // For example, variant 6 (command 10) gets it, while variant 1 keeps exactly 1073758240
        // because it has no command.
        item.typeFlags |= (hasCommand(arg0) ? 8192 : 0);

        return item;
    }

    public final void onEnter() {
    }

    /**
     * Variants with a command get setFocusLow(4). Variant 0 has no command and gets
     * setFocusLow(5). Variants 31, 32 and 57 also get setFocusHigh(2), so variant 57, which has a
     * command, ends up with both calls.
     */
    public final void onExit() {
        if (MenuItem.hasCommand(variant))
            setFocusLow(4);
        switch (variant) {

            case 0:
                setFocusLow(5);
                break;

            case 32:
            case 31:
            case 57:
                setFocusHigh(2);
                break;

        }
    }

    public final int computeSize() {
        return 0;
    }

    /**
     * The parent is cast to SplashScreen, so this node must sit directly under one. The image
     * loaded is the variant's table group, e.g. 4 for most variants and 6 for variant 51 or for
     * unknown ids.
     */
    public final void onLayout() {

        ((SplashScreen) parent).loadImage(getGroup(variant));
        // Marks the node as just laid out; onUpdate resets this to 0 on the next update.
        weight = 1;

        switch (variant) {

            case 3:
                RootScene.cueView.setStyleFlag(8192, true);
                RootScene.cueView.requestRedraw();
                break;

            case 14:
                setFocusLow(12);
                break;

            case 31:
                GameScreen.playSound(18, 0);
                break;

            case 39:
            case 40:
            case 42:
                LayoutEngine.setPlayerType(0, -1);
                LayoutEngine.setPlayerType(1, -1);
                break;

            case 44:
                ScoreTable.useAlternate = false;
                break;

            case 51:
                requestRedraw();
                break;

        }

        if (listenerIndex != -1 && listener != null)
            listener.setDirtyFlag(listenerIndex);

        // Each layout pass with a header id inserts a new TextInput at the top margin that spans
        // the node's full width. The header id comes from create or setMessageId.
        if (messageId != -1) {
            TextInput iElement = new TextInput(8, 1, 0, SplashScreen.margin, width, 0, 36, false, false);

            SceneNode target = iElement;
            iElement.setText(BitmapFont.getStringChars(messageId), false);
            target.setExtra(708837376, width);
            insertChild(target, false, false);

        }

    }

    /**
     * Only variants 6 and 11 refresh; the node found by (2, -1) is cast to ListMenu, so it must be
     * one.
     */
    public final void onReset() {
        if (variant == 6 || variant == 11)
            ((ListMenu) findNodeById(2, -1)).refresh();
    }

    public final void paintChildren(Graphics arg0, int arg1, int arg2, boolean arg3) {
    }

    /**
     * Variant 0 resumes music only when sound is enabled. Variant 51 forwards key code 53 to the
     * game on selection.
     */
    public final void onSelected(boolean arg0) {
        switch (variant) {

            case 0:
                if (Options.soundEnabled)
                    SoundBank.resumeMusic();
                break;

            case 13:
                return;

            case 51:
                WCP2010.game.simulateKey(53);
                return;

        }

    }

    public final void onUpdate() {
        if (listenerIndex != -1 && listener != null)
            listener.clearDirtyFlag(listenerIndex);
        if (weight == 1)
            weight = 0;

    }

    public final boolean isReady() {
        return true;
    }

    public final void onDispose() {
    }

    /**
     * Two paths. If key is 14, or the variant is 57 for any key, a per-variant action builds the
     * result, which always has bit 16777216 set. Otherwise only key 13 produces a value: the
     * packed command, a state-dependent constant or a relayout. Any other case returns 0.
     */
    public final int hitTest(int key, int amount, boolean repeat) {
        int result = 0;

        if (key == 14 || variant == 57) {

            // Starts with bits 268435456 and 16777216 both set. Variant cases then OR in more
            // bits, replace the value, or clear 268435456.
            int i = 285212672;

            switch (variant) {

                case 1:
                    if (!RootScene.initialized) {
                        i |= 36;
                        break;
                    }
                    if (Options.language == -1)
                        i |= 1342177291;
                    else
                        i |= 1342177284;
                    break;

                case 2:
                    i |= 1342177283;
                    break;

                case 3:
                    if (MainCanvas.isRegistered()) {
                        LayoutEngine.setMode(1);
                        ActionQueue.setCurrent(ActionQueue.createBlank());
                        Board.pocketIndex = LayoutEngine.getPlayerType(0);
                        LayoutEngine.stateSlot = 0;
                        Board.setupLevel(LayoutEngine.stateSlot);
                        LayoutEngine.setPlayerType(1, Board.getCurrentSlot());
                        Widget.runCommand(2);
                        RootScene.optionsPanel.acquire(1074003968);
                        RootScene.optionsPanel.acquire(1090519040);
                        i |= 268435456;
                        break;
                    }
                    MainCanvas.gameField.selectItem(2, 0, true);
                    // When not registered, the value is replaced rather than ORed, so only bit
                    // 16777216 remains, and the field is asked to select item 2 instead of
                    // starting play.
                    i = 16777216;
                    break;

                case 13:
                    Widget.runCommand(26);
                    // Replaces the starting value with bits 33554432 and 16777216, dropping
                    // 268435456; case 24 does the same after its command.
                    i = 50331648;
                    break;

                case 24:
                    Widget.runCommand(2);
                    i = 50331648;
                    break;

                case 35:
                    if (Options.language == -1)
                        i |= 1342177291;
                    else
                        i |= 1342177284;
                    break;

                case 51:
                    i |= 268435456;
                    break;

                case 57:
                    // Variant 57 reaches this code for every key, so bit 268435456 is cleared by
                    // default and only set again by the exit keys below.
                    i &= -268435457;
                    int x = 0, y = 0;
                    // Each step moves four units per amount, e.g. amount 3 moves a ball 12 units
                    // along one axis.
                    int moveAmount = amount * 4;
                    boolean touched = false;

                    if (MainCanvas.currentLevel == 13) {

                        switch (key) {
                            case 0:
                            case 12:
                                RootScene.cueView.setState(GameScreen.previousState);
                                i |= 268435456;
                                break;
                            case 13:
                                if (!repeat) {
                                    // Key 13 steps back through the active balls with wrap-around:
                                    // from 0 it jumps to activeCount - 1. Held (repeat) presses
                                    // are ignored.
                                    BilliardsScreen.focusIndex2--;
                                    if (BilliardsScreen.focusIndex2 < 0)
                                        BilliardsScreen.focusIndex2 = LayoutEngine.activeCount - 1;
                                }
                                break;
                            case 14:
                                if (!repeat) {
                                    BilliardsScreen.focusIndex2++;
                                    if (BilliardsScreen.focusIndex2 >= LayoutEngine.activeCount)
                                        BilliardsScreen.focusIndex2 = 0;
                                    // Key 14 steps forward, wrapping from activeCount back to 0,
                                    // and returns immediately with only bit 16777216.
                                    return 16777216;
                                }
                                break;
                            case 16:
                                x = moveAmount;
                                break;
                            case 17:
                                y = moveAmount;
                                break;
                            case 18:
                                x = -moveAmount;
                                break;
                            case 19:
                                y = -moveAmount;
                                break;

                        }

                        if (x != 0)
                            touched = true;
                        if (y != 0)
                            touched = true;

                        // Moves only when an arrow key gave a non-zero offset and a ball is
                        // focused. The offset is applied to the ball's pos vector and to its own x
                        // and y fields, and the updated pos is then passed to setPositionXY.
                        if (touched && BilliardsScreen.focusIndex2 != -1) {
                            // Both locals refer to the same Vec2, so x and y are adjusted on one
                            // object.
                            Vec2 movedVec = BilliardsScreen.balls[BilliardsScreen.focusIndex2].pos;
                            Vec2 movedVec2 = movedVec;
                            movedVec.x += x;
                            movedVec2.y += y;
                            BilliardsScreen.balls[BilliardsScreen.focusIndex2].x += x;
                            BilliardsScreen.balls[BilliardsScreen.focusIndex2].y += y;
                            BilliardsScreen.balls[BilliardsScreen.focusIndex2].setPositionXY(
                                    movedVec2.x, movedVec2.y);
                        }

                        break;
                    } else if (MainCanvas.currentLevel == 14) {
                        switch (key) {
                            case 0:
                                RootScene.cueView.setState(GameScreen.previousState);
                                i |= 268435456;
                                break;
                            case 17:
                                LayoutEngine.getCurrentPlayer().addScore(10, true);
                                break;
                            case 19:
                                LayoutEngine.getCurrentPlayer().addScore(-10, true);
                                break;

                        }
                        break;
                    } else if (MainCanvas.currentLevel == 11) {
                        switch (key) {
                            case 12:
                                RootScene.cueView.setState(GameScreen.previousState);
                                i |= 268435456;
                                break;
                            case 16:
                                if (!repeat) {
                                    // Key 16 moves the selection back through indices 1 to 8,
                                    // wrapping from 1 to 8; index 0 is never selected.
                                    BilliardsScreen.selectedIndex--;
                                    if (BilliardsScreen.selectedIndex <= 0)
                                        BilliardsScreen.selectedIndex = 8;
                                }
                                break;
                            case 17:
                                BilliardsScreen.tableDimensions[BilliardsScreen.selectedIndex] += 5;
                                break;
                            case 18:
                                if (!repeat) {
                                    BilliardsScreen.selectedIndex++;
                                    // Key 18 moves forward, wrapping from 8 to 1, and skips 0 if
                                    // the index was below 1.
                                    if (BilliardsScreen.selectedIndex >= 9) {
                                        BilliardsScreen.selectedIndex = 1;
                                    } else if (BilliardsScreen.selectedIndex == 0)
                                        BilliardsScreen.selectedIndex++;
                                }
                                break;
                            case 19:
                                BilliardsScreen.tableDimensions[BilliardsScreen.selectedIndex] -= 5;
                                break;

                        }
                        // Pockets and rails are rebuilt after every key in this level, including
                        // selection changes that leave tableDimensions unchanged.
                        BilliardsScreen.initPockets();
                        BilliardsScreen.buildRails();
                    }

                    break;

            }
            // Forces bit 16777216 onto the final value, so each branch above returns at least that
            // bit.
            result = i |= 16777216;

        } else if (key == 13) {
            // Key 13 on a variant with a command returns that command in the low byte plus bits
            // 536870912, 1073741824 and 16777216. For example, variant 6 returns 10 with those
            // bits.
            if (hasCommand(variant)) {
                if (variant == 57)
                    MainCanvas.currentLevel = -1;
                result = (getCommand(variant) | 536870912 | 1073741824) | 16777216;
            } else if (RootScene.getState() == 5 && !repeat) {
                result = -2147483628 | 16777216;
            } else if (RootScene.getState() == 12 && !repeat) {
                relayoutChildren(0);
                result = 0 | 16777216;
            }
        }

        return result;
    }

    /**
     * Passes the flags through unchanged, except for variant 50 when bit 268435456 is set: then
     * scores are committed, command 2 runs and only bit 16777216 is returned.
     */
    public final int getPriorityFor(int flags) {
        switch (variant) {

            case 50:
                if ((flags & 268435456) != 0) {
                    ScoreTable.commitScores();
                    Widget.runCommand(2);
                    return 16777216;
                }

        }

        return flags;
    }

    /**
     * Variants 1, 2 and 3 send key 53 once their timeLeft, seeded in create, has reached zero or
     * below; other variants ignore the call.
     */
    public final void onDrag(int arg0) {
        switch (variant) {

            case 2:
            case 3:
                if (timeLeft <= 0)
                    mainCanvas.simulateKey(53);
                break;

            case 1:
                if (timeLeft <= 0)
                    mainCanvas.simulateKey(53);
                break;

        }
    }

    public final void paintOverlay(Graphics arg0) {
    }

    public final void onChildAdded(SceneNode arg0) {
    }

    /**
     * Only variant 24 reacts, and only to a detached child of kind 7 and variant 8, whose children
     * it lays out with flag 268435456.
     */
    public final void onChildDetached(SceneNode child) {
        switch (variant) {

            case 24:
                if (child.kind == 7 && child.variant == 8)
                    child.layoutChildren(268435456);
                break;

        }

    }

}
