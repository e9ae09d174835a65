/*
 * Draws a rectangle outline with the clip opened to the full screen, then restores the previous
 * clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TableDrawer {

    public static final void drawBox(Graphics g, int x, int y, int w, int h, int color) {
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(color);
        g.drawRect(x, y, w, h);
        BitmapFont.restoreClip(g);
    }
}
