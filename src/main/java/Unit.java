/**
 * The player's unit. It stands on a surface, upright on top of a tile row or upside down below one,
 * walks along it and stretches its bar away from it. A bar whose tip meets another surface carries
 * the unit over to it, the other way up. Positions are map pixels; the walk cell is 24x10.
 */
class Unit extends SpriteState {

    // Walk frame for each of the eight poses; the marker bobs with it
    public static final int[] poseTable = {4, 3, 2, 1, 0, 1, 2, 3};

    // Pixels a frame for walking and for the bar, and the bar's longest reach
    private static final int walkStep = 2;
    private static final int barStep = 8;
    private static final int barLength = 112;

    // Where the bar stands, in map and screen pixels
    public int stretchX, stretchScreenX;
    // The bar's length, 0 when it is in
    public int stretch;
    // -1 going out, 1 coming back, 0 in
    public int stretchState;
    // Only a growing bar hits enemies
    public boolean extending;
    // The tip has met a surface and the unit is on its way over
    public boolean anchored;
    public boolean upright = true;
    // The marker's row: 0 still, -1 walking left, 1 walking right
    public int drift;
    // Index into poseTable, advanced by each step
    public int pose;
    // Cells of u2.png: frame + frameBase at the unit, frame at the tip
    public int frameBase;
    // Twice the frame the body shrinks back through after the bar turned
    public int recoilFrame;
    // Cell of u.png: 0 to 4 upright, 5 to 9 upside down
    public int walkFrame;
    // Frames left of the shield, under which no colour harms the unit
    public int shieldTimer;
    // Frames left in which FIRE shoots
    public int fireCooldown;
    // Throw when a life is lost, 14 fraction bits
    public int velX, velY;
    public int score;
    public int lives;

    Unit(int width, int height, ScrollBuffer map) {
        super(width, height, map);
    }

    /**
     * One frame of play. dx walks; dy -1 sends the bar out, and it then goes out and back by
     * itself, the unit standing still meanwhile. With crumble set, crumbling floor under the
     * unit's middle is marked for GameScreen.flushTiles.
     */
    public static void move(Unit u, int dx, int dy, boolean crumble) {
        if (u.stretchState != 0) {
            moveBar(u);
        } else if (dy < 0) {
            u.stretchState = -1;
            u.extending = true;
            u.stretchX = u.x;
            u.frame = 0;
            u.drift = 0;
        } else {
            u.drift = dx;
            int x = Math.max(0, Math.min(u.x + dx * walkStep, map.mapWidth - 24));
            if (x != u.x && !blocked(x, u.y)) {
                u.x = x;
                u.stretchX = x;
                u.pose = (u.pose + 1) & 7;
            }
        }
        u.walkFrame = poseTable[u.pose] + (u.upright ? 0 : 5);
        int y = u.upright ? u.y + 10 : u.y - 1;
        if (crumble && Walker.tileAt(u.x + 12, y) == 16) {
            GameScreen.pendingTileX = u.x + 12;
            GameScreen.pendingTileY = y;
        }
    }

    private static void moveBar(Unit u) {
        if (u.stretchState > 0) {
            // Coming back; the frame after it is in, the bar is done
            if (u.stretch == 0) {
                u.stretchState = 0;
                u.anchored = false;
                u.frame = 0;
                u.frameBase = 0;
                u.recoilFrame = 0;
            } else {
                u.stretch = u.stretch > barStep ? u.stretch - barStep : 0;
                if (u.recoilFrame > 0) {
                    u.recoilFrame--;
                }
            }
            return;
        }
        u.stretch += barStep;
        u.frame = u.stretch / 24;
        int dir = u.upright ? 1 : -1;
        if (probe(u.x + 3, u.y, -dir, u.stretch) != 0) {
            // The tip holds: the unit now stands the other way up on that surface, and the bar
            // runs back to where it stood, drawn at the tip.
            int row = u.upright ? (u.y - 1 - u.stretch) >> 4 : (u.y + 10 + u.stretch) >> 4;
            int y = u.upright ? (row + 1) << 4 : (row << 4) - 10;
            u.stretch = u.upright ? u.y - y + 6 : y - u.y + 2;
            u.y = y;
            u.upright = !u.upright;
            u.anchored = true;
            u.extending = false;
            u.stretchState = 1;
            u.frame = 0;
            u.frameBase = 5;
            u.recoilFrame = 8;
        } else if (u.stretch >= barLength) {
            // As after a hit
            u.recoilFrame = u.frame << 1;
            u.frame = 5;
            u.stretchState = 1;
            u.extending = false;
        }
    }

    // To the other side of the surface the unit stands on, where there is room inside the map
    public static void flip(Unit u) {
        int y = u.upright ? u.y + 26 : u.y - 26;
        if (y >= 0 && y <= 150 && !blocked(u.x, y)) {
            u.y = y;
            u.upright = !u.upright;
            u.walkFrame = poseTable[u.pose] + (u.upright ? 0 : 5);
        }
    }

    // Places a unit just put in play or restored on the surface it stands on
    public static void settle(Unit u) {
        u.y = u.upright ? ((u.y + 18) & ~15) - 10 : (u.y + 8) & ~15;
        u.walkFrame = poseTable[u.pose] + (u.upright ? 0 : 5);
        if (u.stretch == 0) {
            u.stretchX = u.x;
        }
        updateScreenPos(u);
    }

    /**
     * The id of the solid tile that holds a unit whose feet start at x, on its side dir (1 below,
     * -1 above) and n pixels further out; 0 when nothing does. The feet span 17 pixels.
     */
    public static int probe(int x, int y, int dir, int n) {
        int py = dir > 0 ? y + 10 + n : y - 1 - n;
        if (py < 0 || py >= 160) {
            return 0;
        }
        int id = Walker.tileAt(x, py);
        if (!solid(id)) {
            id = Walker.tileAt(x + 17, py);
        }
        return solid(id) ? id : 0;
    }

    // Tiles that stop a shot hold the unit too; ids past the table are all solid
    private static boolean solid(int id) {
        return id >= Walker.walkable.length || Walker.walkable[id] != 0;
    }

    // Whether the map pixel x, y lies in a solid tile; outside the map nothing is
    static boolean solidAt(int x, int y) {
        return x >= 0 && x < 256 && y >= 0 && y < 160 && solid(Walker.tileAt(x, y));
    }

    // Whether a solid tile stands where the unit's body would be at x, y
    private static boolean blocked(int x, int y) {
        return solidAt(x + 3, y + 5) || solidAt(x + 20, y + 5);
    }

    // As Walker does, the view's offset is added
    public static void updateScreenPos(Unit u) {
        u.screenX = GameScreen.offsetX + u.x - map.offsetX;
        u.screenY = GameScreen.offsetY + u.y - map.offsetY;
        u.stretchScreenX = GameScreen.offsetX + u.stretchX - map.offsetX;
    }
}
