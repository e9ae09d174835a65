/*
 * Supplies a full-screen game canvas with an empty paint, which a WCP2010 midlet can make current
 * on its display, plus a static helper that asks the platform to open the midlet's catalog URL.
 */
package unnamed;

import com.ixtatec.wcp2010.WCP2010;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas {

    public GameView(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
        this.setFullScreenMode(true);
    }

    public final void showOn(WCP2010 midlet) {
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void paint(Graphics g) {
    }

    /**
     * Passes on platformRequest's result, which is true when the midlet must exit before the
     * request can be handled; a URL the device cannot handle throws ConnectionNotFoundException.
     */
    public static final boolean openPlatformRequest(WCP2010 midlet) throws ConnectionNotFoundException {
        return midlet.platformRequest(WCP2010.catalogUrl);
    }
}
