/*
 * Builds and runs the game's pop-up message and confirmation panels. The static factory picks the
 * text, soft-key configuration, timer payload, alignment and placement for a numeric variant, then
 * builds the node and its child TextInput. The constructor is private, so every panel comes from
 * the factory, which sets the text and extra placement data only after construction. Lifecycle
 * callbacks then adjust focus for each soft-key configuration, raise and clear a dirty flag on an
 * optional listener, and apply the player's answer. Answers act on static state held by other
 * classes, such as sound, language, board, stage and frame.
 */
package unnamed;

import com.ixtatec.wcp2010.WCP2010;

import javax.microedition.lcdui.Graphics;

public final class ActionPanel extends SceneNode {
    /**
     * Variants with no case keep the caller's text and the defaults below: cfg -1, no payload,
     * alignment 3. params is read only by variant 5, and only when text is null. The position,
     * width and height arguments feed the placement offset, which is worked out after the switch
     * unless a case has already set it.
     */
    public static final ActionPanel create(int variant, int x, int y, int width, int height, int panelWidth, int panelHeight, char[] text, int[] params) {
        // Becomes the softKeys field; -1 matches none of the constructor's or onEnter/onExit
        // checks, so such a panel gets no soft-key type flags or focus changes.
        int cfg = -1;
        // -1 leaves timeLeft untouched in the constructor; only variant 5 supplies a timer (2000).
        int payload = -1;
        int flag = 0;
        boolean fullLayout = true;
        // Passed to the constructor as its last argument and stored there in the weight field.
        int textHAlign = 3;
        int offset = -1;  // -1: derived from the bounds below
        switch (variant) {
            case 0:
                text = BitmapFont.formatString(0x120, new int[]{((ListMenu)RootScene.optionsPanel.findNodeById(2, 9)).getSelected().childIndex});
                cfg = 1;
                break;
            case 1:
                cfg = 1;
                textHAlign = 3;
                break;
            case 4:
                cfg = 2;
                // Picks sound 20 when the random value is under 5, otherwise sound 21; each branch
                // breaks on its own.
                if (MathUtil.random(10, false) < 5) {
                    GameScreen.playSound(20, 0);
                    break;
                }
                GameScreen.playSound(21, 0);
                break;
            case 5:
                // Places the panel one font line above the lowest bar, e.g. height 320, bar bottom
                // 40, line height 12 gives y = 268.
                y = (height - RootScene.getMaxBarBottom()) - BitmapFont.lineHeight;
                if (text == null) {
                    text = BitmapFont.formatString(25, params);
                }
                textHAlign = 0;
                flag = 0x2C000000;
                cfg = -1;
                payload = 2000;
                fullLayout = false;
                panelWidth = width;
                break;
            case 8:
                cfg = 2;
                text = BitmapFont.formatStringArgs(171, new char[][]{PlayerState.describe(LayoutEngine.getPlayerType(ActionQueue.getFrameWinner()))});
                break;
            case 9:
                cfg = 2;
                text = BitmapFont.formatStringArgs(170, new char[][]{PlayerState.describe(LayoutEngine.getPlayerType(ActionQueue.getMatchWinner()))});
                break;
            case 16: {
                String summary = new String();
                // Walks levels 0 to 16 inclusive and skips any level whose score is 0; level 16
                // uses string 0x63 instead of 0x61 when the last rank is 1. If every score is 0,
                // the text is an empty array.
                for (int i = 0; i <= 16; i++) {
                    if (ScoreTable.getLevelScore(i) != 0) {
                        int[] score = {ScoreTable.getLevelScore(i)};
                        char[] entry = BitmapFont.formatString(i == 16 && ScoreTable.getLastRank() == 1 ? 0x63 : 0x61, score);
                        summary = summary.concat(new String(entry));
                        summary = summary.concat("\n");
                    }
                }
                text = summary.toCharArray();
                break;
            }
            case 18:
                cfg = 1;
                text = BitmapFont.getStringChars(0x56);
                flag = 0;
                break;
            case 19:
                cfg = 1;
                text = BitmapFont.getStringChars(0x79);
                flag = 0;
                break;
            case 20:
                cfg = 1;
                text = BitmapFont.getStringChars(2);
                break;
            case 21:
                cfg = 1;
                text = BitmapFont.getStringChars(41);
                textHAlign = 3;
                break;
            case 22:
                cfg = 2;
                // The string index is 0x5A shifted by the type of player 1 minus 6.
                text = BitmapFont.formatStringArgs(146, new char[][]{BitmapFont.getStringChars(0x5A + (LayoutEngine.getPlayerType(1) - 6))});
                break;
            case 23:
                cfg = 2;
                text = BitmapFont.formatStringArgs(172, new char[][]{BitmapFont.getStringChars(0x5A + Board.level)});
                break;
            case 24:
                cfg = 2;
                break;
            case 25:
                cfg = 2;
                text = MainCanvas.getLevelText();
                break;
            case 26:
                cfg = 2;
                text = BitmapFont.getStringChars(0x125);
                textHAlign = 3;
                break;
            case 27:
            case 37:
                cfg = 2;
                // Variants 27 and 37 differ only in the string id; both format the code of player
                // 1.
                int resId = variant == 37 ? 0x18 : 0x17;
                text = BitmapFont.formatString(resId, new int[]{LayoutEngine.getPlayer(1).getCode()});
                break;
            case 28:
                cfg = 2;
                text = BitmapFont.formatString(-5, new int[]{LayoutEngine.getPlayer(1).getCode()});
                break;
            case 29:
                cfg = 1;
                text = BitmapFont.getStringChars(0x121);
                break;
            case 30:
                cfg = 2;
                text = BitmapFont.getStringChars(0x16);
                // Creating this variant also re-lays out the billiard balls, as a side effect of
                // building the panel.
                LayoutEngine.applyLayout(BilliardsScreen.balls, 8, false);
                break;
            case 31:
            case 32:
                cfg = 1;
                text = BitmapFont.getStringChars(41);
                textHAlign = 3;
                break;
            case 33:
                cfg = 4;
                text = BitmapFont.getStringChars(43);
                textHAlign = 3;
                break;
            case 34:
                cfg = 1;
                text = BitmapFont.getStringChars(41);
                break;
            case 35:
                cfg = 2;
                text = BitmapFont.formatString(0xB3, new int[]{0x5A + Unlocks.stage});
                textHAlign = 3;
                break;
            case 36:
                text = BitmapFont.getStringChars(0x5E);
                textHAlign = 0;
                cfg = -1;
                // Sets x and the offset directly, e.g. line height 12 gives x = 18 and offset =
                // 24, so the derivation below is skipped for this variant.
                x = BitmapFont.lineHeight + (BitmapFont.lineHeight >> 1);
                offset = BitmapFont.lineHeight << 1;
                flag = 0x2A000000;
                break;
        }
        // Flag bit 0x4000000 picks the vertical axis (y, height, panelHeight) instead of the
        // horizontal one. Bit 0x8000000 measures from the far edge. Example: flag 0 with x 10 and
        // panelWidth 40 gives 10 + 20 = 30. Flag 0x2C000000 has both bits set, so height 320, y
        // 268 and panelHeight 40 give 320 - 268 + 20 = 72.
        if (offset == -1) {
            int dim, pos, span;
            if ((flag & 0x4000000) != 0) {
                pos = y;
                dim = height;
                span = panelHeight;
            } else {
                pos = x;
                dim = width;
                span = panelWidth;
            }
            if ((flag & 0x8000000) != 0) {
                offset = dim - pos + (span >> 1);
            } else {
                offset = pos + (span >> 1);
            }
        }
        // Any panel with configuration 1 ends up with alignment 3, whatever its case chose.
        if (cfg == 1) {
            textHAlign = 3;
        }
        ActionPanel panel = new ActionPanel(x, y, panelWidth, panelHeight, 3, variant, cfg, payload, textHAlign);
        // Text and extra data are applied after construction because setText writes into the
        // TextInput that the constructor creates.
        panel.setStateFlag(16384, fullLayout);
        panel.setText(text);
        panel.setExtra(flag, offset);
        return panel;
    }

    /**
     * weight receives the text alignment from create. onLayout and onUpdate later overwrite it
     * with 1 and 0.
     */
    private ActionPanel(int x, int y, int width, int height, int vAlign, int variant, int softKeys, int payload, int weight) {
        super(variant, 6, x, y, width, height, vAlign);
        this.softKeys = softKeys;
        this.weight = weight;
        this.setStateFlag(71175, true);
        this.setStateFlag(8192, true);
        if (payload != -1) this.timeLeft = payload;
        // Variant 5 clears state bits 3 and does not get flag 131072, which every other variant
        // gets.
        if (this.variant == 5) {
            this.setStateFlag(3, false);
        } else {
            this.setStateFlag(131072, true);
        }
        this.typeFlags = 0;
        // Type flags come from softKeys. 1 and 3 get bits 13 and 12, 2 and 3 add 0xc0005020, and 4
        // gets bit 13 except for variant 33. For example, softKeys 3 gives 0x3000 | 0xc0005020 =
        // 0xc0007020.
        if (this.softKeys == 1 || this.softKeys == 3) {
            this.typeFlags = 1<<13 | 1<<12;
        }
        if (this.softKeys == 2 || this.softKeys == 3) {
            this.typeFlags |= 0xc0005020;
        }
        if (this.softKeys == 4 && this.variant != 33) {
            this.typeFlags |= 1<<13;
        }
        if (this.variant == 25) {
            this.typeFlags |= 1<<29 | 1<<19 | 1<<17 | 1<<13 | 1<<8 | 1<<2;
        }
        // The text box is centred at half the panel width, is narrower than the panel by twice
        // sceneScale, and is as tall as the panel minus padding.
        this.textArea = new TextInput(-1, 1, this.width>>1, 0, this.width - (SceneNode.sceneScale<<1), this.height - MathUtil.getPadding(), 3, false, false);
        // Variants 2 and 5 start scrolling at once; onDrag waits for isScrollDone before closing.
        if (this.variant == 5 || this.variant == 2) {
            this.textArea.startScroll();
        }
        this.priority = 2;
        this.insertChild(this.textArea, false, false);
    }

    private TextInput textArea;
    /**
     * Notifications go out only when both a listener and a listenerId other than -1 are set.
     */
    private Event listener = null;
    private int listenerId = -1;
    private int softKeys;
    public final void setListener(Event listener, int targetId) {
        this.listener = listener;
        this.listenerId = targetId;
    }

    /**
     * The fallback box uses the full height and style 17, unlike the constructor's box; it is only
     * built if no text area exists.
     */
    private void setText(char[] text) {
        if (this.textArea == null) {
            this.textArea = new TextInput(-1, 1, this.width>>1, 0, this.width - (SceneNode.sceneScale<<1), this.height, 17, false, false);
        }
        if (this.textArea != null) {
            this.textArea.setText(text, false);
        }
    }

    public final int computeSize() {
        return 0;
    }

    // closes the panel once its timer has run out and the text is done
    public final void onDrag(int n) {
        // With no text area, the scroll counts as finished, so only the timer decides.
        boolean done = true;
        if (this.textArea != null) {
            done = this.textArea.isScrollDone();
        }
        // relayoutChildren(0) is the same call that the answer paths in hitTest use to end the
        // panel.
        if (this.timeLeft == 0 && done) {
            this.relayoutChildren(0);
        }
    }

    public final void onLayout() {
        // Marks every variant except 5 with weight 1; onUpdate turns a 1 back into 0.
        if (this.variant != 5) {
            this.weight = 1;
        }
        this.setStyleFlag(8192, true);
        this.requestRedraw();
        if (this.hasBackdrop()) {
            this.acquire(1073742080);
        }
        if (!this.hasStyleBits(8388608)) {
            this.setStyleFlag(64, false);
        }
        // The listener's flag is set here and cleared in onUpdate, so it stays raised between
        // those two callbacks.
        if (this.listenerId != -1 && this.listener != null) {
            this.listener.setDirtyFlag(this.listenerId);
        }
    }

    public final void onReset() {
    }

    public final void onEnter() {
        // Focus values are cleared to -1 here and set back to fixed slots in onExit. Configuration
        // 4 is not touched on entry.
        if (this.softKeys == 1) {
            this.setFocusHigh(-1);
            this.setFocusLow(-1);
        } else if (this.softKeys == 2 || this.softKeys == 3) {
            this.setFocusHigh(-1);
            if (this.softKeys == 3 || this.variant == 25) {
                this.setFocusLow(-1);
            }
        }
    }

    public final void onExit() {
        if (this.softKeys == 1) {
            this.setFocusHigh(0);
            this.setFocusLow(1);
        } else if (this.softKeys == 2 || this.softKeys == 3) {
            this.setFocusHigh(2);
            if (this.softKeys == 3) {
                this.setFocusLow(4);
            }
        } else if (this.softKeys == 4 && this.variant != 33 || this.variant == 25) {
            this.setFocusLow(9);
        }
        if (this.variant == 25) {
            this.setFocusLow(9);
        }
    }

    public final void onUpdate() {
        if (this.listenerId != -1 && this.listener != null) {
            this.listener.clearDirtyFlag(this.listenerId);
        }
        // shotPhase is 1 while variant 33 is selected and 2 after its update.
        if (this.variant == 33) {
            GameScreen.shotPhase = 2;
        }
        if (this.weight == 1) {
            this.weight = 0;
        }
    }

    public final void onSelected(boolean selected) {
        if (this.variant == 33) {
            GameScreen.shotPhase = 1;
        }
        // 0x21 is variant 33, which only steps the shot event and returns. 0x24 is variant 36,
        // which clears its placement data before relayout.
        switch (this.variant) {
            case 0x21: {
                ActionQueue.getShotEvent().setStep(0x4000);
                return;
            }
            case 0x24: {
                this.setExtra(0, 0);
                this.relayoutChildren(0);
                break;
            }
        }
    }

    /**
     * Returns 1<<24, with extra bits added by variants 1 and 18. Variant 0 applies its language
     * choice on action 12 and otherwise takes the other branch. Variant 1 sets sound on for 12 and
     * off for anything else. Variants 19, 20, 21, 29, 31, 32 and 34 act only on 12, and variant 18
     * acts on anything but 13. Most cases then zero weight and call relayoutChildren(0).
     */
    public final int hitTest(int action, int width, boolean touchup) {
        int result = 1<<24;
        switch (this.variant) {
            case 0: {
                SceneNode sceneNode;
                if ((sceneNode = MainCanvas.getGameField().findNodeById(5, 10)) != null) {
                    sceneNode.setStyleFlag(1 << 8, true);
                }
                if (action == 12) {
                    SceneNode languageNode;
                    if ((languageNode = MainCanvas.getGameField().findNodeById(5, 6)) != null) {
                        languageNode.relayoutChildren(268435456);
                    }
                    MainCanvas.gameField.selectItem(RootScene.commandIndex, 51, true);
                    MainCanvas.gameField.selectItem(RootScene.commandIndex, 10, false);
                    BitmapFont.resetPageLoad();
                    // On action 12, WCP2010.defaultLanguage is copied into Options and saved.
                    // Otherwise it is reset from Options, which undoes any pending choice.
                    Options.language = WCP2010.defaultLanguage;
                    RecordStorage.save();
                } else {
                    WCP2010.defaultLanguage = Options.language;
                }
                this.weight = 0;
                this.relayoutChildren(0);
                break;
            }
            case 4: 
            case 8: 
            case 9: 
            case 11: 
            case 22: 
            case 23: 
            case 35: {
                // These variants stay open for any action except 14.
                if (action == 14) {
                    this.weight = 0;
                    this.relayoutChildren(0);
                }
                result = 1<<24;
                break;
            }
            case 1: {
                if (action == 12) {
                    Options.soundEnabled = true;
                } else {
                    Options.soundEnabled = false;
                }
                // Variant 1 never calls relayoutChildren here and returns the extra result bits
                // instead.
                result |= 0x50000002;
                break;
            }
            case 18: {
                // For any action except 13, the queue is replaced with a blank one before the
                // store is reset and the board restarted.
                if (action != 13) {
                    ActionQueue.setCurrent(ActionQueue.createBlank());
                    GameStateStore.reset();
                    Board.restart();
                    result |= 0x50000026;
                }
                this.weight = 0;
                this.relayoutChildren(0);
                break;
            }
            case 20: {
                if (action == 12) {
                    Widget.pushFlag(20);
                    this.setStyleFlag(16, true);
                }
                this.weight = 0;
                this.relayoutChildren(0);
                break;
            }
            case 21: {
                // On action 12, variant 21 breaks before the weight reset and relayout that other
                // actions get.
                if (action == 12) {
                    Widget.pushFlag(4);
                    this.setStyleFlag(16, true);
                    MainCanvas.gameField.selectItem(2, 0, true);
                    break;
                }
                this.weight = 0;
                this.relayoutChildren(0);
                break;
            }
            case 19: {
                if (action == 12) {
                    SoundBank.pauseAll();
                    RecordStorage.allocateBuffer();
                    ((ListMenu)MainCanvas.gameField.findNodeById(2, 4)).refresh();
                }
                this.weight = 0;
                this.relayoutChildren(0);
                break;
            }
            case 29: {
                if (action == 12) {
                    Widget.pushFlag(22);
                    this.setStyleFlag(16, true);
                }
                this.weight = 0;
                this.relayoutChildren(0);
                break;
            }
            case 34: {
                if (action == 12) {
                    Widget.pushFlag(29);
                    this.setStyleFlag(16, true);
                }
                this.weight = 0;
                this.relayoutChildren(0);
                break;
            }
            case 30: {
                this.weight = 0;
                this.relayoutChildren(0);
                result = 1<<24;
                break;
            }
            case 31: {
                // On action 12, variant 31 calls relayoutChildren(0) both before pushing its flags
                // and again after.
                if (action == 12) {
                    this.relayoutChildren(0);
                    Widget.pushFlag(14);
                    Widget.pushFlag(2);
                    this.setStyleFlag(16, true);
                }
                this.weight = 0;
                this.relayoutChildren(0);
                break;
            }
            case 32: {
                if (action == 12) {
                    Widget.pushFlag(6);
                    Widget.pushFlag(26);
                    this.setStyleFlag(16, true);
                }
                this.weight = 0;
                this.relayoutChildren(0);
                break;
            }
            case 25: {
                // Action 13 only relayouts. Actions 19 and 17 step frameIndex through
                // levelParams[stage][1] and wrap: with 3 frames, 2 goes to 0 on 19 and 0 goes to 2
                // on 17. Action 14 resets the frame and moves to the next stage, wrapping to 0.
                // Any other action changes nothing before the refresh.
                if (action == 13) {
                    this.relayoutChildren(0);
                    break;
                }
                if (action == 19) {
                    if (MainCanvas.frameIndex < MainCanvas.levelParams[MainCanvas.stage][1] - 1) {
                        MainCanvas.frameIndex++;
                    } else {
                        MainCanvas.frameIndex = 0;
                    }
                } else if (action == 17) {
                    if (MainCanvas.frameIndex > 0) {
                        MainCanvas.frameIndex--;
                    } else {
                        MainCanvas.frameIndex = MainCanvas.levelParams[MainCanvas.stage][1] - 1;
                    }
                } else if (action == 14) {
                    MainCanvas.frameIndex = 0;
                    if (MainCanvas.stage < MainCanvas.levelParams.length - 1) {
                        MainCanvas.stage++;
                    } else {
                        MainCanvas.stage = 0;
                    }
                }
                // Ends this panel and has the parent, which must be a GameScreen, show a fresh
                // variant 25 panel with the same listener, so the level text is rebuilt.
                this.relayoutChildren(0);
                ((GameScreen)this.parent).showMessage(25, null, this.listener, this.listenerId, null);
                break;
            }
            default: {
                this.weight = 0;
                this.relayoutChildren(0);
                break;
            }
        }
        return result;
    }

    public final void paintChildren(Graphics graphics, int anchor, int screenY, boolean focused) {
    }

    public final void paintOverlay(Graphics graphics) {
    }

    public final int getPriorityFor(int n) {
        return n;
    }

    public final void onChildAdded(SceneNode sceneNode) {
    }

    public final void onChildDetached(SceneNode sceneNode) {
    }

    /**
     * Takes the largest of the text height, the height of child node (7,3) and the current sprite
     * height. The panel shrinks to that plus padding when it is smaller than the current height,
     * or grows to it when the height is 0. Example: height 100, content 40, padding 8 gives 48.
     * The text is then centred vertically.
     */
    public final boolean isReady() {
        int textHeight = this.textArea.getTextHeight();
        SceneNode sceneNode = this.findNodeById(7, 3);
        if (sceneNode != null) {
            textHeight = textHeight > sceneNode.height ? textHeight : sceneNode.height;
        }
        if (this.currentImage != -1) {
            textHeight = SceneNode.getSpriteHeight(this.currentImage) > textHeight ? SceneNode.getSpriteHeight(this.currentImage) : textHeight;
        }
        if (textHeight < this.height) {
            this.height = textHeight + MathUtil.getPadding();
        } else if (this.height == 0) {
            this.height = textHeight + MathUtil.getPadding();
        }
        if (this.textArea != null) {
            this.textArea.offsetY = this.height>>1;
        }
        this.setStyleFlag(64, true);
        return true;
    }

    public final void onDispose() {
    }
}
