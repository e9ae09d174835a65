/*
 * Builds a scrollable detail panel whose child widgets depend on its variant, and stacks those
 * children in rows. ensureBuilt, which onLayout calls, runs buildItems only once, until onDispose
 * clears the built flag and detaches the children. isReady measures the children into the static
 * rowHeights array, sums the rows into contentHeight and fits the panel height to it. While
 * measuring is on, isReady also rewrites each child's offsetY to an absolute position. hitTest
 * keeps scrollX between 0 and contentHeight - height, and paintChildren uses the same bounds to
 * draw up and down arrows. setHeader, refreshRange and the child-added and child-detached hooks
 * find children with findNodeById and restyle them, or restyle nodes of MainCanvas.gameField.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Info panel that builds its child widgets (text labels, sprite icons, lists)
 * according to its variant and stacks them in rows. When the content is
 * taller than the panel it scrolls vertically and draws scroll arrows.
 */
public final class DetailPanel extends SceneNode {
    // ── Instance state ──────────────────────────────────
    private int contentHeight;
    /**
     * While true, isReady splits the children into rows and repositions them. Variants 0, 3 and 9
     * to 12 clear it because they place their children at explicit coordinates. With it false,
     * rowCursor never advances, so every child feeds row 0 and contentHeight becomes the lowest
     * anchor-adjusted bottom edge.
     */
    private boolean measuring = true;
    /**
     * Set at the end of buildItems and cleared by onDispose, so ensureBuilt adds the children only
     * once per build.
     */
    private boolean built;
    /**
     * rowCursor and rowHeights are static, so all panels share them. Each isReady call restarts at
     * index 0 and overwrites them, so they only describe the panel that was measured last.
     */
    private static int rowCursor;
    private static int[] rowHeights = new int[19]; // a row a child: variant 13 has up to 2 + 17

    // ── Constructor ─────────────────────────────────────
    public DetailPanel(int variant, int x, int y, int width,
                       int height, int anchor,
                       boolean backdrop, boolean migrated) {
        super(variant, 11, x, y, width, height, anchor);

        this.typeFlags = 0x200FFFFF;

        // Only these two bits depend on arguments; every other flag and extra set in this
        // constructor is the same for all variants.
        setStateFlag(0x00002000, backdrop);
        setStateFlag(0x00004000, migrated);

        setStateFlag(0x00019080, true);

        setExtra(0x2A400000, MainCanvas.screenWidth);
    }

    // ── buildItems — creates children based on variant ──

    public final void ensureBuilt() {
        // Guards against adding a second set of children when layout runs again.
        if (!built) {
            buildItems();
        }
    }

    /**
     * Insertion order matters, because isReady turns sibling order into row order. A child with
     * offsetY -1 joins the row of the child before it.
     */
    private void buildItems() {
        int row = 0;
        int[] num = new int[1];

        // With width 200, halfW is 100 (the centre x for the anchor-17 lines) and totalW is 180.
        int halfW = width >> 1;
        int totalW = (width * 90) / 100;

        switch (variant) {
            default:
                break;

            // ── Variant 0/3: two faces around a centered title ──
            case 0:
            // Anchors use the Graphics bit values: 20 is LEFT|TOP, 3 is HCENTER|VCENTER and 40 is
            // RIGHT|BOTTOM. So the left face sits near the top left, the title sits at the panel
            // centre and the right face sits near the bottom right.
            case 3: {
                this.setExtra(0,0);
                int firstFace = LayoutEngine.getPlayerType(0);
                int secondFace = LayoutEngine.getPlayerType(1);
                TextInput leftFace = new TextInput(0x00000004, 1, 5,
                                               BitmapFont.lineHeight + 10,
                                               0, 0, 20, false, false);
                if(variant == 3) {
                    if( LayoutEngine.getGameMode(-1) == 0 ) {
                        leftFace.setExtra(0, 0);
                    }
                }
                leftFace.attachImage(0x20000000 | SceneNode.packFaceKey(firstFace, false), 0, 0);
                this.insertChild(leftFace, false, false);
                TextInput title = new TextInput(9, 1, width >> 1,
                                              height >> 1, width, 0, 3,
                                              false, false);
                title.setText(BitmapFont.getStringChars(21), false);
                if(variant == 3) {
                    title.setExtra(0x2A000000, width >> 1);
                    title.setStateFlag(0x200,true);
                }
                this.insertChild(title, false, false);
                SceneNode rightFace = new TextInput(5, 1, width - 5,
                                        height - BitmapFont.lineHeight - 5,
                                               0, 0, 40, false, false);
                // The right face starts with zero width even though an image is attached to it.
                rightFace.width = 0;
                rightFace.setExtra(0x2A000000, width >> 1);
                if(variant == 3) {
                    rightFace.setStateFlag(0x200,true);
                }
                else {
                    rightFace.timeLeft = 1000;
                }
                rightFace.attachImage(0x20000000 | SceneNode.packFaceKey(secondFace, false), 0, 0);
                this.insertChild(rightFace, false, false);
                // These three children keep the absolute coordinates given above, so isReady must
                // not restack them.
                measuring = false;
                // Only variant 0 sizes the nodes built here with 4, 5 and 9 as their first
                // argument, using half the width. onSelected applies full width to the same nodes
                // for variant 3.
                if (variant != 3) {
                this.setExtra(0,0);
                findNodeById(7, 4).setExtra(0x22100000, width >> 1);
                findNodeById(7, 5).setExtra(0x2A000000, width >> 1);
                findNodeById(7, 9).setExtra(0x24100000, height);
                }
                break;
            }

            // ── Variant 1: level info ────────────────────
            case 1: {
                this.setExtra(0,0);
                // Requires the parent to be a ListMenuItem, otherwise the cast throws
                // ClassCastException. Its childIndex chooses every level-specific string below.
                int levelIndex = ((ListMenuItem) this.parent).childIndex;
                TextInput title = new TextInput(0xFFFFFFFF, 1, halfW, 0, width,
                                               0, 17, false, false);
                title.setText(BitmapFont.getStringChars(levelIndex + 238), false);
                this.insertChild(title, false, false);

                int sprH = SceneNode.getSpriteHeight(0x4000000B);
                int stars = ScoreTable.getStars(levelIndex, -1);
                // A star count of -1 means no star icon is added.
                if (stars != -1) {
                    TextInput starIcon = new TextInput(0xFFFFFFFF, 1, halfW, 0,
                                           sprH, sprH, 17, false, false);
                    // The x offset picks a sprH-wide cell of the image for each star count. For
                    // example, 2 stars with sprH 16 reads from x 32.
                    starIcon.attachImage(0x4000000B, stars * sprH, 0);
                    starIcon.width = sprH;
                    this.insertChild(starIcon, false, false);
                }

                TextInput line = new TextInput(0xFFFFFFFF, 1, halfW, 0,
                                       width, 0, 17, false, false);
                line.setText(BitmapFont.formatString(28,
                    new int[]{ScoreTable.getLevelBest(levelIndex)}),
                    false);
                this.insertChild(line, false, false);

                // Passes only for star counts -1, 0 and 1. The arguments then use stars + 1 (0 to
                // 2) both as the string offset from 0x111 and as the column of penaltyTable. For
                // example, 0 stars gives string 0x112 and penaltyTable[levelIndex][1].
                if (ScoreTable.getStars(levelIndex, -1) < 2 && ScoreTable.getStars(levelIndex, -1) > -2) {
                    line = new TextInput(0xFFFFFFFF, 1, halfW, 0,
                                           width, 0, 17, false, false);

                    line.setText(BitmapFont.formatString(103,
                        new int[] { 0x111 + ( ScoreTable.getStars(levelIndex, -1)+1 ), LayoutEngine.penaltyTable[levelIndex][ScoreTable.getStars(levelIndex, -1) + 1] }),
                        false);
                    this.insertChild(line, false, false);
                }

                // offsetY 5 counts into this row's height in isReady, which leaves a 5-pixel gap
                // above the last line.
                line = new TextInput(0xFFFFFFFF, 1, halfW, 5,
                                       width, 0, 17, false, false);

                line.setText(BitmapFont.getStringChars(253 + levelIndex), false);

                this.insertChild(line, false, false);
                break;
            }

            // ── Variant 4: single text block for the level ──
            case 4: {
                this.setExtra(0,0);
                int levelIndex = ((ListMenuItem) this.parent).childIndex;
                // The only variant-4 child takes the panel's full height.
                TextInput text = new TextInput(0xFFFFFFFF, 1, halfW, 0,
                                                width, height,
                                                17, false, false);
                text.setText(BitmapFont.getStringChars(186 + levelIndex), false);
                this.insertChild(text, false, false);
                break;
            }

            // ── Variant 5/13: header, name line and level scores ──
            case 5:
            case 13: {
                TextInput label = new TextInput(0xFFFFFFFF, 1, 10, 0,
                                              width - 20, 0, 20, false, false);
                label.setText(BitmapFont.getStringChars(0x124), false);
                this.insertChild(label, false, false);
                // The third argument to insertChild is true here, unlike the plain label above.
                // For variant 5 this label is never given text.
                label = new TextInput(0, 2, halfW, 0,
                                      totalW, BitmapFont.lineHeight,
                                      17, true, false);
                label.setMode(2);
                this.insertChild(label, false, true);

                // Adds one line for each of levels 0 to 16 with a nonzero score. That gives at
                // most 19 children in total, which is the length of rowHeights.
                if ( variant == 13 ){
                label.setText(PlayerState.describe(LayoutEngine.getActivePlayer()), false);
                for( int i = 0 ; i <= 16 ; i++ ) {
                    if ( ScoreTable.getLevelScore(i) != 0 ) {
                        label = new TextInput(0xFFFFFFFF, 1, halfW, 0,
                                           width, 0, 17, false, false);

                int[] levelscore = {ScoreTable.getLevelScore(i)};
                int textId = 0x061;

                // The final level uses string 0x063 instead of 0x061 only when getLastRank()
                // returns 1.
                if( i == 16 && ScoreTable.getLastRank() == 1 ) {
                    textId = 0x063;
                }

                label.setText(BitmapFont.formatString(textId,levelscore),false);
                this.insertChild(label,false,false);
                }
                }
                }
                break;
            }

            // ── Variant 7: level complete, stats ──────
            case 7: {
                TextInput line = new TextInput(0xFFFFFFFF, 1, halfW, 0,
                                               width, 0, 17, false, false);
                line.setText(BitmapFont.getStringChars(271), false);
                this.insertChild(line, false, false);

                // The stars come from the current formation and player 0's score, not from the
                // parent's childIndex.
                int stars = ScoreTable.getStars(LayoutEngine.formation,
                                          LayoutEngine.getPlayer(0).getScore());

                // In game mode 2, a negative star count is raised to 0 before it is used as the
                // 0x111 string offset; for example, -1 becomes string 0x111. In other modes the
                // string offset comes from getInvalidId() instead, and stars stays unclamped for
                // the icon.
                if(LayoutEngine.getGameMode(-1) == 2) {
                    stars = stars >= 0 ? stars : 0;
                    num[0] = stars + 0x111;
                }
                else {
                    num[0] = ScoreTable.getInvalidId() + 0x111;
                }

                line = new TextInput(0xFFFFFFFF, 1, halfW, 0,
                                     width, 0, 17, false, false);
                line.setText(BitmapFont.formatString(272, num), false);
                this.insertChild(line, false, false);
                int sprH = SceneNode.getSpriteHeight(0x4000000B);
                line = new TextInput(0xFFFFFFFF, 1, halfW, 0,
                                 sprH, sprH, 17, false, true);
                line.attachImage(0x4000000B, stars * sprH, 0);
                line.width = sprH;
                this.insertChild(line, false, false);
                break;
            }

            // ── Variant 8: best and current score ────────
            case 8: {
                // A height of 0 makes isReady take contentHeight as the panel height.
                height = 0;
                num[0] = LayoutEngine.getPlayer(0).bestStreak;
                TextInput line = new TextInput(0xFFFFFFFF, 1, halfW, 0,
                                               width, 0, 17, false, false);
                line.setText(BitmapFont.formatString(277, num), false);
                this.insertChild(line, false, false);

                num[0] = LayoutEngine.getPlayer(0).getScore();
                line = new TextInput(0xFFFFFFFF, 1, halfW, 0,
                                     width, 0, 17, false, false);
                line.setText(BitmapFont.formatString(26, num), false);
                this.insertChild(line, false, false);
                break;
            }

            // ── Variant 9-12: name, face, stat list and selection list ──
            case 9:
            case 10:
            case 11:
            case 12: {
                // Gives list ids 33 to 36 for variants 9 to 12.
                int idx = 33 + (variant - 9);
                int hFace = SceneNode.faceHeight;
                int padding = 0;
                // Three fits are tried. Take lineHeight 12, faceSmallHeight 20, so the list needs
                // 5 * 17 = 85. A height of 130 exceeds 127, giving listHeight 85 and padding 5. A
                // height of 120 exceeds 117, giving listHeight 85 and no padding. A height of 100
                // gives listHeight 100 - 20 - 10 - 12 = 58.
                int listHeight = 0;
                // Fit the stat list (and optional padding) into the panel height
                if( 5 * ( 5 + BitmapFont.lineHeight ) + SceneNode.faceSmallHeight +
                    BitmapFont.lineHeight  + 10 < height )
                {
                    listHeight = 5 * ( 5 + BitmapFont.lineHeight );
                    padding = 5;
                }
                else if( 5 * ( 5 + BitmapFont.lineHeight ) + SceneNode.faceSmallHeight +
                        BitmapFont.lineHeight < height )
                {
                    listHeight = 5 * ( 5 + BitmapFont.lineHeight );
                }
                else
                {
                    listHeight = height - SceneNode.faceSmallHeight - 10 - BitmapFont.lineHeight;
                }
                // The text is describeAlt(0) + " " + describe(0); setHeader later replaces it for
                // the chosen type.
                TextInput nameLabel = new TextInput(0x00000002,1,halfW,0,width,0,17,false,false);
                String str = new String( PlayerState.describe(0) );
                String str2 = new String( PlayerState.describeAlt(0) );
                str2 = str2.concat(" ");
                str2 = str2.concat(str);
                nameLabel.setText(str2.toCharArray(), false);
                this.insertChild(nameLabel,false,false);
                // The face, stat list and selection list start one text line (plus padding) below
                // the name.
                row = 0 + ( BitmapFont.lineHeight + padding );
                // Anchor 24 (RIGHT|TOP) keeps the face 5 pixels from the right edge. The stat list
                // to its left is narrowed by hFace + 10 so the two do not overlap.
                TextInput faceView = new TextInput(3, 1, width - 5, row,
                                      hFace, hFace, 24, false, false);
                faceView.width = hFace;
                faceView.attachImage(0x20000000, 0, 0);
                this.insertChild(faceView, false, false);
                // setHeader looks this list up by 0x26 (38) and re-initialises its entries. It
                // also relies on the face view and name label created with 3 and 2.
                SceneNode statList = ListMenu.create(0x00000026, 5, row,
                          width - hFace - 10, hFace, 20);
                statList.height = listHeight;
                statList.setExtra(0, 0);
                this.insertChild(statList, false, false);
                // Centred and placed below the stat list, separated by the same padding.
                ListMenu selectionList = ListMenu.create(idx, width >> 1,
                                        row + listHeight + padding, 0,
                                        SceneNode.faceSmallHeight, 17);

                selectionList.setExtra(0, 0);
                this.insertChild(selectionList, false, true);

                measuring = false;
                break;
            }

            // ── Variant 14/15: icons, animation and "x1" counter ──
            case 14:
            case 15:{
                int faceSize = SceneNode.faceSmallHeight;
                this.insertChild(new TextInput(3, 1, 0, 0,
                                                faceSize, faceSize, 20, false, false),
                                   false, false);
                // An offsetY of ~0 (-1) puts both icons in the same row as the face, just to its
                // right at x faceSize.
                TextInput firstIcon = new TextInput(11, 1, faceSize,~0,
                                               SceneNode.getSpriteHeight(0x40000017),
                                               SceneNode.getSpriteHeight(0x40000017),
                                               20, false, false);
                firstIcon.attachImage(0x40000017, 0, 0);
                this.insertChild(firstIcon, false, false);
                TextInput secondIcon = new TextInput(12, 1, faceSize,~0,
                                               SceneNode.getSpriteHeight(0x40000019),
                                               SceneNode.getSpriteHeight(0x40000019),
                                               20, false, false);
                secondIcon.attachImage(0x40000019, 0, 0);
                this.insertChild(secondIcon, false, false);
                // reset() runs before insertion, so the counter enters the tree already cleared.
                DigitCounter animation = new DigitCounter(0, 0, 0, 20, 6, true);
                animation.reset();
                this.insertChild(animation, false, false);
                TextInput counter = new TextInput(13, 1, 0, 0, width,0,20, false,false);
                counter.setText(new String("x1").toCharArray(), true );
                this.insertChild(counter, false, false);
                break;
            }

            // ── Variant 16: level result with stars ──────
            case 16: {
                this.setExtra(0,0);
                int levelIndex = ((ListMenuItem) this.parent).childIndex;
                TextInput line = new TextInput(0xFFFFFFFF, 1, halfW, 0,
                                               width, 0, 17, false, false);
                line.setText(BitmapFont.getStringChars(0x082 + levelIndex), false);
                this.insertChild(line, false, false);
                int sprH = SceneNode.getSpriteHeight(0x4000000B);
                line = new TextInput(0xFFFFFFFF, 1, halfW, 0,
                                     sprH, sprH, 17, false, false);
                line.attachImage(0x4000000B, ScoreTable.getStars(levelIndex, -1) * sprH, 0);
                line.width = sprH;
                this.insertChild(line, false, false);
                // A value of -2 gives one line with id ((levelIndex + 1) * 5) + 0x0EE; for
                // example, level 2 gives 253. The break then leaves the switch, so the closing
                // 0x0FD line below is added only on the else path.
                if(ScoreTable.getInvalidId() == -2)
                {
                    line = new TextInput(0xFFFFFFFF, 1, halfW, 0,
                                         width, 0, 17, false, false);
                    line.setText(BitmapFont.formatString(0x066, new int[]{ ( (levelIndex + 1) * 5 ) + 0x0EE }), false);
                    this.insertChild(line, false, false);
                    break;
                }
                else
                {
                    line = new TextInput(0xFFFFFFFF, 1, halfW, 0,
                                         width, 0, 17, false, false);
                    line.setText(BitmapFont.formatString(28,new int[]{ScoreTable.getBaseRank()}), false);
                    this.insertChild(line, false, false);
                    // getInvalidId() + 1 indexes bonusTable[levelIndex] and offsets string 0x111,
                    // just as the star count does in variant 1.
                    if(ScoreTable.getInvalidId() < 2)
                    {
                        line = new TextInput(0xFFFFFFFF, 1, halfW, 0,
                                             width, 0, 17, false, false);
                        line.setText(BitmapFont.formatString(103, new int[]{ 0x111 + ( ScoreTable.getInvalidId()+1 ), LayoutEngine.bonusTable[levelIndex][ScoreTable.getInvalidId()+1] }), false);
                        this.insertChild(line, false, false);
                    }
                }
                line = new TextInput(0xFFFFFFFF, 1, halfW, 0,
                                         width, 0, 17, false, false);
                line.setText(BitmapFont.getStringChars(0x0FD + levelIndex), false);
                this.insertChild(line, false, false);
                break;
            }

            // ── Variant 17: level text with lock state icon ──
            case 17: {
                this.setExtra(0,0);
                int levelIndex = ((ListMenuItem) this.parent).childIndex;
                TextInput line = new TextInput(0xFFFFFFFF, 1, halfW, 0,
                                               width, 0, 17, false, false);
                line.setText(BitmapFont.getStringChars(0x0C4 + levelIndex), false);
                this.insertChild(line, false, false);
                int sprH = SceneNode.getSpriteHeight(0x4000000B);
                line = new TextInput(0xFFFFFFFF, 1, halfW, 0,
                                     sprH, sprH, 17, false, false);
                boolean isUnl;
                // The lock state only chooses the image cell: 2 * sprH when unlocked, -2 * sprH
                // when locked.
                if( isUnl = Unlocks.isLevelUnlocked(levelIndex) )
                {
                    line.attachImage(0x4000000B, 2 * sprH, 0);
                }
                else
                {
                    line.attachImage(0x4000000B, -2 * sprH, 0);
                }
                line.width = sprH;
                this.insertChild(line, false, false);
                line = new TextInput(0xFFFFFFFF, 1, halfW, 0,
                                         width, 0, 17, false, false);
                line.setText(BitmapFont.getStringChars(0x0D9 + levelIndex), false);
                this.insertChild(line, false, false);
                break;
            }
        }

        // Set even for the default case, so a variant with no children is not rebuilt on every
        // layout.
        built = true;
    }

    // ── setHeader — sets face image (7,3) and name text (7,2) ──

    public final void setHeader(int type) {
        // Relies on the children that variants 9 to 12 create, found by 3 (face), 2 (name label)
        // and 38 (stat list). Other variants lack them, and the lookups would return nothing to
        // call.
        if( Unlocks.isItemUnlocked(type) == true )
        {
            findNodeById(7, 3).attachImage(0x20000000 | SceneNode.packFaceKey(type, false), 0, 0);
        }
        else
        {
            // Locked entries show face 10
            findNodeById(7, 3).attachImage(0x20000000 | SceneNode.packFaceKey(10, false), 0, 0);
        }

        // Builds describeAlt(type) + " " + describe(type), the same format buildItems uses for
        // player 0.
        String str = new String( PlayerState.describe(type) );
        String str2 = new String( PlayerState.describeAlt(type) );
        String str3 = new StringBuffer().append(str2).append(" ").toString();
        String playerName = new StringBuffer().append(str3).append(str).toString();
        // Locked entries get empty text, so they show a face but no name.
        if( Unlocks.isItemUnlocked(type) != true )
        {
            ((TextInput) findNodeById(7, 2)).setText("".toCharArray(), false);
        }
        else
        {
            ((TextInput) findNodeById(7, 2)).setText(playerName.toCharArray(), false);
        }
        ((TextInput) findNodeById(7, 2)).prepare();
        // Refresh every entry of list (2, 38)
        ListMenuItem it = (ListMenuItem)findNodeById(2, 38).firstChild;
        // Walks the stat list's children through nextSibling and calls initProgress on each, so
        // every entry refreshes for the new type.
        while( it != null )
        {
            it.initProgress();
            it = (ListMenuItem)it.nextSibling;
        }
    }

    // ── refreshRange — updates the range display ────────

    public final void refreshRange() {
        // Applies the panel's current height to the node created with 5 (the right face in
        // variants 0 and 3), then lays out its children again.
        TextInput range = (TextInput) findNodeById(7, 5);
        range.setExtra(0x2C000000, height);
        range.relayoutChildren(0);
    }

    // ── computeSize — no-op for detail panel ────────────

    public final int computeSize() {
        // Always 0; the real size comes from isReady through contentHeight.
        return 0;
    }

    public final void onUpdate() {
    }

    public final void onExit() {
    }

    public final void onEnter() {
    }

    public final void onReset() {
    }

    /**
     * Direction 17 scrolls up and 19 scrolls down; other directions are ignored. Nothing moves
     * unless the content is taller than the panel.
     */
    public final int hitTest(int dir, int hVal, boolean flag) {
        switch( dir ){
            case 17:
                if( contentHeight > height ) {
                    // For example, with contentHeight 150, height 100, scrollX 40 and hVal 20,
                    // direction 19 gives 60, which is capped at 50.
                    scrollX -= hVal;
                    if( scrollX < 0 ) {
                        scrollX = 0;
                    }
                }
            break;
            case 19:
               if( contentHeight > height ) {
                    scrollX += hVal;
                    if( scrollX > ( contentHeight - height) ) {
                        scrollX = ( contentHeight - height);
                    }
                }
            break;
        }
        return 0;
    }

    /**
     * Returns the argument unchanged.
     */
    public final int getPriorityFor(int param) {
        return param;
    }

    /**
     * Sums the row heights into contentHeight. For example, A (offset 0, h 12), then B (offset -1,
     * h 16), then C (offset 5, h 12) give row 0 = max(12, 16) = 16 and row 1 = 17, so
     * contentHeight is 33.
     */
    public final boolean isReady() {
        rowCursor = 0;
        rowHeights[rowCursor] = 0;
        int totalH = 0;

        SceneNode child = this.firstChild;
        int rowTop = 0;
        // Measure row heights; children with offsetY == -1 share the current row
        while (child != null) {
            // A child with offsetY -1 never starts a row; the else branch below only lets it
            // stretch the current row.
            if (child.offsetY != -1){
                if (measuring) {
                    rowHeights[rowCursor] = child.height + child.offsetY;
                    rowTop = child.offsetY;
                } else if ( (child.height + child.offsetY) >
                    rowHeights[rowCursor]) {
                    // When not measuring, the bottom edge is corrected for the anchor: bit 32
                    // (Graphics.BOTTOM) means offsetY is the bottom edge, and bit 2 (VCENTER)
                    // means offsetY is the centre.
                    int anchorY = child.offsetY;
                    if ((child.anchor & 32) != 0) {
                        anchorY -= child.height;
                    } else if ((child.anchor & 2) != 0) {
                        anchorY -= child.height >> 1;
                    }
                    rowHeights[rowCursor] = anchorY + child.height;
                }
            } else {
                // A shared-row child is measured from the row's top offset, rowTop, and can only
                // make the row taller.
                rowHeights[rowCursor] = (rowHeights[rowCursor] >
                    child.height + rowTop)
                    ? rowHeights[rowCursor]
                    : child.height + rowTop;
            }

            child = child.nextSibling;
            // The row is closed and the cursor advanced only when the next child starts a new row
            // and measuring is on.
            if(measuring && child != null && child.offsetY != -1) {
               totalH += rowHeights[rowCursor];
               rowCursor++;
            }
        }
        // Closes the last row. This also runs with no children, giving contentHeight 0.
        totalH += rowHeights[rowCursor];
        rowCursor++;
        contentHeight = totalH;
        // A height of 0 adopts the content height. A measured panel shrinks to fit its content. An
        // overflowing panel loses two MathUtil units, matching the arrows paintChildren draws one
        // unit outside its top and bottom.
        if( this.height == 0 ){
            this.height = contentHeight;
        } else if(contentHeight <= this.height && measuring ) {
            this.height = contentHeight;
        } else if(contentHeight > this.height) {
            this.height -= MathUtil.unit() * 2;
            setStateFlag(0x18084,true);
        }
        // This pass overwrites offsetY with absolute positions, so the -1 markers are used up by
        // the first measured layout.
        if(measuring) {
            // Place children at the top of their row, honoring the anchor
            int childY = 0;
            int row = 0;
            int y = 0;
            child = this.firstChild;
            while( child != null )
            {
                if( child.offsetY >= 0 )
                {
                    // A shared-row child keeps childY from the row's first child. With rows [16,
                    // 17] in the example above, B stays at 0 and C goes to 16 + 5 = 21.
                    childY = y + child.offsetY;
                }
                child.offsetY = childY;
                // A VCENTER child moves down half the row height and a BOTTOM child moves down the
                // full row height; for example, B with anchor 3 ends at 0 + 8 = 8.
                if( ( child.anchor & 2 ) != 0 )
                {
                    child.offsetY += rowHeights[row] >> 1;
                }
                else if( ( child.anchor & 32 ) != 0 )
                {
                    child.offsetY += rowHeights[row];
                }
                child = child.nextSibling;
                // y advances by a whole row only when the next child opens a new row, the same
                // rule the measuring loop uses.
                if( child != null && child.offsetY >= 0 )
                {
                    y += rowHeights[row++];
                }
            }
        }
        return true;
    }

    /**
     * Builds the children on demand before the redraw is requested.
     */
    public final void onLayout() {
        ensureBuilt();
        setStyleFlag(0x2000, true);
        requestRedraw();
    }

    /**
     * Variant 3 resizes the same three children that buildItems sizes for variant 0, but uses the
     * full width instead of half. Every other variant does nothing.
     */
    public final void onSelected(boolean focused) {
        switch( variant ){
            case 3:
             this.setExtra(0,0);
                findNodeById(7, 4).setExtra(0x22100000, width);
                findNodeById(7, 5).setExtra(0x2A000000, width);
                findNodeById(7, 9).setExtra(0x24100000, height);
                break;
            case 11:
            return;
        }
    }

    /**
     * Clearing built first lets the next onLayout rebuild the children from scratch.
     */
    public final void onDispose() {
        built = false;
        detachChildren();
    }

    public final void onDrag(int delta) {
    }

    /**
     * The up arrow shows once scrollX is above 0, and the down arrow shows until scrollX reaches
     * contentHeight - height.
     */
    public final void paintChildren(Graphics g, int ox, int oy, boolean dirty) {
        // Scroll arrows above and below when content overflows
        if(contentHeight > height)
        {
            if( scrollX > 0 )
            {
                MathUtil.drawArrow(g,ox,this.screenY - MathUtil.unit(),2,MathUtil.unit(),0xFFFFFF);
            }
            if( scrollX < ( contentHeight - height ) )
            {
                MathUtil.drawArrow(g,ox,this.screenY + this.drawHeight + MathUtil.unit(),4,MathUtil.unit(),0xFFFFFF);
            }
        }
    }

    /**
     * Reacts only for variants 0 and 3, and only to children whose kind is 7, matched by their
     * variant number.
     */
    public final void onChildAdded(SceneNode child) {
        switch( variant ){
            case 0:
            if( child.kind == 7 && child.variant == 7 )
            {
                child.setExtra(0x2A000000, width >> 1);
                // Both lines look up gameField node (5, 24) again rather than reusing the first
                // result.
                MainCanvas.gameField.findNodeById(5,24).typeFlags = 0xC0007020;
                MainCanvas.gameField.findNodeById(5,24).setFocusHigh(2);
            }
            break;
            case 3:
            if( child.kind == 7 )
            {
                // Variant-4 and variant-9 children trigger a relayout of the matching node, if it
                // exists. A variant-5 child instead changes gameField node (5, 13).
                if( ((TextInput)child).variant == 4 )
                {
                    child.setExtra(0, 0);
                    SceneNode labels = (TextInput)findNodeById(7, 9);
                    if( labels != null)
                    {
                        labels.layoutChildren(0);
                    }
                        return;
                }
                else if( child.variant == 9 )
                {
                    child.setExtra(0, 0);
                    SceneNode range = (TextInput)findNodeById(7, 5);
                    if( range != null)
                    {
                        range.layoutChildren(0);
                    }
                        return;
                }
                else if( ((TextInput)child).variant == 5 )
                {
                    child.setExtra(0, 0);
                    MainCanvas.gameField.findNodeById(5,13).typeFlags = 0xC0007020;
                    MainCanvas.gameField.findNodeById(5,13).setFocusHigh(2);
                    return;
                }
            }
            break;
        }
    }

    /**
     * For variant 0, a detached variant-5 child is turned into a full-width face for Board's
     * current slot.
     */
    public final void onChildDetached(SceneNode child) {
        switch( variant ){
            case 0:
            if( child.kind == 7 )
            {
                if( ((TextInput)child).variant == 5 )
                {
                    child.attachImage(0x20000000 | SceneNode.packFaceKey(Board.getCurrentSlot(), false), 0, 0);
                    child.setExtra(0x2A000000, width);
                    child.layoutChildren(0);
                    // After this the child has variant 7, which is the case onChildAdded handles
                    // for variant 0 if the child is added again.
                    child.variant = 7;
                    // The message id is 36 minus the balls left after the cursor, floored at
                    // 0x01F. For example, ballTotal 8 and cursor 3 leave 4 balls, giving 32; that
                    // is below 0x022, so 0x01F is used. Cursor 6 gives 35, which is kept.
                    int messageId = 36 - ( Board.ballTotal - 1 - Board.getCursor() );
                    if(messageId < 0x022) {
                        messageId = 0x01F;
                    }
                    ((MenuItem)this.parent).setMessageId(messageId);
                }
            }
            break;
        }
    }

    public final void paintOverlay(Graphics g) {
    }
}
