/**
 * The player's unit: walks on a surface, upright on top or upside down below, and stretches a bar
 * away from it.
 */
class Unit extends SpriteState {

    // Walk frame for each of the eight poses
    public static final int[] poseTable = {4, 3, 2, 1, 0, 1, 2, 3};

    public int stretchX, stretchScreenX;
    public int stretch;
    public int stretchState;
    public boolean extending;
    public boolean anchored;
    public boolean upright = true;
    public int drift;
    public int pose;
    public int frameBase;
    public int recoilFrame;
    public int walkFrame;
    public int shieldTimer;
    public int fireCooldown;
    public int velX, velY;
    public int score;
    public int lives;

    Unit(int width, int height, ScrollBuffer map) {
        super(width, height, map);
    }

    public static void move(Unit u, int dx, int dy, boolean crumble) {
    }

    public static void flip(Unit u) {
    }

    public static void settle(Unit u) {
    }

    public static int probe(int x, int y, int dir, int n) {
        return 1;
    }

    // As Walker does, the view's offset is added
    public static void updateScreenPos(Unit u) {
        u.screenX = GameScreen.offsetX + u.x - map.offsetX;
        u.screenY = GameScreen.offsetY + u.y - map.offsetY;
        u.stretchScreenX = GameScreen.offsetX + u.stretchX - map.offsetX;
    }
}
