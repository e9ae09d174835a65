/*
 * Draws a vertical gauge for GameScreen.timeLimit and changes that limit from input. Actions 17
 * and 19 move the limit by delta within 16 to 1500, and painting fills the gauge in proportion to
 * the limit over 1500. Focus slot 4 is set on layout and exit only in input mode 0 with a menu
 * type other than 2; reset and update clear it. Size comes from the static bar fields, read when
 * each bar is built.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LevelBar extends SceneNode {
    public LevelBar(int x, int y) {
        super(1, 8, x, y, 0, 0, 10);
        this.height = LevelBar.barHeight;
        this.width = LevelBar.barWidth;
        this.typeFlags = 0x700AD524;
        // The placement offset is twice the bar width, and the timer starts at the full 500
        // duration.
        this.setExtra(0x2a000000, this.width<<1);
        this.duration = 500;
        this.timer = this.duration;
        this.setStateFlag(66183, true);
    }

    public final boolean isBouncing() {
        return true;
    }

    public final int computeSize() {
        return 0;
    }

    public final void onDrag(int n) {
    }

    public final void onEnter() {
    }

    public final void onExit() {
        if (LayoutEngine.getInputMode() == 0 && GameScreen.menuType != 2) {
            this.setFocusHigh(4);
        }
    }

    public final void onLayout() {
        if (LayoutEngine.getInputMode() == 0 && GameScreen.menuType != 2) {
            this.setFocusHigh(4);
        }
        this.acquire(1073741858);
    }

    public final void onReset() {
        this.setFocusHigh(-1);
    }

    public final void onUpdate() {
        this.setFocusHigh(-1);
    }

    public final void onSelected(boolean n) {
    }

    public final int hitTest(int action, int delta, boolean held) {
        switch (GameScreen.state) {
            case 1:
                switch (action) {
                    case 10:
                        GameScreen.menu.toggleOverlay();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        int result = 16777216;
        // Action 15 is handled exactly like 14.
        if (action == 15) action = 14;
        if (action == 17) {
            // Example: limit 1490 with delta 20 clamps to 1500; on 19, limit 20 with delta 10
            // clamps to 16.
            GameScreen.timeLimit += delta;
            if (GameScreen.timeLimit > 1500) {
                GameScreen.timeLimit = 1500;
            }
            if (GameScreen.paused) {
                GameScreen.waiting = true;
            }
        } else if (action == 19) {
            GameScreen.timeLimit -= delta;
            if (GameScreen.timeLimit < 16) {
                GameScreen.timeLimit = 16;
            }
            if (GameScreen.paused) {
                GameScreen.waiting = true;
            }
        } else if (action == 14) {
            // A held 14 does nothing. Otherwise the method returns at once, skipping the preview
            // update below.
            if (!held) {
                RootScene.cueView.setState(11);
                GameHud.resetPanel();
                Widget.pushFlag(5);
                this.setStyleFlag(16, true);
                return 16777216;
            }
        } else if (action == 12) {
            if (GameScreen.menuType != 2) {
                RootScene.cueView.setState(6);
                result |= 0x10000000;
            }
        } else if (action == 3) {
            // Action 3 is the only case that returns 0.
            result = 0;
        }
        // waiting may still be set from an earlier call, and it then marks the preview again on
        // every action.
        if (GameScreen.waiting) {
            GameScreen.previewDirty = true;
            GameScreen.previewReady = false;
        }
        return result;
    }

    public final int getPriorityFor(int n) {
        return n;
    }

    public final void paintChildren(Graphics graphics, int x, int y, boolean dirty) {
        // Example: limit 750 with sprite height 60 gives fill 30. The clip starts at height/2 +
        // spriteHeight/2 - fill below screenY, so the fill grows upward from that line.
        int fill = GameScreen.timeLimit * SceneNode.getSpriteHeight(1073741829) / 1500;
        graphics.setClip(this.screenX, this.screenY + (this.height >> 1) + (SceneNode.getSpriteHeight(1073741829) >> 1) - fill, this.width, fill);
        SceneNode.drawSprite(graphics, 1073741829, x, y, this.anchor);
        // The clip is restored first so the second sprite is drawn whole over the fill.
        BitmapFont.popClip(graphics);
        SceneNode.drawSprite(graphics, 1073741825, x, y, this.anchor);
    }

    public final void paintOverlay(Graphics graphics) {
    }

    public final void onChildAdded(SceneNode sceneNode) {
    }

    public final void onChildDetached(SceneNode sceneNode) {
    }

    public final boolean isReady() {
        return false;
    }

    public final void onDispose() {
    }

    /**
     * Read only by the constructor, so changing either field affects only bars built afterwards.
     */
    public static int barWidth = 16; // initial width
    public static int barHeight = 0; // initial height
}
