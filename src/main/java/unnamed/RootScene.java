/*
 * Acts as the root scene node. It owns the game view, the menu panels and two bars through static
 * fields, orders its panel children by their weight field, and queues alert dialogs. Setup is
 * spread over many calls: onLayout builds the bars and the first menu panel, then repeated isReady
 * calls add the other children once and step the font loader, assets and MathUtil in turn.
 * selectItem brings a panel forward by raising its weight, and onChildDetached hands focus back to
 * the heaviest remaining child. onDrag refreshes the bar icons whenever the layout is marked
 * dirty.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class RootScene extends SceneNode implements CommandListener
{
    public static GameScreen cueView;
    public static SplashScreen menuPanel;
    public static SplashScreen optionsPanel;
    public static SplashScreen helpPanel;
    public static SplashScreen aboutPanel;
    public static Widget topBar;
    public static Widget bottomBar;
    public static int commandIndex;
    /**
     * Set by the first isReady call, so the children are added only once.
     */
    public static boolean initialized;
    
    public RootScene(final int x, final int y, final int w, final int h) {
        super(-1, 1, x, y, w, h, 0);
        this.setStateFlag(32772, true);
        this.typeFlags = 8192;
    }
    
    /**
     * Both bars are created with their icons cleared to -1. The menu panel is inserted here, while
     * the bars are inserted later by isReady.
     */
    private final void buildLayout() {
        RootScene.topBar = new Widget(0, this.width, this.height, (this.width >> 1) - 10, 40);
        RootScene.bottomBar = new Widget(1, 0, this.height, (this.width >> 1) - 10, 36);
        RootScene.topBar.setIcon(-1);
        RootScene.bottomBar.setIcon(-1);
        this.addMainPanel();
    }
    
    private final void addMainPanel() {
        RootScene.menuPanel = new SplashScreen(1, this.offsetX, this.offsetY, this.width, this.height);
        this.insertChild(RootScene.menuPanel, false, true);
    }
    
    private final void addMenuPanels() {
        RootScene.optionsPanel = new SplashScreen(2, this.offsetX, this.offsetY, this.width, this.height);
        RootScene.helpPanel = new SplashScreen(4, this.offsetX, this.offsetY, this.width, this.height);
        RootScene.aboutPanel = new SplashScreen(3, this.offsetX, this.offsetY, this.width, this.height);
        this.insertChild(RootScene.optionsPanel, false, true);
        this.insertChild(RootScene.helpPanel, false, true);
        this.insertChild(RootScene.aboutPanel, false, true);
        RootScene.optionsPanel.setStateFlag(512, true);
        RootScene.helpPanel.setStateFlag(512, true);
        RootScene.helpPanel.typeFlags = 8192;
        RootScene.helpPanel.setStateFlag(4, true);
        RootScene.aboutPanel.setStateFlag(512, true);
    }
    
    private final void addCuePanel() {
        RootScene.cueView = new GameScreen(this.offsetX, this.offsetY, this.width, this.height);
        RootScene.cueView.setStateFlag(512, true);
        this.insertChild(RootScene.cueView, true, false);
    }
    
    public static void setCommandIndex(final int ind) {
        RootScene.commandIndex = ind;
    }
    
    /**
     * A weight of 1 marks the front panel. If one exists, the game view gets weight 2 and the
     * front panel relayouts; with no front panel, the game view lays out directly.
     */
    public final void reset() {
        SceneNode node;
        for (node = this.firstChild; node != null && node.weight != 1; node = node.nextSibling) {}
        if (node != null) {
            RootScene.cueView.weight = 2;
            node.relayoutChildren(268435456);
        }
        else {
            RootScene.cueView.layoutChildren(268435456);
        }
    }
    
    /**
     * A panel with weight 0 is outside the stack and gets ranked first; an already ranked panel
     * goes straight to openPage. With animate, the target lands above all others, so weights 1 and
     * 2 give it 3. Without animate, every panel above 1 moves up one and the target takes 2, so
     * weights 1 and 2 become 1 and 3.
     */
    public final void selectItem(int panelId, final int pageId, final boolean animate) {
        SceneNode target = this.findNodeById(10, panelId);
        // Unknown panel ids are ignored.
        if (target == null) {
            return;
        }
        if (target.weight == 0) {
            SceneNode focused;
            for (focused = this.firstChild; focused != null && focused.weight != 1; focused = focused.nextSibling) {}
            int maxWeight = 1;
            for (SceneNode child = this.firstChild; child != null; child = child.nextSibling) {
                if (child.weight > maxWeight) {
                    maxWeight = child.weight;
                }
            }
            if (animate) {
                target.weight = maxWeight + 1;
            }
            else {
                if (maxWeight > 1) {
                    for (SceneNode child = this.firstChild; child != null; child = child.nextSibling) {
                        if (child.weight > 1) {
                            if (animate) {
                                child.weight = 0;
                            }
                            else {
                                ++child.weight;
                            }
                        }
                    }
                }
                target.weight = 2;
            }
            // With animate, the old front panel relayouts. With no front panel, the target lays
            // out at once; otherwise neither happens here.
            if (focused != null && animate) {
                focused.relayoutChildren(268435456);
            }
            else if (focused == null) {
                this.findNodeById(10, panelId).layoutChildren(268435456);
            }
            // For panel 3, the old front panel takes the target's rank and the target goes one
            // above it. The front panel's weight-1 children are moved to 2.
            if (panelId == 3 && focused != null) {
                focused.weight = target.weight;
                ++target.weight;
                for (SceneNode child = focused.firstChild; child != null; child = child.nextSibling) {
                    if (child.weight == 1) {
                        child.weight = 2;
                    }
                }
            }
        }
        // The node found by id is cast to SplashScreen, so any id that reaches this line must name
        // one.
        final SplashScreen panel;
        (panel = (SplashScreen)this.findNodeById(10, panelId)).openPage(pageId, 268435456, animate);
    }
    
    /**
     * Negative ids do nothing. In input mode 1 only id 13 passes, and during a break shot only
     * kind 1 passes. Kind 0 unlocks a level below 21 and shows a notice with values 195 and
     * 196+id. Kind 3 marks GameScreen.soundPlayed for a still-locked level in game states 4 and 5.
     */
    public final void playSound(final int id, final int kind) {
        if (id >= 0) {
            if (LayoutEngine.getInputMode() == 1 && id != 13) {
                return;
            }
            if (kind != 1 && ActionQueue.isBreakShot()) {
                return;
            }
            switch (kind) {
                case 0: {
                    if (Unlocks.isLevelUnlocked(id)) {
                        return;
                    }
                    if (id < 21) {
                        final int[] val = { 195, 196 + id };
                        this.pushDialog(ActionPanel.create(5, this.width >> 1, this.height >> 1, this.width, this.height, this.width, this.height, null, val));
                        Unlocks.unlockLevel(id);
                        return;
                    }
                    break;
                }
                case 1: {
                    if (Unlocks.isItemUnlocked(id)) {
                        return;
                    }
                    // Item ids 6 to 9 unlock once, then the board's level is unlocked by recursing
                    // with kind 0. For example, Board.level 2 gives level 3 and id 16. The notice
                    // value is 47+2*id, which is 61 for id 7.
                    final int level = Board.level + 1;
                    if (id < 10 && id >= 6 && !Unlocks.isItemUnlocked(id)) {
                        Unlocks.unlockItem(id);
                        // This kind-0 call may push its own notice first, so the item notice then
                        // waits behind it in pushDialog.
                        this.playSound(14 + (level - 1), 0);
                        final int[] val2 = { 47 + (id << 1) };
                        final char[] text = BitmapFont.formatString(180, val2);
                        this.pushDialog(ActionPanel.create(5, this.width >> 1, this.height >> 1, this.width, this.height, this.width, this.height, text, val2));
                        return;
                    }
                    break;
                }
                case 3: {
                    if (Unlocks.isLevelUnlocked(id)) {
                        return;
                    }
                    if (GameScreen.state != 4 && GameScreen.state != 5) {
                        break;
                    }
                    GameScreen.soundPlayed[id] = true;
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    private void pushDialog(final ActionPanel alert) {
        SceneNode dialog;
        // The search runs before inserting, so only dialogs already present (kind 6, variant 5)
        // count. A new dialog added behind them waits until onChildDetached lays it out.
        for (dialog = this.firstChild; dialog != null && (dialog.kind != 6 || dialog.variant != 5); dialog = dialog.nextSibling) {}
        this.insertChild(alert, false, false);
        // only show it at once when no other dialog is open
        if (dialog == null) {
            alert.layoutChildren(268435456);
        }
    }
    
    @Override
    public final void commandAction(final Command c, final Displayable d) {
    }
    
    @Override
    public final int computeSize() {
        // Reports the remaining font load steps, or 0 once the font is loaded.
        int remaining = 0;
        if (!BitmapFont.isLoaded()) {
            remaining += BitmapFont.countRemainingSteps();
        }
        return remaining;
    }
    
    public static final int getTopBarPos() {
        return RootScene.topBar.variant;
    }
    
    public static final int getState() {
        return RootScene.bottomBar.variant;
    }
    
    public static final int getMaxBarBottom() {
        // Returns the taller of the two bars.
        if (RootScene.bottomBar.height > RootScene.topBar.height) {
            return RootScene.bottomBar.height;
        }
        return RootScene.topBar.height;
    }
    
    @Override
    public final void onLayout() {
        this.buildLayout();
        this.requestRedraw();
    }
    
    @Override
    public final void onReset() {
    }
    
    @Override
    public final void onSelected(final boolean onOff) {
    }
    
    @Override
    public final void onUpdate() {
    }
    
    @Override
    public final int hitTest(final int key, final int amount, final boolean repeat) {
        // Only a fresh press of key 13, with the bottom bar in variant 6, is consumed: it opens
        // page 14 of panel 3 with animation and returns 16777216. Everything else returns 0.
        if (RootScene.bottomBar.variant == 6 && key == 13 && !repeat) {
            this.selectItem(3, 14, true);
            return 16777216;
        }
        return 0;
    }
    
    @Override
    public final int getPriorityFor(final int flags) {
        return flags;
    }
    
    @Override
    public final boolean isReady() {
        // Each call does at most one setup step and returns false after most of them, so the
        // caller must keep polling. The first call inserts the bars built by onLayout, so onLayout
        // must have run before it.
        if (!RootScene.initialized) {
            this.addCuePanel();
            this.addMenuPanels();
            this.insertChild(RootScene.topBar, false, false);
            this.insertChild(RootScene.bottomBar, false, false);
            RootScene.initialized = true;
            return false;
        }
        if (!BitmapFont.isLoaded()) {
            // Font loading may take many calls, and each one returns the loader's own step result.
            return BitmapFont.advanceLoad();
        }
        if (!SceneNode.assetsLoaded) {
            SceneNode.initAssets();
            return false;
        }
        if (!MathUtil.isReady()) {
            MathUtil.prepare();
            return false;
        }
        return true;
    }
    
    @Override
    public final void onDispose() {
    }
    
    @Override
    public final void onExit() {
    }
    
    @Override
    public final void onEnter() {
    }
    
    @Override
    public final void paintChildren(final Graphics g, final int x, final int y, final boolean dirty) {
    }
    
    @Override
    public final void onDrag(final int amount) {
        // MathUtil is reset on every tick before anything else.
        MathUtil.reset();
        // The bar icons are recomputed only when some node has marked the layout dirty. Clearing
        // the flag makes this happen once per change.
        if (SceneNode.layoutDirty) {
            final int calcFlag = this.collectMask(0);
            RootScene.topBar.setIcon(this.getFocusHigh(calcFlag));
            RootScene.bottomBar.setIcon(this.getFocusLow(calcFlag));
            SceneNode.layoutDirty = false;
        }
    }
    
    @Override
    public final boolean isBouncing() {
        return false;
    }
    
    @Override
    public final void paintOverlay(final Graphics g) {
    }
    
    @Override
    public final void onChildAdded(final SceneNode child) {
    }
    
    @Override
    public final void onChildDetached(final SceneNode removedChild) {
        // A removed panel (kind 10) leaves the ranking with weight 0. The heaviest remaining
        // child, taking the first on ties, becomes focused and lays out. If that child is variant
        // 3, the removed panel is given weight 2 again.
        if (removedChild.kind == 10) {
            removedChild.weight = 0;
            int weight = 0;
            SceneNode t = null;
            // bring the panel with the highest weight back
            for (SceneNode sceneNode = this.firstChild; sceneNode != null; sceneNode = sceneNode.nextSibling) {
                if (sceneNode.weight > weight) {
                    weight = sceneNode.weight;
                    t = sceneNode;
                }
            }
            // If no child has a positive weight, there is nothing to refocus.
            if (t == null) {
                return;
            }
            if (t.variant == 3) {
                removedChild.weight = 2;
            }
            this.focusIndex = t.childIndex;
            t.layoutChildren(268435456);
        }
        else if (removedChild.kind == 6 && removedChild.weight == 0) {
            SceneNode dialog;
            for (dialog = this.firstChild; dialog != null && (dialog.kind != 6 || dialog.variant != 5); dialog = dialog.nextSibling) {}
            if (dialog != null) {
                dialog.layoutChildren(0);
            }
        }
    }
    
    static {
        RootScene.commandIndex = 1;
        RootScene.initialized = false;
    }
}
