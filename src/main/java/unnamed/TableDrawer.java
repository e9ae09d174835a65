package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TableDrawer {

    static {
        String[] railNames = {"BAULK RAIL", "BAULK_LEFT_RAIL", "BOTTOM_LEFT_RAIL", "BOTTOM_RAIL", "BOTTOM_RIGHT_RAIL", "BAULK_RIGHT_RAIL", "POCKET_RAIL"};

        String[] pocketNames = {"BAULK_RIGHT_POCKET", "RIGHT_POCKET", "BOTTOM_RIGHT_POCKET", "BAULK_LEFT_POCKET", "LEFT_POCKET", "BOTTOM_LEFT_POCKET"};
    }

    public static final void drawBox(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(color);
        g.drawRect(x, y, w, h);
        BitmapFont.restoreClip(g);
    }
}
