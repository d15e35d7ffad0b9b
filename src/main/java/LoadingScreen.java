import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Shown on a first start while the game is built. Once it has been painted it hands over to the
 * game screen.
 */
class LoadingScreen extends Canvas implements Runnable {

    private final AbsorbedMIDlet midlet;
    // Set once the hand-over is queued, so repaints do not build the game twice
    private boolean handedOver = false;

    LoadingScreen(AbsorbedMIDlet midlet) {
        this.midlet = midlet;
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // An empty progress frame in the middle of the screen
        g.setColor(0xF0F0F0);
        g.drawRect((getWidth() >> 1) - 40, (getHeight() >> 1) - 4, 80, 8);
        if (!handedOver) {
            handedOver = true;
            Display.getDisplay(midlet).callSerially(this);
        }
    }

    public void run() {
        midlet.showGame();
    }
}
