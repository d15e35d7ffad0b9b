/*
 * Runs the game in stepped frames through the demo entry of the title menu and checks each
 * scripted message against the script tick at which it appears, until level 51 is cleared and the
 * title returns. A second test draws text with a '|' through both of HighScores' wrapping routines
 * and compares the pixels with the same lines drawn one by one. Both tests share one game started
 * in the class setup, along with HighScores' static paging state.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DemoTest {

    @BeforeClass
    public static void start() {
        // One game serves both tests; the "memory" argument is the one the other stepped tests
        // use, where ExitTest passes "file".
        Phone.startStepped("memory");
    }

    @Test
    public void theDemoPlaysItsScriptWithItsMessagesAndClearsLevel51() {
        Phone.hold(Canvas.LEFT, 1);
        Phone.hold(Canvas.LEFT, 1);
        // Two LEFT holds from the title land the cursor on entry 4, which FIRE then picks.
        assertEquals(4, GameScreen.menuCursor);
        Phone.hold(Canvas.FIRE, 1);
        Phone.stepUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.game.messageIndex != 0;
            }
        });
        // By the time the first message shows, the demo has loaded level 51.
        assertEquals(51, GameScreen.level);
        // The help text, lines 26 to 31 joined, is longer than its panel: UP and DOWN scroll it
        assertEquals(12, Phone.game.messageIndex);
        // The help text takes more lines than a page holds, so there is room to scroll it.
        assertTrue(HighScores.pageCount > HighScores.linesPerPage);
        // Each DOWN moves the first shown line down by one, and UP moves it back.
        Phone.hold(Canvas.DOWN, 1);
        assertEquals(1, HighScores.scrollTop);
        Phone.hold(Canvas.UP, 1);
        assertEquals(0, HighScores.scrollTop);
        Phone.game.render();
        // The colour checked is at x 12, a quarter of the view's height plus 4 pixels down, after
        // the scroll has been undone.
        assertEquals(0xE0E0E0, Phone.pixel(Phone.screen(), 12, (GameScreen.viewHeight >> 2) + 4));
        Phone.step(5);
        // Five frames with the message still open leave scriptTick at 1, so the script does not
        // advance while a message is up.
        assertEquals("the script waits", 1, GameScreen.scriptTick);

        // Pairs of message and script tick, less one: the help text, 12, is already open at tick
        // 0, so the first pass only checks it and closes it.
        int[] ticks = {0, 1, 108, 232, 276, 370};
        int[] messages = {12, 1, 2, 3, 4, 5};
        for (int m = 0; m < ticks.length; m++) {
            Phone.stepUntil(new Phone.Check() {
                public boolean ok() {
                    return Phone.game.messageIndex != 0;
                }
            });
            assertEquals(messages[m], Phone.game.messageIndex);
            assertEquals(ticks[m], GameScreen.scriptTick - 1);
            // FIRE closes each message, so the next stepUntil waits for the following one.
            Phone.hold(Canvas.FIRE, 1);
            assertEquals(0, Phone.game.messageIndex);
        }
        Phone.stepUntil(new Phone.Check() {
            public boolean ok() {
                return GameScreen.state != 3;
            }
        });
        // The script's play clears the level without losing any of the 3 lives, and the state then
        // reaches the title, 10, with autoPlay off.
        assertEquals("level 51 cleared", 4, GameScreen.state);
        assertEquals(3, GameScreen.units[0].lives);
        Phone.stepUntilState(10);
        assertFalse(Phone.game.autoPlay);
    }

    // A '|' where the line no longer fits breaks it after the cut at the space before, in both
    // ways of drawing wrapped text, and the count of lines has both
    @Test
    public void aBarWhereTheLineNoLongerFitsBreaksItAfterTheCut() {
        Font font = MenuTest.font;
        int h = font.getHeight();
        // One pixel narrower than "aaa bbb", so that line no longer fits and breaks at its space,
        // before the '|' cuts again.
        int w = font.stringWidth("aaa bbb") - 1;
        StringBuffer text = new StringBuffer("aaa bbb|c");
        Image want = Image.createImage(w, 3 * h);
        Image wrapped = Image.createImage(w, 3 * h);
        Image fromLine = Image.createImage(w, 3 * h);
        Graphics g = want.getGraphics();
        g.setFont(font);
        // Anchor 17 is HCENTER plus TOP, so each line is centred on the middle of the image.
        g.drawString("aaa", w >> 1, 0, 17);
        g.drawString("bbb", w >> 1, h, 17);
        g.drawString("c", w >> 1, 2 * h, 17);
        // Reset because the demo test leaves HighScores paged and scrolled; pageCount then counts
        // the three lines drawn.
        HighScores.pageCount = 0;
        HighScores.scrollTop = 0;
        g = wrapped.getGraphics();
        g.setFont(font);
        HighScores.drawWrappedText(g, font, h, text);
        assertEquals(3, HighScores.pageCount);
        g = fromLine.getGraphics();
        g.setFont(font);
        HighScores.drawTextFromLine(g, font, h, text, 0, 0);
        int[] wantRgb = new int[w * 3 * h];
        int[] gotRgb = new int[w * 3 * h];
        want.getRGB(wantRgb, 0, w, 0, 0, w, 3 * h);
        wrapped.getRGB(gotRgb, 0, w, 0, 0, w, 3 * h);
        assertTrue("drawWrappedText", Arrays.equals(wantRgb, gotRgb));
        fromLine.getRGB(gotRgb, 0, w, 0, 0, w, 3 * h);
        assertTrue("drawTextFromLine", Arrays.equals(wantRgb, gotRgb));
    }
}
