/*
 * Puts enemies and bonus items straight into GameScreen's slots with small helpers, runs frames
 * and checks positions, scores, item states and the per-colour counts. The helpers keep those
 * counts right: each slot is switched off before its colour changes and on again after it, so
 * Enemy.setState moves the count from the old colour to the new one. Most tests start from
 * openGround, where the unit stands at x 151 and the enemies put at x 150 above it are in reach of
 * its bar.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Enemies and bonus items in play. Level 61 has three enemies of the three sizes and asks for
 * colour 0; on level 60 (see UnitTest) a colour 1 enemy shut in a corner keeps the level going
 * while the tests put enemies and items beside the unit.
 */
public class EnemyTest {

    /**
     * The player's unit is slot 0.
     */
    static Unit unit() {
        return GameScreen.units[0];
    }

    static Enemy put(int slot, int type, int colour, int x, int y, int velX, int bonus) {
        Enemy e = GameScreen.enemies[slot];
        // Switched off under the slot's old colour, so the old colour's count drops before the
        // colour is changed.
        e.setState(0);
        e.type = type;
        e.colour = colour;
        e.x = x;
        e.y = y;
        e.velX = velX;
        e.velY = 0;
        // Phase 1 skips the hop Enemy.step gives a phase 0 enemy, so with velY at 0 it simply
        // falls from rest.
        e.phase = 1;
        e.bonus = bonus;
        // Status 2 counts it under the new colour and makes it one that live() counts.
        e.setState(2);
        return e;
    }

    // Level 60 with the unit at x 151, clear sky above its bar
    static void openGround() {
        Phone.play(60);
        Phone.hold(Canvas.RIGHT, 45);
        // Pins the unit where the bar rises right beside x 150, the column the tests put enemies
        // in.
        assertEquals(151, unit().x);
    }

    static void removeAllBut(int slot) {
        for (int i = 0; i < 40; i++) {
            if (i != slot) {
                // Every slot but the kept one is switched off, which also lowers its colour's
                // count.
                GameScreen.enemies[i].setState(0);
            }
        }
    }

    static void barOutAndIn() {
        Phone.hold(Canvas.UP, 1);
        Phone.stepUntil(new Phone.Check() {
            public boolean ok() {
                // The state check ends the wait too when a hit costs a life and play leaves state
                // 3, where the bar may never come back in.
                return unit().stretchState == 0 || GameScreen.state != 3;
            }
        });
    }

    static int live(int type) {
        int n = 0;
        for (int i = 0; i < 40; i++) {
            // Only statuses above 1 are counted.
            if (GameScreen.enemies[i].status > 1 && GameScreen.enemies[i].type == type) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void enemiesOfEachSizeBounceInsideTheMap() {
        Phone.play(61);
        unit().status = 0;
        int[] lowest = new int[3];
        int[] bounces = new int[3];
        for (int f = 0; f < 200; f++) {
            Phone.step(1);
            for (int i = 0; i < 3; i++) {
                Enemy e = GameScreen.enemies[i];
                int size = Enemy.sizes[e.type];
                // Every frame, each of the three enemies must lie wholly inside the 256 by 160
                // map.
                assertTrue(e.x >= 0 && e.x + size <= 256 && e.y >= 0 && e.y + size <= 160);
                lowest[i] = Math.max(lowest[i], e.y + size);
                // The literal copies Enemy's private bounce table; velY equal to minus its entry
                // for the type is the value set on a floor bounce, for a type 4 114688 >> 14 = 7
                // pixels a frame upwards.
                if (e.velY == -new int[] {0, 81920, 98304, 0, 114688}[e.type]) {
                    bounces[i]++;
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            // A lowest bottom edge of 144 means they bounce on the floor row of tiles, which
            // starts at y 144, rather than the map's edge at 160.
            assertEquals("on the floor", 144, lowest[i]);
            assertTrue("bounced again and again", bounces[i] > 2);
        }
        // The type 4 moves right at colour 0's speed, the type 2 left at colour 1's
        assertTrue(GameScreen.enemies[0].velX == 1 || GameScreen.enemies[0].velX == -1);
        assertTrue(GameScreen.enemies[2].velX == 1 || GameScreen.enemies[2].velX == -1);
    }

    @Test
    public void barSplitsItsColourIntoPartingHalvesAndRemovesTheSmallest() {
        openGround();
        int[] types = {4, 2, 1};
        int[] points = {5, 10, 25};
        for (int k = 0; k < 3; k++) {
            removeAllBut(0);
            // Slot 1 is reused each round, moving right at 1 pixel a frame, while slot 0 keeps its
            // colour 1 enemy so the level stays in play.
            final Enemy e = put(1, types[k], 0, 150, 60, 1, 0);
            final int score = unit().score;
            Phone.hold(Canvas.UP, 1);
            Phone.stepUntil(new Phone.Check() {
                public boolean ok() {
                    // The score changes at the moment the bar hits.
                    return unit().score != score;
                }
            });
            // Hits are worth 5 for a type 4, 10 for a type 2 and 25 for a type 1.
            assertEquals(score + points[k], unit().score);
            if (types[k] == 1) {
                assertEquals(0, e.status);
            } else {
                // The second half of the split enemy is found in slot 39.
                Enemy copy = GameScreen.enemies[39];
                assertEquals(types[k] >> 1, e.type);
                assertEquals(e.type, copy.type);
                assertEquals(0, copy.colour);
                assertTrue("the halves part", e.velX < 0 && copy.velX > 0 && copy.x > e.x);
            }
            barOutAndIn();
            // Still in play, as the colour 1 enemy in slot 0 remains.
            assertEquals(3, GameScreen.state);
        }
    }

    @Test
    public void aWrongColourCostsALifeAndTheUnitsOwnSmallestIsTakenIn() {
        openGround();
        put(1, 2, 2, 150, 60, 0, 0);
        barOutAndIn();
        // A colour 2 enemy met by the bar costs a life, state 8.
        assertEquals(8, GameScreen.state);

        openGround();
        int score = unit().score;
        // At y 136 an 8 pixel enemy rests on the floor at 144 and touches the unit; one of the
        // unit's own colour and smallest size is taken in for 50 points.
        put(1, 1, 0, 160, 136, 0, 0);
        Phone.step(1);
        assertEquals(0, GameScreen.enemies[1].status);
        assertEquals(score + 50, unit().score);
        put(1, 1, 2, 160, 136, 0, 0);
        Phone.step(1);
        assertEquals(8, GameScreen.state);
    }

    @Test
    public void aHitEnemyDropsItsBonusWhichFallsAndShieldsTheUnit() {
        Phone.play(60);
        Phone.hold(Canvas.LEFT, 40);
        // A type 4 of colour 0 at x 0 above the unit, which has walked to the map's left end,
        // carrying bonus 1, the shield.
        put(1, 4, 0, 0, 60, 0, 1);
        Phone.hold(Canvas.UP, 1);
        Phone.stepUntil(new Phone.Check() {
            public boolean ok() {
                // The item appears in slot 4 when the bar hits, and the enemy's bonus is cleared
                // so it is released only once.
                return GameScreen.projectiles[4].state == 1;
            }
        });
        Projectile item = GameScreen.projectiles[4];
        assertEquals(1, item.kind);
        assertEquals(-40960, item.velY);
        assertEquals(0, GameScreen.enemies[1].bonus);
        int released = item.y;
        int top = item.y;
        // Projectile.step zeroes velX only on landing, so this loop runs the item down to the
        // ground.
        while (item.velX != 0) {
            Phone.step(1);
            top = Math.min(top, item.y);
        }
        assertTrue("thrown up, then fell", top < released);
        // 128 is the 16 pixel item lying on the floor at 144.
        assertEquals("lying on the floor", 128, item.y);
        int towards = item.x < unit().x ? Canvas.LEFT : Canvas.RIGHT;
        while (item.state == 1) {
            // The unit walks towards the item until touching it turns it into the rising cell,
            // state 2.
            Phone.hold(towards, 1);
        }
        assertEquals(2, item.state);
        assertTrue(unit().shieldTimer > 0);
        // Shielded, the bar is drawn in colour 4 and no colour harms the unit
        removeAllBut(0);
        Phone.hold(Canvas.UP, 1);
        Phone.step(2);
        Phone.game.render();
        Image screen = Phone.screen();
        // The pixel at the unit's screen position shows the bar's colour 4 while the shield lasts.
        assertEquals(0x45007E, Phone.pixel(screen, unit().screenX + 4, unit().screenY));
        barOutAndIn();
        // An enemy of the wrong colour on the unit would cost a life, but under the shield it is
        // taken away and play goes on.
        put(1, 1, 2, unit().x + 9, 136, 0, 0);
        Phone.step(1);
        assertEquals(3, GameScreen.state);
        assertEquals(0, GameScreen.enemies[1].status);
        Phone.step(20);
        // The rising cell goes once its age passes 16, well within these 20 frames.
        assertEquals(0, item.state);
    }

    /**
     * Places an item of the given kind at rest 8 pixels above the unit in slot 0; one frame later
     * the unit must have collected it.
     */
    static void collect(int kind) {
        Projectile item = GameScreen.projectiles[0];
        item.setState(1);
        item.kind = kind;
        item.x = unit().x;
        item.y = unit().y - 8;
        item.velX = 0;
        item.velY = 0;
        item.age = 0;
        Phone.step(1);
        assertEquals(2, item.state);
    }

    @Test
    public void eachBonusKindHasItsEffect() {
        openGround();
        removeAllBut(0);
        // Shots: FIRE shoots up and splits an enemy of any colour
        collect(2);
        // Colour 3, which the unit's bar does not match, so only a shot can split it.
        Enemy e = put(1, 4, 3, 150, 40, 0, 0);
        Phone.hold(Canvas.FIRE, 1);
        assertEquals(1, GameScreen.shots[0].state);
        // Within 12 frames the shot reaches the enemy 40 pixels up and halves its type 4 into 2.
        Phone.step(12);
        assertEquals(2, e.type);
        assertEquals(3, GameScreen.state);

        // Enemies held
        removeAllBut(0);
        collect(3);
        e = put(1, 2, 0, 20, 60, 1, 0);
        Phone.step(10);
        // Under enemyDelay the enemy neither moves nor falls, though it was given velX 1.
        assertEquals(20, e.x);
        assertEquals(60, e.y);

        // Clock held
        int time = GameScreen.timeLeft;
        collect(4);
        Phone.step(10);
        // Under timerDivider the time left stays the same for 10 frames.
        assertEquals(time, GameScreen.timeLeft);

        // Every enemy split down to the smallest
        GameScreen.enemyDelay = 0;
        removeAllBut(0);
        put(1, 4, 2, 20, 40, 1, 0);
        collect(5);
        Phone.step(2);
        assertEquals(0, live(4) + live(2));
        // A type 4 halves down to four type 1s, so the fifth type 1 is the enemy kept in slot 0.
        assertEquals(5, live(1));
    }

    @Test
    public void anItemLeftLyingGoes() {
        openGround();
        Projectile item = GameScreen.projectiles[0];
        item.setState(1);
        item.kind = 1;
        item.x = 20;
        item.y = 128;
        item.age = 0;
        // After 400 frames age is 400, not yet past the lifetime; the next frame makes 401,
        // switching it to state 3 with age reset to 0.
        Phone.step(400);
        assertEquals(1, item.state);
        Phone.step(1);
        assertEquals(3, item.state);
        // 17 frames give age 17, past the 16 a small cell shows, so the item is freed; it was
        // never collected, so no shield was given.
        Phone.step(17);
        assertEquals(0, item.state);
        assertEquals(0, unit().shieldTimer);
    }

    @Test
    public void clearingTheFlaggedColourEndsTheLevel() {
        Phone.play(61);
        // Keeps slot 1, the colour 2 enemy, and switches the rest off.
        removeAllBut(1);
        // The colour 2 enemy is left, but only colour 0 is asked for
        put(0, 1, 0, 300, 0, 0, 0).x = unit().x + 9;
        // Moved onto the unit, where, being colour 0 and of type 1, it is taken in on the next
        // frame.
        GameScreen.enemies[0].y = unit().y + 2;
        assertEquals(1, Enemy.remainingA);
        Phone.step(1);
        assertEquals(0, Enemy.remainingA);
        assertEquals(1, Enemy.remainingC);
        // With colour 0 at zero the level ends, state 4, though a colour 2 enemy is still live.
        assertEquals(4, GameScreen.state);
    }
}
