/*
 * Starts the MIDlet twice on a file record store in a fresh home directory: the first run turns
 * the sound off through the menu and exits, the second checks that the choice was kept and that no
 * tune started.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    static void waitForEnd() {
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                // The MIDlet has ended once it is no longer the current one.
                return !(MIDletBridge.getCurrentMIDlet() instanceof AbsorbedMIDlet);
            }
        });
    }

    @Test
    public void exitEndsTheMidletAndTheSoundChoiceStays() throws IOException {
        // A record store of its own, kept in files between the two starts
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        Phone.start("file");
        assertTrue(Settings.soundOn);
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.FIRE);
        // RIGHT then FIRE twice leave soundOn false.
        Phone.pressAction(Canvas.FIRE);
        assertFalse(Settings.soundOn);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.RIGHT);
        assertEquals(5, GameScreen.menuCursor);
        // From the title, two RIGHT holds reach entry 5, and FIRE on it exits.
        Phone.pressAction(Canvas.FIRE);
        waitForEnd();

        Phone.start("file");
        assertFalse(Settings.soundOn);
        // With soundOn false, Settings.play stops and returns before starting a player, so isDone
        // stays true.
        assertTrue(GameScreen.sound.isDone());
        // SOFT_RIGHT on the title ends the MIDlet too.
        Phone.press(Phone.SOFT_RIGHT);
        waitForEnd();
    }
}
