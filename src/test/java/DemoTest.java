import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DemoTest {

    @Test
    public void theDemoPlaysItsScriptWithItsMessagesAndClearsLevel51() {
        Phone.startStepped("memory");
        Phone.hold(Canvas.LEFT, 1);
        Phone.hold(Canvas.LEFT, 1);
        assertEquals(4, GameScreen.menuCursor);
        Phone.hold(Canvas.FIRE, 1);
        Phone.stepUntil(new Phone.Check() {
            public boolean ok() {
                return Phone.game.messageIndex != 0;
            }
        });
        assertEquals(51, GameScreen.level);
        // The help text, lines 26 to 31 joined, is longer than its panel: UP and DOWN scroll it
        assertEquals(12, Phone.game.messageIndex);
        assertTrue(HighScores.pageCount > HighScores.linesPerPage);
        Phone.hold(Canvas.DOWN, 1);
        assertEquals(1, HighScores.scrollTop);
        Phone.hold(Canvas.UP, 1);
        assertEquals(0, HighScores.scrollTop);
        Phone.game.render();
        assertEquals(0xE0E0E0, Phone.pixel(Phone.screen(), 12, (GameScreen.viewHeight >> 2) + 4));
        Phone.step(5);
        assertEquals("the script waits", 1, GameScreen.scriptTick);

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
            Phone.hold(Canvas.FIRE, 1);
            assertEquals(0, Phone.game.messageIndex);
        }
        Phone.stepUntil(new Phone.Check() {
            public boolean ok() {
                return GameScreen.state != 3;
            }
        });
        assertEquals("level 51 cleared", 4, GameScreen.state);
        assertEquals(3, GameScreen.units[0].lives);
        Phone.stepUntilState(10);
        assertFalse(Phone.game.autoPlay);
    }
}
