/*
 * Drives the title menu by sending keys to the emulated phone, then checks the cursor, the screen
 * number, the sound and the pixels drawn. One emulator serves the whole class. The @After step
 * returns to the main screen with New game under the cursor, so each test starts from the same
 * place. LocaleTest also uses the static helpers font, run and showsLabel.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The title menu's jobs, each from the main screen of one start.
 */
public class MenuTest {

    /**
     * Label and soft key widths are measured in this font, so the assertions hold only while the
     * game draws its text in it too.
     */
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    @BeforeClass
    public static void start() {
        Phone.start("memory");
    }

    @After
    public void backToMain() {
        // The right soft key backs out one screen at a time until the main screen, number 0, is
        // reached; RIGHT then steps the cursor round to entry 1.
        while (GameScreen.menuScreen != 0) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        while (GameScreen.menuCursor != 1) {
            Phone.pressAction(Canvas.RIGHT);
        }
    }

    // Width of the run of one colour on row y, from x going right
    static int run(Image screen, int x, int y, int colour) {
        // Returns 0 when the pixel at x already differs, and stops at the screen's right edge, so
        // a run that reaches the edge is cut there.
        int w = 0;
        while (x + w < GameScreen.screenWidth && Phone.pixel(screen, x + w, y) == colour) {
            w++;
        }
        return w;
    }

    // Whether the screen shows label image i, the one rendered from text, under the menu
    static boolean showsLabel(Image screen, int i, String text) {
        Image label = HighScores.labelImages[i];
        int w = label.getWidth();
        int h = label.getHeight();
        int[] want = new int[w * h];
        int[] got = new int[w * h];
        label.getRGB(want, 0, w, 0, 0, w, h);
        // The label is expected centred across the screen with its top 24 pixels below the middle:
        // on a 240 by 320 screen, a 60 pixel wide label starts at x 90, y 184.
        screen.getRGB(got, 0, w, (GameScreen.screenWidth >> 1) - (w >> 1), (GameScreen.screenHeight >> 1) + 24, w, h);
        return w == font.stringWidth(text) && Arrays.equals(want, got);
    }

    static boolean shows(Image screen, int colour) {
        for (int y = 0; y < GameScreen.screenHeight; y++) {
            for (int x = 0; x < GameScreen.screenWidth; x++) {
                if (Phone.pixel(screen, x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startShowsCloudsTitleMenuAndSoftKeys() {
        int w = GameScreen.screenWidth;
        int h = GameScreen.screenHeight;
        int keyTop = h - (font.getHeight() + 1);
        Image screen = Phone.screen();
        assertEquals(0xC03030, Phone.pixel(screen, w >> 1, 10));
        assertEquals(0xF8F8F8, Phone.pixel(screen, w >> 1, h - 20));
        // The icon of entry 1, New game, and its label under the menu
        assertTrue(shows(screen, 0x40C040));
        assertTrue(showsLabel(screen, 1, "New game"));
        assertEquals(font.stringWidth("Select") + 2, run(screen, 0, keyTop, 0x303030));
        assertEquals(font.stringWidth("Exit") + 2, run(screen, w - font.stringWidth("Exit") - 2, keyTop, 0x303030));
    }

    @Test
    public void leftAndRightSkipHiddenEntries() {
        // Continue (0) is hidden before a level above 1, Two players (2) always
        Phone.pressAction(Canvas.LEFT);
        // LEFT from entry 1 wraps round to the last entry, 5; the two RIGHT presses then wrap back
        // to 1 and jump over 2.
        assertEquals(5, GameScreen.menuCursor);
        Phone.pressAction(Canvas.RIGHT);
        assertEquals(1, GameScreen.menuCursor);
        Phone.pressAction(Canvas.RIGHT);
        assertEquals(3, GameScreen.menuCursor);
    }

    @Test
    public void fireOrLeftSoftKeySelectsAndRightSoftKeyGoesBack() {
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.FIRE);
        assertEquals(2, GameScreen.menuScreen);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, GameScreen.menuScreen);
        assertEquals(3, GameScreen.menuCursor);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, GameScreen.menuScreen);
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.FIRE);
        // Inside screen 2, RIGHT from its first entry lands on entry 2, which opens screen 3;
        // backing out leaves that inner cursor on 2.
        assertEquals(3, GameScreen.menuScreen);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, GameScreen.menuScreen);
        assertEquals(2, GameScreen.menuCursor);
    }

    @Test
    public void soundEntrySwitchesTheTitleTuneOffAndOn() {
        assertFalse(GameScreen.sound.isDone());
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.FIRE);
        assertEquals(0, GameScreen.menuCursor);
        Phone.pressAction(Canvas.FIRE);
        assertFalse(Settings.soundOn);
        assertTrue(GameScreen.sound.isDone());
        // Now the other entry, Sound: off, is the one shown and selected
        assertEquals(1, GameScreen.menuCursor);
        Phone.pressAction(Canvas.FIRE);
        assertTrue(Settings.soundOn);
        // Opening the MIDI device takes a moment
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                return !GameScreen.sound.isDone();
            }
        });
    }

    @Test
    public void highScoresShowTenRowsOfDots() {
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.FIRE);
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.FIRE);
        assertEquals(3, GameScreen.menuScreen);
        assertEquals(10, HighScores.rowCount);
        for (int row = 0; row < 10; row++) {
            assertEquals(10000 - row * 1000, HighScores.rowScores[row]);
            // nameChars holds charCount characters per row back to back, so row r's first
            // character is at r times charCount.
            assertEquals('.', HighScores.nameChars[row * HighScores.charCount]);
        }
        Image screen = Phone.screen();
        // Ten rows of font height plus 1, plus one more pixel: with a 12 pixel font that is 131
        // pixels, starting 6 below the title image.
        int rows = (font.getHeight() + 1) * 10 + 1;
        int top = Phone.game.titleImage.getHeight() + 6;
        assertEquals(0x303060, Phone.pixel(screen, (GameScreen.screenWidth - 96) >> 1, top + rows - 1));
        assertEquals(0x303060, Phone.pixel(screen, (GameScreen.screenWidth + 96 >> 1) - 1, top));
    }

    @Test
    public void creditsCycleFivePages() {
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.FIRE);
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.FIRE);
        assertEquals(4, GameScreen.menuScreen);
        boolean[] seen = new boolean[5];
        int last = 0;
        // The loop stops once page 4 has been seen and the scroll value drops, which is the wrap
        // back to page 0, or after 500 frames. Each page is 64 scroll units, so a value of 200
        // counts as page 3, and a value of 320 or more would throw on the array.
        for (int i = 0; i < 500 && !(seen[4] && GameScreen.creditScroll < last); i++) {
            last = GameScreen.creditScroll;
            seen[last >> 6] = true;
            Phone.frames(1);
        }
        for (int page = 0; page < 5; page++) {
            assertTrue("page " + page, seen[page]);
        }
        assertTrue("back to the first page", GameScreen.creditScroll < last);
    }

    @Test
    public void backReturnsToTheMainScreen() {
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.FIRE);
        Phone.pressAction(Canvas.LEFT);
        Phone.pressAction(Canvas.FIRE);
        assertEquals(0, GameScreen.menuScreen);
        // Back returns to the main screen with the cursor still on entry 3, the entry that opened
        // screen 2.
        assertEquals(3, GameScreen.menuCursor);
    }
}
