/**
 * A bouncing enemy. Its type is its size step (4, 2 or 1) and a split halves it; its colour says
 * which unit bar can split it. It moves sideways at its colour's speed and bounces on the floor
 * and platforms, the bigger ones higher.
 */
class Enemy extends SpriteState {

    // Live enemies of colours 0 to 3; a level ends when every colour it flags is at 0
    public static int remainingA = 0;
    public static int remainingB = 0;
    public static int remainingC = 0;
    public static int remainingD = 0;

    // Pixel size per type, the cells of c.png
    public static final int[] sizes = {0, 8, 16, 0, 32};

    // Pixels a frame sideways, per colour
    public static final int[] speeds = {1, 1, 2, 2};

    // Fall per frame squared and the speed each type bounces up at, 14 fraction bits
    static final int gravity = 4096;
    private static final int[] bounce = {0, 81920, 98304, 0, 114688};

    public int type;
    // Pixels a frame sideways; downwards with 14 fraction bits
    public int velX, velY;
    // Bonus item released on the first hit, 0 for none
    public int bonus;

    Enemy(ScrollBuffer map, int status) {
        super(0, 0, map);
        setState(status);
    }

    // Keeps the count of its colour up to date, as Walker.setActive keeps activeCount
    public void setState(int on) {
        int change = 0;
        if (status != 0 && on == 0) {
            change = -1;
        } else if (status == 0 && on != 0) {
            change = 1;
        }
        if (colour == 0) {
            remainingA += change;
        } else if (colour == 1) {
            remainingB += change;
        } else if (colour == 2) {
            remainingC += change;
        } else {
            remainingD += change;
        }
        status = on;
    }

    /**
     * One frame of movement. Phase 0 marks an enemy just placed or split, which first hops up.
     * Walls and the map's sides turn it round; a floor bounces it back up.
     */
    public static void step(Enemy e) {
        int size = sizes[e.type];
        if (e.phase == 0) {
            e.velY = -bounce[e.type] >> 1;
            e.phase = 1;
        }
        int x = e.x + e.velX;
        int edge = e.velX < 0 ? x : x + size - 1;
        if (x < 0 || x > map.mapWidth - size) {
            e.x = x < 0 ? 0 : map.mapWidth - size;
            e.velX = -e.velX;
        } else if (Unit.solidAt(edge, e.y + 1) || Unit.solidAt(edge, e.y + size - 2)) {
            e.velX = -e.velX;
        } else {
            e.x = x;
        }
        e.velY += gravity;
        int y = e.y + (e.velY >> 14);
        if (e.velY > 0 && (y > 160 - size || solidRow(e.x, y + size - 1, size))) {
            e.y = y > 160 - size ? 160 - size : ((y + size - 1) & ~15) - size;
            e.velY = -bounce[e.type];
        } else if (e.velY < 0 && (y < 0 || solidRow(e.x, y, size))) {
            e.y = y < 0 ? 0 : (y & ~15) + 16;
            e.velY = 0;
        } else {
            e.y = y;
        }
    }

    // Whether the row y across an enemy of this size at x meets a solid tile
    private static boolean solidRow(int x, int y, int size) {
        return Unit.solidAt(x + 1, y) || Unit.solidAt(x + (size >> 1), y) || Unit.solidAt(x + size - 2, y);
    }

    // As for units, the view's offset is added
    public static void updateScreenPos(Enemy e) {
        e.screenX = GameScreen.offsetX + e.x - map.offsetX;
        e.screenY = GameScreen.offsetY + e.y - map.offsetY;
    }
}
