/*
 * JUnit tests that play level 60 through the Phone helper. Each test starts the level fresh,
 * presses or holds keys, and steps frames. It then asserts on the unit's position, upright flag,
 * bar stretch and lives, on the scroll offset and game state, on the tile data, and on rendered
 * pixels. The shared static unit field holds the current level's unit for the tests and helpers.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The player's unit in play on the test level 60: a floor on row 9, platform A on row 4 over
 * columns 4 to 7, crumbling floor on row 4 over columns 11 to 13.
 */
public class UnitTest {

    /**
     * Static so the anonymous Check classes and static helpers can read it; reassigned before
     * every test.
     */
    static Unit unit;

    @Before
    public void startLevel() {
        Phone.play(60);
        // Read only after Phone.play, so it points at the unit of the level just started rather
        // than a previous test's.
        unit = GameScreen.units[0];
    }

    /**
     * Steps frames until stretchState is back to 0; a press leaves it at -1, as the bar test
     * checks.
     */
    static void barDone() {
        Phone.stepUntil(new Phone.Check() {
            public boolean ok() {
                return unit.stretchState == 0;
            }
        });
    }

    // The bar sent up from the start carries the unit to platform A's underside
    static void toUndersideOfA() {
        Phone.hold(Canvas.UP, 1);
        barDone();
    }

    @Test
    public void walksToBothEdgesWithTheViewFollowing() {
        assertEquals(61, unit.x);
        assertEquals(134, unit.y);
        // 120 frames of RIGHT moves the unit from x 61 to 232.
        Phone.hold(Canvas.RIGHT, 120);
        assertEquals(232, unit.x);
        // Expected offset is 256 - 176 - 1 = 79.
        assertEquals(256 - 176 - 1, GameScreen.scrollBuffer.offsetX);
        Phone.hold(Canvas.LEFT, 150);
        assertEquals(0, unit.x);
        assertEquals(0, GameScreen.scrollBuffer.offsetX);
        assertEquals(3, GameScreen.state);
    }

    @Test
    public void barGoesOutFromAShortPressAndComesBack() {
        Phone.hold(Canvas.LEFT, 40);
        Phone.hold(Canvas.UP, 1);
        assertEquals(-1, unit.stretchState);
        int longest = 0;
        // Steps one frame at a time so the peak stretch can be caught; it reaches 112 before
        // returning to 0.
        while (unit.stretchState != 0) {
            longest = Math.max(longest, unit.stretch);
            Phone.step(1);
        }
        assertEquals(112, longest);
        assertEquals(0, unit.stretch);
        assertEquals(134, unit.y);
        assertTrue(unit.upright);
    }

    @Test
    public void barMeetingAPlatformCarriesTheUnitUnderItAndFlipsGoOverAndBack() {
        toUndersideOfA();
        assertFalse(unit.upright);
        assertEquals(80, unit.y);
        Phone.hold(Canvas.UP, 1);
        assertTrue(unit.upright);
        assertEquals(54, unit.y);
        Phone.hold(Canvas.DOWN, 1);
        assertFalse(unit.upright);
        assertEquals(80, unit.y);
        assertEquals(3, GameScreen.state);
    }

    @Test
    public void noFlipWithoutRoomBelowTheFloor() {
        Phone.hold(Canvas.DOWN, 1);
        assertTrue(unit.upright);
        assertEquals(134, unit.y);
    }

    @Test
    public void walkingOffAnEdgeCostsALifeAndRestartsTheLevel() {
        toUndersideOfA();
        Phone.hold(Canvas.UP, 1);
        // Set to a known 3 so the later check of 2 proves exactly one life was lost.
        GameScreen.units[0].lives = 3;
        // Pressed directly rather than held for a count, so the key stays down until state 8 is
        // reached and is then released.
        game().keyPressed(game().getKeyCode(Canvas.RIGHT));
        Phone.stepUntilState(8);
        game().keyReleased(game().getKeyCode(Canvas.RIGHT));
        // The left foot was the last on the platform, which ends at x 127
        assertEquals(128, unit.x + 3);
        Phone.stepUntil(new Phone.Check() {
            public boolean ok() {
                return GameScreen.state != 8;
            }
        });
        assertTrue(unit.y >= GameScreen.maxScroll + 80);
        Phone.stepUntil(Phone.inPlay);
        assertEquals(2, unit.lives);
        assertEquals(61, unit.x);
        assertEquals(134, unit.y);
        assertTrue(unit.upright);
    }

    @Test
    public void crumblingFloorVanishesUnderTheUnit() {
        Phone.hold(Canvas.RIGHT, 60);
        assertEquals(181, unit.x);
        Phone.hold(Canvas.UP, 1);
        Phone.stepUntilState(8);
        assertFalse(unit.upright);
        for (int col = 11; col <= 13; col++) {
            // tileData is row-major with 16 columns, so row 4 column 11 is index 4*16+11 = 75;
            // each crumbling column must now hold 1.
            assertEquals(1, GameScreen.tileData[4 * 16 + col]);
        }
    }

    @Test
    public void drawnWhereTheTilesShowItStands() {
        Phone.game.render();
        Image screen = Phone.screen();
        // Samples column screenX+20 on both sides of the row 9/10 boundary; after the flip the
        // boundary checked is between rows -1 and 0.
        assertEquals(0xE0E0E0, Phone.pixel(screen, unit.screenX + 20, unit.screenY + 9));
        assertEquals(0x808080, Phone.pixel(screen, unit.screenX + 20, unit.screenY + 10));
        toUndersideOfA();
        Phone.game.render();
        screen = Phone.screen();
        assertEquals(0xB0B0B0, Phone.pixel(screen, unit.screenX + 20, unit.screenY));
        assertEquals(0x808080, Phone.pixel(screen, unit.screenX + 20, unit.screenY - 1));
    }

    static GameScreen game() {
        return Phone.game;
    }
}
