/**
 * A bouncing enemy. Its type is its size step (4, 2 or 1) and a split halves it; its colour says
 * which unit bar can split it.
 */
class Enemy extends SpriteState {

    // Live enemies of colours 0 to 3; a level ends when every colour it flags is at 0
    public static int remainingA = 0;
    public static int remainingB = 0;
    public static int remainingC = 0;
    public static int remainingD = 0;

    // Pixel size per type, the cells of c.png
    public static final int[] sizes = {0, 8, 16, 0, 32};

    // Pixels per frame sideways, per colour
    public static final int[] speeds = {1, 1, 2, 2};

    public int type;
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

    public static void step(Enemy e) {
    }

    // As for units, the view's offset is added
    public static void updateScreenPos(Enemy e) {
        e.screenX = GameScreen.offsetX + e.x - map.offsetX;
        e.screenY = GameScreen.offsetY + e.y - map.offsetY;
    }
}
