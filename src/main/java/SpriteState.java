/**
 * Holds one sprite's state and converts its world position to a screen position against a scroll
 * map that all sprites share through a static field. configure resets a sprite for reuse: it sets
 * status, position, mode and extra data, zeroes shift and subStep, and recomputes bitOffset for
 * the mode. The tables are indexed by mode, so mode must be 0 to 3.
 */
class SpriteState {
    
    public static ScrollBuffer map;
    public int status;
    public int slot;
    public int priority;
    public int colour;
    
    //tile frame number
    public int frame = 0;
    
    //bit offset, base from shiftTable plus shift
    public int bitOffset = 0;
    
    //display mode, index into the tables
    public int mode = 0;
    
    //sprite world coordinate
    public int x, y;
    
    //sprite screen coordinate
    public int screenX, screenY;
    
    public int flags = 0;
    
    public int phase = 0;
    
    //current working bit shift
    public int shift = 4;
    
    //sub-step
    public int subStep = 0;
    
    //extra data
    public int extra = 0;
    
    //base bit offset for each mode
    public static final int shiftTable[] = {
        0x0,
        0x0,
        0x10,
        0x18
    };
    
    public static final int countTable[] = {
        0,
        2,
        1,
        1
    };
    
    public static final int modeTable[] = {
        0,
        2,
        0,
        0
    };
    
    public static final int widthTable[] = {
        0,
        8,
        8,
        8
    };
    
    /**
     * The x and y arguments are ignored: the sprite starts at -1, -1, and the shared map is
     * replaced for every existing sprite.
     */
    SpriteState(int x, int y, ScrollBuffer map) {
        this.x = -1;
        this.y = -1;
        SpriteState.map = map;
    }
    
    public static void configure(SpriteState sprite, int status, int x, int y, int type, int logic) {
        sprite.status = status;
        setPosition(sprite, x, y);
        sprite.mode = type;
        sprite.shift = 0;
        sprite.subStep = 0;
        // For example, mode 2 with shift 0 gives shiftTable[2] = 0x10, i.e. 16.
        sprite.bitOffset = (shiftTable[sprite.mode] + sprite.shift);
        sprite.extra = logic;
    }
    
    private static void setPosition(SpriteState sprite, int worldX, int worldY) {
        sprite.x = worldX;
        sprite.y = worldY;
        updateScreenPos(sprite);
    }
    
    public static void updateScreenPos(SpriteState sprite) {
        // This must be called again after the map scrolls. For example, x 100 with map offsetX 40
        // gives screenX 60.
        sprite.screenX = sprite.x - map.offsetX;
        sprite.screenY = sprite.y - map.offsetY;
    }
}
