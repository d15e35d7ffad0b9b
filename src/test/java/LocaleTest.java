/*
 * Runs the game once under a German phone locale and checks the German title menu and soft keys.
 * It also checks how Dictionary picks a string file from a locale, and that each shipped string
 * file fills every index below Dictionary.dictSize. The menu checks reuse MenuTest's font and
 * pixel helpers on a screen captured through Phone.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LocaleTest {

    @BeforeClass
    public static void startInGerman() {
        // Set before Phone.start, so the emulated phone already reports German when the game first
        // loads its strings.
        System.setProperty("microedition.locale", "de");
        Phone.start("memory");
    }

    @Test
    public void germanMenuAndSoftKeys() {
        int w = GameScreen.screenWidth;
        int h = GameScreen.screenHeight;
        int keyTop = h - (MenuTest.font.getHeight() + 1);
        Image screen = Phone.screen();
        assertTrue(MenuTest.showsLabel(screen, 1, "Neues Spiel"));
        // The dark run at x 0 on the soft key row must be exactly as wide as the German left label
        // plus 2, so a box sized for other text fails.
        assertEquals(MenuTest.font.stringWidth("Wählen") + 2, MenuTest.run(screen, 0, keyTop, 0x303030));
        assertEquals(MenuTest.font.stringWidth("Ende") + 2, MenuTest.run(screen, w - MenuTest.font.stringWidth("Ende") - 2, keyTop, 0x303030));
    }

    @Test
    public void localePrefixPicksTheFile() {
        assertEquals("Choisir", new Dictionary(Phone.game, "fr-CA", null).getString(7));
        assertEquals("Scegli", new Dictionary(Phone.game, "it", null).getString(7));
        assertEquals("Elegir", new Dictionary(Phone.game, "es-ES", null).getString(7));
        // Portuguese has no file of its own and gets the English string, as a null locale does
        // below.
        assertEquals("Select", new Dictionary(Phone.game, "pt", null).getString(7));
        // a phone that reports no locale
        assertEquals("Select", new Dictionary(Phone.game, null, null).getString(7));
    }

    @Test
    public void everyStringFileFillsEveryIndex() {
        // Spanish is read from sp.txt, so for that language the locale code and the file name
        // differ.
        String[][] files = {{"en", "en.txt"}, {"de", "de.txt"}, {"fr", "fr.txt"}, {"it", "it.txt"}, {"es", "sp.txt"}};
        for (int f = 0; f < files.length; f++) {
            File file = new File("src/main/resources/" + files[f][1]);
            assertTrue(file.getName(), file.length() <= 1600);
            Dictionary strings = new Dictionary(Phone.game, files[f][0], null);
            for (int i = 1; i < Dictionary.dictSize; i++) {
                assertNotNull(file.getName() + " " + i, strings.getString(i));
            }
            // The help text shown by the demo joins lines 26 to 31, each key named in front
            assertTrue(strings.getString(27).startsWith("|" + Phone.game.getKeyName(Phone.game.getKeyCode(javax.microedition.lcdui.Canvas.LEFT)) + " "));
            assertEquals(strings.getString(26) + strings.getString(27) + strings.getString(28) + strings.getString(29)
                    + strings.getString(30) + strings.getString(31), strings.getString(32));
        }
    }
}
