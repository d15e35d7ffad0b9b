/**
 * A bonus item. In state 1 it is thrown from a hit enemy, falls onto a surface and waits there for a
 * unit to collect it. A collected item shows as a small cell rising (state 2); one left lying too
 * long shows as the other small cell where it lay (state 3). Both go after a moment.
 */
class Projectile {

    public static ScrollBuffer map;

    // Projectiles in a nonzero state
    public static int activeCount = 0;

    // 0 free, 1 a bonus item, 2 and 3 small items
    public int state = 0;
    // The bonus, 1 to 5, the row of its cell in i.png: shield, shots, enemies held, clock held,
    // every enemy split
    public int kind;
    // Position in world pixels
    public int x, y;
    // Velocities with 14 fraction bits
    public int velX, velY;
    // Frames since release
    public int age;
    public int screenX, screenY;

    Projectile(ScrollBuffer map) {
        Projectile.map = map;
    }

    // Counts a switch between zero and nonzero once, as Walker.setActive does
    public void setState(int on) {
        if (state != 0 && on == 0) {
            activeCount--;
        } else if (state == 0 && on != 0) {
            activeCount++;
        }
        state = on;
    }

    // Frames an item lies before it goes, and frames a small cell shows
    private static final int lifetime = 400;
    private static final int shown = 16;

    public static void step(Projectile p) {
        p.age++;
        if (p.state != 1) {
            if (p.age > shown) {
                p.setState(0);
            } else if (p.state == 2) {
                p.y--;
            }
            return;
        }
        if (p.age > lifetime) {
            p.setState(3);
            p.age = 0;
            return;
        }
        int x = p.x + (p.velX >> 14);
        if (x < 0 || x > map.mapWidth - 16) {
            p.velX = -p.velX;
        } else {
            p.x = x;
        }
        p.velY += Enemy.gravity;
        int y = p.y + (p.velY >> 14);
        if (p.velY > 0 && (y > 144 || Unit.solidAt(p.x + 8, y + 15))) {
            // Landed: it lies on the surface
            p.y = y > 144 ? 144 : ((y + 15) & ~15) - 16;
            p.velX = 0;
            p.velY = 0;
        } else {
            p.y = y;
        }
    }

    public static void updateScreenPos(Projectile p) {
        p.screenX = GameScreen.offsetX + p.x - map.offsetX;
        p.screenY = GameScreen.offsetY + p.y - map.offsetY;
    }

    // Applies the item to the unit that touched it
    public static void collect(Projectile p, Unit u) {
        if (p.kind == 1) {
            u.shieldTimer = 250;
        } else if (p.kind == 2) {
            u.fireCooldown = 250;
        } else if (p.kind == 3) {
            GameScreen.enemyDelay = 300;
        } else if (p.kind == 4) {
            GameScreen.timerDivider = 250;
        } else {
            GameScreen.fastMode = true;
        }
        p.setState(2);
        p.age = 0;
    }
}
