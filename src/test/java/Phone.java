import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts AbsorbedMIDlet in MicroEmulator's headless host, as README's start command does in its
 * window, and works its keys through the host's display.
 */
class Phone {

    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static GameScreen game;

    // MicroEmulator's device descriptor, a resource
    static String device = "org/microemu/device/default/device.xml";

    // rms is "memory" or "file"; the game is waited for on its title menu
    static GameScreen start(String rms) {
        soundToFile();
        Headless.main(new String[] {"--device", device, "--rms", rms, "--appclassloader", "system", "AbsorbedMIDlet"});
        waitFor(new Check() {
            public boolean ok() {
                return display().getCurrent() instanceof GameScreen && GameScreen.state == 10 && GameScreen.stateTimer > 2;
            }
        });
        game = (GameScreen) display().getCurrent();
        return game;
    }

    // Without a sound card Java has no line for MIDI; this ALSA device plays into a file instead
    static void soundToFile() {
        String home = System.getenv("HOME");
        new File(home).mkdirs();
        try {
            FileWriter out = new FileWriter(new File(home, ".asoundrc"));
            out.write("pcm.!default { type file; slave.pcm \"null\"; file \"" + home + "/sound.raw\"; format \"raw\" }\n");
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Display display() {
        return access().getDisplay();
    }

    // A press held over a few frames, then let go
    static void press(int keyCode) {
        access().keyPressed(keyCode);
        frames(3);
        access().keyReleased(keyCode);
        frames(3);
    }

    static void pressAction(int gameAction) {
        press(game.getKeyCode(gameAction));
    }

    static void frames(int n) {
        try {
            Thread.sleep(n * 50L);
        } catch (InterruptedException e) {
        }
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(Check check) {
        for (int i = 0; i < 400 && !check.ok(); i++) {
            frames(1);
        }
        if (!check.ok()) {
            throw new AssertionError("timed out");
        }
    }

    // What the phone shows now. The game's loop waits on its canvas between frames, so holding
    // the canvas a while stops the loop after a whole frame, and none is drawn while it is read.
    static Image screen() {
        Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        synchronized (game) {
            frames(4);
            access().paint(image.getGraphics());
        }
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    // Frames run by the test itself, the game's thread stopped
    static void step(int n) {
        for (int i = 0; i < n; i++) {
            game.updateState();
        }
    }

    static void stepUntil(Check check) {
        for (int i = 0; i < 1000 && !check.ok(); i++) {
            game.updateState();
        }
        if (!check.ok()) {
            throw new AssertionError("not reached");
        }
    }

    // A game key held for the given frames, then let go
    static void hold(int gameAction, int n) {
        game.keyPressed(game.getKeyCode(gameAction));
        step(n);
        game.keyReleased(game.getKeyCode(gameAction));
        step(1);
    }

    static final Check inPlay = new Check() {
        public boolean ok() {
            return GameScreen.state == 3;
        }
    };

    static void stepUntilState(final int state) {
        stepUntil(new Check() {
            public boolean ok() {
                return GameScreen.state == state;
            }
        });
    }

    // On the title, its frames from now on run by the test
    static void startStepped(String rms) {
        start(rms);
        game.stopThread();
        frames(4);
    }

    // Moves the title's cursor onto the entry and selects it
    static void choose(int entry) {
        while (GameScreen.menuCursor != entry) {
            hold(Canvas.RIGHT, 1);
        }
        hold(Canvas.FIRE, 1);
    }

    // From the title, a new game that plays level n
    static void newGame(int n) {
        choose(1);
        stepUntilState(7);
        GameScreen.level = n;
        stepUntil(inPlay);
    }

    // Level n from its start with three lives: a new game the first time, then n loaded again
    static void play(int n) {
        if (game == null) {
            startStepped("memory");
            newGame(n);
            return;
        }
        GameScreen.state = 7;
        GameScreen.stateTimer = 0;
        GameScreen.level = n;
        GameScreen.scrollIn = false;
        GameScreen.units[0].lives = 3;
        stepUntil(inPlay);
    }
}
