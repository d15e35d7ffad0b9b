/**
 * An item in flight: in state 1 a bonus released by a hit enemy, which falls until a unit collects
 * it; states 2 and 3 are drawn as small 12x6 cells.
 */
class Projectile {

    public static ScrollBuffer map;

    // Projectiles in a nonzero state
    public static int activeCount = 0;

    // 0 free, 1 a bonus item, 2 and 3 small items
    public int state = 0;
    // The bonus, 1 to 5, the row of its cell in i.png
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

    public static void step(Projectile p) {
    }

    public static void updateScreenPos(Projectile p) {
        p.screenX = GameScreen.offsetX + p.x - map.offsetX;
        p.screenY = GameScreen.offsetY + p.y - map.offsetY;
    }

    public static void collect(Projectile p, Unit u) {
    }
}
