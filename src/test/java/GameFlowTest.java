/*
 * Plays whole games on one shared stepped game, sending it back to the title before each test
 * through the pause menu's quit entry and zeroing the score. The helpers stand in for play:
 * floorTile gives the first tile expected in each level's bottom row, clearLevel switches off
 * every enemy of a flagged colour, and quiet waits in real time for the tune to end, so a later
 * isDone check can show a new tune has begun. States seen are 3 in play, 4 level cleared, 5 game
 * over, 6 life lost, 7 level intro, 10 title, 11 name entry and 12 the closing text.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * A game from the title on: levels 1 to 4, their ends, the pause menu, game over and the name
 * entry. Each test starts on the title; the frames are run by the test.
 */
public class GameFlowTest {

    static final Phone.Check onTitle = new Phone.Check() {
        public boolean ok() {
            // stateTimer above 1 waits until the title has run past its first frame.
            return GameScreen.state == 10 && GameScreen.stateTimer > 1;
        }
    };

    @Before
    public void toTitle() {
        if (Phone.game == null) {
            Phone.startStepped("memory");
        }
        if (GameScreen.state != 10) {
            // The pause menu's second entry quits to the title
            Phone.game.keyPressed(Phone.SOFT_LEFT);
            Phone.step(1);
            // RIGHT is held until the cursor reads 5, the quit entry.
            while (GameScreen.menuCursor != 5) {
                Phone.hold(Canvas.RIGHT, 1);
            }
            Phone.hold(Canvas.FIRE, 1);
        }
        Phone.stepUntil(onTitle);
        // So the score checks below count from zero.
        GameScreen.units[0].score = 0;
    }

    // What the level file n holds in its last row, as tiles
    static int floorTile(int n) {
        // Index 0 is not a level; the value is compared with tileData[9 * 16], the first tile of
        // row 9, as each row is 16 tiles.
        return new int[] {0, 17, 4, 17, 18}[n];
    }

    // Until the tune playing has ended, in real time
    static void quiet() {
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                // isDone turns true when the player reports the end of the tune, which is timed in
                // real time and not by stepped frames.
                return GameScreen.sound.isDone();
            }
        });
    }

    // The flagged enemies gone, as if the unit had split them all
    static void clearLevel() {
        for (int i = 0; i < 40; i++) {
            Enemy e = GameScreen.enemies[i];
            boolean flagged = e.colour == 0 && GameScreen.mustClearA || e.colour == 1 && GameScreen.mustClearB
                    || e.colour == 2 && GameScreen.mustClearC || e.colour == 3 && GameScreen.mustClearD;
            if (flagged) {
                // Through setState, so Enemy's remaining counts drop to zero and the level end is
                // seen.
                e.setState(0);
            }
        }
    }

    @Test
    public void newGameShowsTheIntroThenPlaysWithTimeScoreAndLives() {
        // Entry 1 of the title menu starts a new game.
        Phone.choose(1);
        Phone.stepUntil(new Phone.Check() {
            public boolean ok() {
                return GameScreen.state == 7 && GameScreen.stateTimer > 1;
            }
        });
        assertEquals(1, GameScreen.level);
        // Level 1's floor is in place while its intro shows.
        assertEquals(floorTile(1), GameScreen.tileData[9 * 16]);
        Phone.game.render();
        Image screen = Phone.screen();
        int middle = GameScreen.offsetY + (GameScreen.viewHeight >> 1);
        // Level 1 asks for colour 0, whose icon sits in the intro box
        assertEquals(0xE0E0E0, Phone.pixel(screen, GameScreen.screenWidth >> 1, middle - 14));
        // The green of the colour 0 icon, 3 pixels left of the view's middle.
        assertEquals(0x3EA926, Phone.pixel(screen, GameScreen.offsetX + (GameScreen.viewWidth >> 1) - 3, middle + 2));
        Phone.stepUntil(Phone.inPlay);
        assertFalse("the level start tune", GameScreen.sound.isDone());
        // 1999 at the start, and each of the 21 frames takes one off.
        assertEquals(1999, GameScreen.timeLeft);
        Phone.step(21);
        assertEquals(1999 - 21, GameScreen.timeLeft);
        Phone.game.render();
        screen = Phone.screen();
        int line = GameScreen.offsetY + GameScreen.viewHeight + 2;
        for (int life = 0; life < 3; life++) {
            // The three lives are red marks 8 pixels apart; a fourth place is black.
            assertEquals(0xFF2020, Phone.pixel(screen, 4 + life * 8, line + 4));
        }
        assertEquals(0, Phone.pixel(screen, 4 + 3 * 8, line + 4));
        // 99 went to 98: the digits are cells of n.png, each a grey of its own
        int timeX = GameScreen.offsetX + (GameScreen.viewWidth >> 1) - 9;
        // The time shown is timeLeft / 20: 1978 / 20 = 98, drawn as 9 with grey 100 + 15 * 9 = 235
        // and 8 with 220; the score's final 0 at the right edge is grey 100.
        assertEquals(100 + 15 * 9, Phone.pixel(screen, timeX + 4, line + 6) & 0xFF);
        assertEquals(100 + 15 * 8, Phone.pixel(screen, timeX + 13, line + 6) & 0xFF);
        assertEquals(100, Phone.pixel(screen, GameScreen.screenWidth - 5, line + 6) & 0xFF);
    }

    @Test
    public void aClearedLevelGivesItsBonusAndTheNextRisesFromBelow() {
        Phone.choose(1);
        // Levels 1 to 3 are cleared in turn, each leading into the next.
        for (int n = 1; n < 4; n++) {
            Phone.stepUntil(Phone.inPlay);
            assertEquals(n, GameScreen.level);
            quiet();
            clearLevel();
            Phone.step(2);
            assertEquals(4, GameScreen.state);
            // The bonus is timeLeft / 20 * 5 + 300; with 1900 left, 95 * 5 + 300 = 775.
            assertEquals(GameScreen.timeLeft / 20 * 5 + 300, GameScreen.units[0].score);
            // quiet made sure the start tune had ended, so a playing tune here is the fanfare.
            assertFalse("the fanfare", GameScreen.sound.isDone());
            GameScreen.units[0].score = 0;
            Phone.stepUntil(new Phone.Check() {
                public boolean ok() {
                    return GameScreen.state == 7 && GameScreen.stateTimer == 2;
                }
            });
            assertTrue(GameScreen.scrollIn);
            // The new level's empty top row has come in at the bottom, over the old floor, and
            // the unit rises with it from below the view
            assertEquals(1, GameScreen.tileData[9 * 16]);
            // 134 is the unit's standing y, and 144 pixels below it is where it starts from.
            assertEquals(134 + 160 - 16, GameScreen.units[0].y);
            Phone.step(9);
            assertEquals(floorTile(n + 1), GameScreen.tileData[9 * 16]);
            // Nine frames later the unit has risen 144 pixels, 16 a frame, and the new floor has
            // replaced the old one.
            assertEquals(134, GameScreen.units[0].y);
        }
        // bestLevel keeps the highest level reached, here 4.
        assertEquals(4, GameScreen.bestLevel);
    }

    @Test
    public void timeUpCostsALifeAndTheLastEndsInNameEntryAndTheTable() {
        Phone.choose(1);
        // Four rounds: three lives are lost, then the last loss ends the game.
        for (int life = 3; life >= 0; life--) {
            Phone.stepUntil(Phone.inPlay);
            GameScreen.units[0].score = 2500;
            // A timeLeft of 1 runs out on the next frame, which starts the life lost state, 6; the
            // lives drop on the frame after.
            GameScreen.timeLeft = 1;
            Phone.step(1);
            assertEquals(6, GameScreen.state);
            Phone.step(1);
            assertEquals(life - 1, GameScreen.units[0].lives);
            Phone.stepUntil(new Phone.Check() {
                public boolean ok() {
                    return GameScreen.state != 6;
                }
            });
        }
        assertEquals(5, GameScreen.state);
        Phone.stepUntilState(11);
        // B, then A, deleted with ']', then C and confirmed with '^'
        Phone.hold(Canvas.RIGHT, 1);
        Phone.hold(Canvas.FIRE, 1);
        Phone.hold(Canvas.LEFT, 1);
        Phone.hold(Canvas.FIRE, 1);
        Phone.hold(Canvas.LEFT, 1);
        Phone.hold(Canvas.LEFT, 1);
        assertEquals(']', HighScores.currentLetter);
        Phone.hold(Canvas.FIRE, 1);
        for (int i = 0; i < 4; i++) {
            Phone.hold(Canvas.RIGHT, 1);
        }
        Phone.hold(Canvas.FIRE, 1);
        Phone.hold(Canvas.LEFT, 1);
        Phone.hold(Canvas.LEFT, 1);
        Phone.hold(Canvas.LEFT, 1);
        assertEquals('^', HighScores.currentLetter);
        Phone.hold(Canvas.FIRE, 1);
        Phone.stepUntil(onTitle);
        // 2500 sorts above the 2000 now in row 9, and the name is padded with spaces to charCount
        // letters.
        assertEquals(2500, HighScores.rowScores[8]);
        assertEquals("BC   ", new String(HighScores.nameChars, 8 * HighScores.charCount, HighScores.charCount));
        assertEquals(2000, HighScores.rowScores[9]);
    }

    @Test
    public void afterLevelFourTheClosingTextScrollsThenGameOver() {
        // With bestLevel 4, entry 0, continue, starts the game at level 4.
        GameScreen.bestLevel = 4;
        Phone.choose(0);
        Phone.stepUntil(Phone.inPlay);
        assertEquals(4, GameScreen.level);
        quiet();
        clearLevel();
        Phone.stepUntil(new Phone.Check() {
            public boolean ok() {
                // The wait ends at the 40th frame of the closing text, state 12.
                return GameScreen.state == 12 && GameScreen.stateTimer == 40;
            }
        });
        assertTrue("no fanfare after level 4", GameScreen.sound.isDone());
        int first = firstTextRow();
        Phone.step(20);
        // Twenty frames raise the text ten pixels, half a pixel a frame.
        assertEquals("the text rose ten pixels", first - 10, firstTextRow());
        Phone.stepUntil(new Phone.Check() {
            public boolean ok() {
                return GameScreen.state != 12;
            }
        });
        assertEquals(5, GameScreen.state);
    }

    // The highest row of the closing panel that holds text: white, or white blended into the
    // panel's teal where the font is smoothed
    static int firstTextRow() {
        Phone.game.render();
        Image screen = Phone.screen();
        // The panel is four font lines plus 8 pixels high, centred in the view; it is scanned from
        // the top for a pixel with some red, which the teal lacks and white has.
        int m = MenuTest.font.getHeight() * 4 + 8;
        int top = GameScreen.offsetY + ((GameScreen.viewHeight - m) >> 1);
        for (int y = top; y < top + m; y++) {
            for (int x = 20; x < GameScreen.viewWidth - 20; x++) {
                if (Phone.pixel(screen, x, y) >> 16 != 0) {
                    return y;
                }
            }
        }
        return -1;
    }

    @Test
    public void continueStartsAtTheBestLevel() {
        GameScreen.bestLevel = 3;
        Phone.hold(Canvas.LEFT, 1);
        // After one LEFT the cursor is at 0, the continue entry, which is offered as bestLevel is
        // 3.
        assertEquals("continue is shown", 0, GameScreen.menuCursor);
        Phone.hold(Canvas.FIRE, 1);
        Phone.stepUntil(Phone.inPlay);
        assertEquals(3, GameScreen.level);
        assertEquals(floorTile(3), GameScreen.tileData[9 * 16]);
    }

    @Test
    public void softKeysStarAndPoundPauseAndTheMenuResumesOrQuits() {
        Phone.choose(1);
        Phone.stepUntil(Phone.inPlay);
        // Each of the four keys pauses play; the pause menu opens on entry 0, which FIRE picks to
        // resume.
        int[] keys = {Phone.SOFT_LEFT, Phone.SOFT_RIGHT, '*', '#'};
        for (int k = 0; k < keys.length; k++) {
            Phone.game.keyPressed(keys[k]);
            Phone.step(1);
            int time = GameScreen.timeLeft;
            Phone.step(5);
            // The time left stays the same through five paused frames.
            assertEquals("paused", time, GameScreen.timeLeft);
            assertEquals(0, GameScreen.menuCursor);
            Phone.hold(Canvas.FIRE, 1);
            Phone.step(2);
            assertEquals(3, GameScreen.state);
            assertTrue("running again", GameScreen.timeLeft < time);
        }
        Phone.game.keyPressed('#');
        Phone.step(1);
        // LEFT from entry 0 reaches the quit entry, which FIRE takes to the title.
        Phone.hold(Canvas.LEFT, 1);
        Phone.hold(Canvas.FIRE, 1);
        Phone.stepUntil(onTitle);
        assertFalse(GameScreen.unlocked[0]);
    }

    @Test
    public void everyLevelFileHoldsTheUnitAndTheColoursItAsksFor() {
        // Level files 1 to 4 and the demo's level 51.
        int[] levels = {1, 2, 3, 4, 51};
        for (int k = 0; k < levels.length; k++) {
            for (int i = 0; i < 40; i++) {
                GameScreen.enemies[i].setState(0);
            }
            Enemy.remainingA = Enemy.remainingB = Enemy.remainingC = Enemy.remainingD = 0;
            // Counts and scrollIn are reset first, so loadLevel counts only this level's enemies
            // and the checks can read the level's tiles right after loading.
            GameScreen.scrollIn = false;
            Phone.game.loadLevel(levels[k]);
            String name = "level " + levels[k];
            // A unit at the start, x 61 and y 134, must find a solid tile right under its feet at
            // row y 144.
            assertTrue(name, Unit.probe(61 + 3, 134, 1, 0) != 0);
            for (int i = 0; i < 160; i++) {
                // Shots read Walker.walkable, which ends at tile 18
                assertTrue(name, GameScreen.tileData[i] >= 1 && GameScreen.tileData[i] < Walker.walkable.length);
            }
            for (int i = 0; i < 5; i++) {
                Enemy e = GameScreen.enemies[i];
                if (e.status != 0) {
                    // Each of the first five enemies must start on tile 1, taken from row y >> 4
                    // and column x >> 4; one at x 40, y 20 reads tileData[16 + 2].
                    assertEquals(name + " enemy " + i, 1, GameScreen.tileData[(e.y >> 4) * 16 + (e.x >> 4)]);
                }
            }
            // Colour 0's flag must match exactly whether it has enemies, while the other colours
            // only need enemies when flagged.
            assertEquals(name, GameScreen.mustClearA, Enemy.remainingA > 0);
            assertTrue(name, !GameScreen.mustClearB || Enemy.remainingB > 0);
            assertTrue(name, !GameScreen.mustClearC || Enemy.remainingC > 0);
            assertTrue(name, !GameScreen.mustClearD || Enemy.remainingD > 0);
        }
    }
}
