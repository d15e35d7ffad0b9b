/*
 * Drives the MIDlet lifecycle around one GameScreen. The first start shows a LoadingScreen.
 * showGame builds the game and its Dictionary of localized strings once, publishes the dictionary
 * through GameScreen.strings, and starts the game thread. Pause stops that thread only while the
 * game is the current screen, and a later start restarts it. Destroy saves the game state before
 * stopping the thread.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AbsorbedMIDlet extends MIDlet {

    private GameScreen game;
    private boolean initialized = false;
    private Dictionary dictionary;

    public AbsorbedMIDlet() {
        super();
    }

    public void startApp() {
        Display display = Display.getDisplay(this);
        Displayable current = display.getCurrent();
        // A null current displayable means this is the first start; on a resume the screen that
        // was showing is put back.
        if (null == current) {
            Display.getDisplay(this).setCurrent(new LoadingScreen(this));
        } else {
            // This restarts the thread that pauseApp stopped, but only when the game was on screen
            // at the time.
            if (current == game) {
                game.startThread();
            }
            Display.getDisplay(this).setCurrent(current);
        }
    }

    public void pauseApp() {
        System.out.println("Pause in Midlet");
        Display display = Display.getDisplay(this);
        Displayable current = display.getCurrent();
        if (current == game) {
            game.stopThread();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (game != null) {
            game.persistState();
            game.stopThread();
        }
    }

    private void quit() {
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Synchronized with the initialized flag, so the game and dictionary are built at most once
     * even if showGame is called again. The game is created first because the Dictionary
     * constructor needs its canvas for key names.
     */
    private synchronized void initialize() {
        if (!initialized) {
            game = new GameScreen(this);
            // init dictionary stuff
            dictionary = new Dictionary(game, System.getProperty("microedition.locale"), System.getProperty("microedition.encoding"));
            GameScreen.strings = dictionary;
            initialized = true;
        }
    }

    void showGame() {
        initialize();
        Display.getDisplay(this).setCurrent(game);
        game.startThread();
    }

    void exit() {
        quit();
    }
    
    /**
     * Returns null when the resource cannot be read, so callers must check the result.
     */
    static Image loadImage(String name) {
	 Image image = null;
	 try {
	  image = Image.createImage(name);
	 } catch (IOException e) {
	 }
		return image;
	       }
}
