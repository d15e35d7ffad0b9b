/*
 * Runs a MIDP game on a GameCanvas: a dedicated thread loops once per frame, optionally swapping
 * key states with a second linked device, then advances an integer-coded state machine in
 * updateState and paints with render before flushing the off-screen buffer. Key callbacks on the
 * event thread only set bits in a shared mask. Once per update, readKeys turns that mask into
 * per-slot held and previous-read flags, and gameplay and menus take fresh presses from those
 * pairs. Most game state sits in static fields shared by the entity pools, the tile buffer and the
 * helper classes. The pools and images are created in state 0, which therefore has to run before
 * any other state. In linked play both sides step in lockstep on stateTimer: a side holds its
 * frame until the other side's packet carries the same frame number.
 */
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements Runnable so the canvas is also the body of its own loop thread. The state codes
 * handled are 0 setup, 1 new game, 3 play, 4 level done, 5 game over, 6 time up, 7 level start, 8
 * unit knocked out, 9 title setup, 10 title menu, 11 name entry and 12 ending. Most states do
 * one-time work on the update where stateTimer equals 1, because updateState increments the timer
 * before dispatching and most transitions set it to 0.
 */
class GameScreen extends GameCanvas implements Runnable { // The game canvas class
    // Delay between frames in milliseconds
    private static int frameDelay = 44;
    // Reference to the main MIDlet instance
    private final AbsorbedMIDlet midlet;
    // Main game loop thread
    private Thread gameThread = null;
    // Flag indicating whether the game is currently paused
    private boolean paused = false;
    // Flag indicating whether the pause menu overlay is currently visible
    private boolean menuOpen = false;
    // Dictionary used for localized UI text
    public static Dictionary strings;
    // Sound player, null when media playback is unsupported
    public static Settings sound;
    // Dimensions of the visible game area pixels
    public static int viewWidth;
    /**
     * State 0 clamps the view to at most 256 by 160 and rounds both sides down to multiples of 16;
     * a 240 by 320 screen keeps a 240 by 160 view, and a 176 by 208 screen gets 176 by 160.
     */
    public static int viewHeight;
    // Dimensions of the entire screen pixels
    public static int screenWidth;
    /**
     * Both screen sizes are read once in state 0, so a later change of canvas size is not picked
     * up by the layout.
     */
    public static int screenHeight;
    // Tile grid dimensions
    private static int tileCols;
    /**
     * View size in 16-pixel tiles, worked out in state 0 from the aligned view; a 240 by 160 view
     * gives 15 by 10.
     */
    private static int tileRows;
    // Number of tile rows in the level minus one
    public static int maxRow;
    // Maximum vertical scroll offset pixels
    public static int maxScroll;
    // Scroll buffer used for rendering tile map content
    public static ScrollBuffer scrollBuffer;
    // Title image drawn in menus
    public Image titleImage;
    // Background sky image tiled across the screen
    public static Image skyImage;
    // Spritesheet arrays
    public static Image[] walkSheet = new Image[50];
    /**
     * Only index 0 of each sheet array is loaded by loadSpriteSheets and read by the drawing code
     * in this class.
     */
    public static Image[] stretchSheet = new Image[130];
    public static Image[] enemySheet = new Image[12];
    public static Image[] markerSheet = new Image[7];
    // Misc game image assets
    public static Image itemSheet;
    /**
     * Drawn whole at each active shot's screen position; clipToView trims it to an 8 by 8 cell
     * inside the view.
     */
    public static Image shotImage;
    /**
     * A row of 9 by 13 digit cells: the HUD shows digit d either by drawing the strip d * 9 pixels
     * to the left under a 9-pixel clip, or by drawRegion at x = d * 9.
     */
    public static Image digitSheet;
    /**
     * A row of 16-pixel menu icons, picked by drawMenu the same way as the digits, by shifting the
     * strip left 16 pixels per index.
     */
    public static Image iconSheet;
    // Array of player units
    public static Unit[] units = new Unit[2];
    // Array of enemies
    public static Enemy[] enemies = new Enemy[40];
    // Array of projectiles
    public static Projectile[] projectiles = new Projectile[5];
    // Array of shots fired by the players
    public static Walker[] shots = new Walker[4];
    // Input tracking flags for key held, previous frame, and consumed states
    private boolean[] upHeld = new boolean[3];
    /**
     * Each input array has three slots: 0 for this device's keys during play and on the title, 1
     * for the remote player's keys unpacked from link packets in run, and 2 for menu keys read
     * while paused, overlaid, connecting or waiting. A Prev entry is true when the key was also
     * held at the previous read, so Held && !Prev marks a fresh press.
     */
    private boolean[] upPrev = new boolean[3];
    private boolean[] downHeld = new boolean[3];
    private boolean[] downPrev = new boolean[3];
    private boolean[] leftHeld = new boolean[3];
    private boolean[] leftPrev = new boolean[3];
    private boolean[] rightHeld = new boolean[3];
    private boolean[] rightPrev = new boolean[3];
    private boolean[] fireHeld = new boolean[3];
    private boolean[] firePrev = new boolean[3];
    /**
     * Set once a held fire key has been acted on in updatePlayer and cleared when fire is
     * released, so holding fire launches at most one shot per press.
     */
    private boolean[] fireConsumed = new boolean[3];
    /**
     * Cleared by updatePlayer on every update in which fire is held in that slot.
     */
    public boolean[] fireLatch = new boolean[3];
    public boolean[] spareFlags = new boolean[3];
    // Index of the local player (0 or 1)
    public static int currentPlayer = 0;
    // Index of the other player
    public static int otherPlayer = 1;
    // Timer counting frames within the current state
    public static int stateTimer = 0;
    // Credit scroll timer used in the credits menu
    public static int creditScroll = 0;
    // Level time remaining
    public static int timeLeft = 0;
    // Current game state
    public static int state;
    // Current level number
    public static int level;
    // Whether the next level scrolls in over the current one
    public static boolean scrollIn;
    // Index of unit being affected by state transitions
    public static int targetUnit;
    // Flags indicating which enemy colours must be cleared to finish the level
    public static boolean mustClearA;
    /**
     * loadLevel sets each flag from a level byte. Play moves to state 4 once every flagged
     * colour's remaining count in Enemy is 0; with no flag set, the level counts as cleared on its
     * first play frame.
     */
    public static boolean mustClearB;
    public static boolean mustClearC;
    public static boolean mustClearD;
    // When set, every non-smallest enemy is split on its next update
    public static boolean fastMode = false;
    // Counter for enemy update throttling
    public static int enemyDelay = 0;
    // Counter for time divider
    public static int timerDivider = 0;
    // Flags to trigger partial HUD redraws
    public static boolean livesDirty;
    /**
     * render clears livesDirty and scoreDirty after repainting those HUD parts, but only while the
     * status line sits below the view; when it overlaps the view top they stay set and are redrawn
     * every frame.
     */
    public static boolean scoreDirty;
    /**
     * Set when a game starts, connects or is restored, and by the score-table screen; render then
     * clears the whole screen to black when the view is offset, and raises both HUD flags.
     */
    public static boolean fullRedraw;
    /**
     * Asks render to clear only the soft-key line at the bottom, used after the menu screen
     * changes.
     */
    public static boolean statusDirty;
    // Font used for UI text rendering
    private static final Font hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Cached font height for layout calculations
    private static final int fontHeight = hudFont.getHeight();
    // Raw level data loaded from resources
    public static byte[] levelData = new byte[512];
    // Level tile grid as integers
    public static int[] tileData = new int[176];
    // Pending tile edit coordinates
    public static int pendingTileX = 0;
    /**
     * Pixel coordinates of a tile to replace, turned into a tile column and row by >> 4 in
     * flushTiles; any position inside tile 0,0 counts as nothing pending.
     */
    public static int pendingTileY = 0;
    // Lookup table mapping enemy type index to score value
    public static final int[] scoreValues = {0, 25, 10, 0, 5};
    // Lookup table mapping enemy type to sprite frame index
    public static final int[] frameIndices = {8, 9, 11, 16, 17};
    // Lookup table mapping enemy type to sprite width
    public static final int[] widths = {15, 18, 20, 28, 28};
    // First line colour of the player's stretch bar per colour index
    public static final int[] barColorDark = {0x3EA926, 0xD206D7, 0xCDD41E, 0x1EB6D4, 0x45007E};
    // Second line colour of the player's stretch bar per colour index
    public static final int[] barColorLight = {0x146F00, 0xA801AC, 0xA9B000, 0x2F95AB, 0x100034};
    // Tile remap table used for animation effects
    public static int[] tileRemap = new int[30];
    /**
     * While set, the local unit follows scriptData instead of the keys and level 51 is played;
     * that level never raises bestLevel.
     */
    public boolean autoPlay = false; // Flag for the scripted demo mode
    // Dialogue message index shown to player
    public int messageIndex = 0;
    // Script data for the demo: pairs of tick and action
    public static final int[] scriptData = {0, 32, 1, 21, 2, 0, 40, 3, 42, 0, 56, 2, 64, 1, 100, 0, 108, 22, 109, 2, 156, 3, 158, 0, 176, 2, 224, 0, 232, 23, 233, 0, 250, 4, 251, 0, 276, 24, 277, 0, 284, 3, 285, 1, 320, 0, 330, 3, 331, 0, 350, 3, 351, 0, 370, 25, 371, 0, 400, 3, 401, 0, 470, 1, 475, 0, 500, 3, 501, 2, 530, 1, 540, 0, -1, 0};
    // Current position within script data
    public static int scriptPos = 0;
    // Current tick counter for script timing
    public static int scriptTick = 0;
    // Item counts for each menu screen
    public static final byte[] menuCounts = {6, 3, 5};
    // Current menu cursor position
    public static int menuCursor = 1;
    // Current menu screen identifier
    public static int menuScreen = 0;
    // Flags indicating which menu entries are enabled
    public static boolean[] unlocked = new boolean[7];
    // Sine table used for radial menu positioning
    public static int[] sinTable = {0, 9630, 15582, 15582, 9630, 0, 0, 8192, 14188, 16384, 14188, 8192, 0};
    // Cosine table used for radial menu positioning
    public static int[] cosTable = {16384, 13255, 5063, -5063, -13255, -16384, 16384, 14188, 8192, 0, -8192, -14188, -16384};
    /**
     * While set, updateState skips the state machine and waits for a fresh menu fire press, or an
     * active link, to clear it; render shows the resume prompt meanwhile.
     */
    public boolean overlayOpen = false; // Flag indicating the resume message is shown
    // Width of the widest level intro text used for layout
    public int introWidth = 0;
    // Frame-rate counter values
    public long fps = 0L;
    /**
     * Frames counted in the current window; run copies it to fps once more than 1000 ms have
     * passed.
     */
    public long frameCount = 0L;
    // Horizontal offset for centering the game view
    public static int offsetX = 0;
    // Half of the width lost when aligning the view to tiles
    public static int marginX = 0;
    // Vertical offset for centering
    public static int offsetY = 0;
    // Bitmask of currently held keys
    private static int keys = 0;
    // High-score table instance
    public static HighScores highScores = new HighScores();
    // Connection state flag
    public boolean connecting = false;
    // Multi-step connection process tracker
    public int connectStep = 0;
    // Link object used for two-player synchronization
    private Hooks connection;
    // Whether this side is hosting the link
    private boolean hosting = false;
    // Active connection flag
    private boolean linkActive = false;
    // Frame sync status
    private boolean linkSynced = true;
    // Whether the screen is redrawn while waiting for the other side
    private boolean resyncWait = true;
    // Mismatch counter for lag compensation
    private int mismatchCount = 0;
    // Timeout counter for connection timeouts
    private int timeoutCount = 0;
    // Skip-frame flag during lag recovery
    private boolean skipFrame = false;
    // Frame number received from the remote player
    private int remoteFrame = 0;
    // Error display flags
    public boolean errorShown = false;
    /**
     * Counts updates while a link error with a nonzero HighScores.counter is displayed; the panel
     * closes on the update after it passes 25, and a counter of 0 holds it at 0 so that message
     * stays up.
     */
    public int errorTimer = 0;
    /**
     * Raw code of the most recent key press, recorded whether or not it maps to a game action.
     */
    public int lastKey = 0;
    /**
     * Milliseconds the last frame waited; 0 when the frame took frameDelay + 1 ms or longer and
     * only the fixed 2 ms wait was made.
     */
    public long sleepMs = 0L;
    /**
     * Checked by run after every frame, which then calls midlet.exit; set by the quit choices on
     * the title and by the right soft key on the main screen.
     */
    public boolean exitRequested = false;
    /**
     * Raised at the start of each non-demo level that exceeds it; while it differs from 1, title
     * entry 0 is offered even without a saved game and continues from this level.
     */
    public static int bestLevel = 1;
    /**
     * Set only when title entry 0 is chosen without a saved game; state 1 reads it once to start
     * at bestLevel and clears it.
     */
    public static boolean continueAtBest = false;
    private Canvas fullScreenCanvas = null; // Set once full-screen mode has been enabled
    /**
     * Set in state 0 according to whether javax.microedition.media.Player could be loaded.
     */
    public static boolean noMediaPlayer = true;

    /**
     * The constructor only records the MIDlet and sets state 0; images, pools and screen sizes are
     * created by the first update, not here.
     */
    GameScreen(AbsorbedMIDlet midlet) {
        // Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased,
        // which the game needs because all its input comes through those callbacks rather than
        // getKeyStates.
        super(false);
        // Store the parent MIDlet reference
        this.midlet = midlet;
        // Start in the initialization state
        state = 0;
    }

    // Called by the system when a key is released
    public void keyReleased(int keyCode) {
        // Translate the hardware key code to a game action
        switch (getGameAction(keyCode)) {
            // Clears the bit that keyPressed sets for the action.
            case UP:
                // A release clears the action's bit in every state, including menus and name
                // entry, so a key let go during a menu does not stay set in the mask.
                keys &= ~UP_PRESSED;
                break;
            case LEFT:
                keys &= ~LEFT_PRESSED;
                break;
            case RIGHT:
                keys &= ~RIGHT_PRESSED;
                break;
            case DOWN:
                keys &= ~DOWN_PRESSED;
                break;
            case FIRE:
                keys &= ~FIRE_PRESSED;
                break;
        }
    }

    // Called by the system when a key is first pressed
    public void keyPressed(int keyCode) {
        this.lastKey = keyCode;
        // The two soft keys plus star and pound are menu commands and never enter the mask, except
        // during name entry (state 11), where every key passes through as a game action.
        if (keyCode != HighScores.softKeyLeft && keyCode != HighScores.softKeyRight
                && keyCode != HighScores.starKey && keyCode != HighScores.poundKey
                || state == 11) {
            switch (getGameAction(keyCode)) {
                case UP:
                    keys |= UP_PRESSED;
                    break;
                case LEFT:
                    keys |= LEFT_PRESSED;
                    break;
                case RIGHT:
                    keys |= RIGHT_PRESSED;
                    break;
                case DOWN:
                    keys |= DOWN_PRESSED;
                    break;
                case FIRE:
                    keys |= FIRE_PRESSED;
                    break;
            }
        } else if (state != 9 && state != 10 && !menuOpen) {
            // Reached outside the title states with no pause menu open, so any of those four keys
            // opens the pause menu during play.
            togglePause();
        } else if (keyCode == HighScores.softKeyLeft) {
            if (menuOpen) {
                // The left soft key stands in for a fire press in whichever slot the current mode
                // reads: slot 2 under the pause menu, slot 0 on the title. The next readKeys
                // recomputes the slot from the mask, so it counts as a press for one update.
                fireHeld[2] = true;
            } else {
                fireHeld[0] = true;
            }
        } else if (keyCode == HighScores.softKeyRight) {
            // The right soft key backs out one menu level, leaving the cursor on the entry that
            // opened the submenu; for example options (screen 2) returns to the main screen with
            // cursor 3, and credits (screen 4) to options with cursor 3.
            if (menuScreen == 0) {
                // On the main screen it drops any link and asks run to exit the MIDlet after the
                // current frame.
                if (connection != null) {
                    connection.close();
                }
                linkActive = false;
                exitRequested = true;
            } else if (menuScreen == 1) {
                menuScreen = 0;
                menuCursor = 2;
                statusDirty = true;
            } else if (menuScreen == 2) {
                menuScreen = 0;
                menuCursor = 3;
                statusDirty = true;
            } else if (menuScreen == 3) {
                menuScreen = 2;
                menuCursor = 2;
                statusDirty = true;
            } else if (menuScreen == 4) {
                menuScreen = 2;
                menuCursor = 3;
                statusDirty = true;
            }
        }
    }

    /**
     * Flips paused, except in state 0 where paused stays false, then shows or hides the pause
     * overlay to match. Opening stops sound, returns to the main menu screen, resets the link
     * timeout count and puts the cursor on entry 0 if unlocked[0] is set, otherwise on entry 1.
     * Closing calls Hooks.reset when linked and asks for the soft-key line to be cleared.
     */
    public void togglePause() {
        if (state != 0) {
            paused = !paused;
        }
        if (paused) {
            menuCursor = unlocked[0] ? 0 : 1;
            if (sound != null) {
                sound.stop();
            }
            menuOpen = true;
            menuScreen = 0;
            timeoutCount = 0;
        } else {
            if (linkActive) {
                Hooks.reset();
            }
            menuOpen = true;
            statusDirty = true;
            menuOpen = false;
        }
    }

    // Loads the sprite sheets used by menus and gameplay
    void loadSpriteSheets() {
        // Each call reloads the four sheets, replacing whatever was in slot 0 before.
        enemySheet[0] = AbsorbedMIDlet.loadImage("/c.png");
        walkSheet[0] = AbsorbedMIDlet.loadImage("/u.png");
        markerSheet[0] = AbsorbedMIDlet.loadImage("/e.png");
        stretchSheet[0] = AbsorbedMIDlet.loadImage("/u2.png");
    }

    // Starts the game thread
    public synchronized void startThread() {
        // setFullScreenMode runs only on the first start; fullScreenCanvas is non-null afterwards,
        // which marks that it has been done.
        if (fullScreenCanvas == null) {
            // Enable full-screen mode once
            setFullScreenMode(true);
            fullScreenCanvas = this;
        }
        // Create and start the game loop thread
        gameThread = new Thread(this);
        // Each start creates a fresh thread; an older thread still inside run leaves its loop at
        // the next check because gameThread no longer refers to it.
        gameThread.start();
        // If the game is not yet paused, pause it to show the menu first
        if (!paused) {
            // On the first start, in state 0, togglePause leaves paused false and only clears the
            // overlay, so setup proceeds; on a later restart it opens the pause menu before play
            // continues.
            togglePause();
        }
    }

    // Stops the game thread
    public synchronized void stopThread() {
        // Synchronized with startThread. Clearing gameThread ends run after the frame in progress;
        // this method does not wait for the thread to finish.
        if (sound != null) {
            sound.stop();
        }
        // Shut down the link
        if (connection != null) {
            connection.close();
        }
        gameThread = null;
    }

    // Main game loop runs while gameThread matches the running thread
    public void run() {
        // Each loop pass reads the remote keys when linked and the pause menu is closed, then
        // updates, draws and flushes if the canvas is shown. It then handles exit, counts frames
        // for the fps figure and waits out the rest of frameDelay + 1 ms. While hidden only state
        // 0 is advanced, so setup can finish before the first show.
        Thread thread = Thread.currentThread();
        // Start of the current one-second FPS window
        long fpsTimer = System.currentTimeMillis();
        while (thread == gameThread) {
            // Record the start time of the current frame
            long frameStart = System.currentTimeMillis();
            skipFrame = false;
            if (linkActive && !menuOpen) {
                int remote = connection.receive();
                // A side that has just finished frame N holds stateTimer N and has sent a packet
                // tagged N, so at the start of its next pass it compares its own N with the frame
                // number it receives.
                remoteFrame = remote & 0xFFFF;
                // Apply the remote keys only when both sides are on the same frame
                if ((stateTimer & 0xFFFF) == (remote & 0xFFFF)) {
                    // Bits 0x10000 to 0x100000 are left, right, up, down and fire in the order
                    // sendKeyState packs them; slot 1 is then read by updatePlayer for the other
                    // unit.
                    leftHeld[1] = (remote & 0x10000) == 0x10000;
                    rightHeld[1] = (remote & 0x20000) == 0x20000;
                    upHeld[1] = (remote & 0x40000) == 0x40000;
                    downHeld[1] = (remote & 0x80000) == 0x80000;
                    fireHeld[1] = (remote & 0x100000) == 0x100000;
                    frameDelay = 44;
                    linkSynced = true;
                    mismatchCount = 0;
                    timeoutCount = 0;
                } else {
                    // Out of step: this side holds its frame through updateWaiting and polls every
                    // 5 ms. Every 11th mismatch in a row resends the local packet and counts a
                    // timeout round. After 6 rounds (66 mismatches) the delay goes back to 44 ms
                    // and drawing resumes so the wait panel can be seen.
                    linkSynced = false;
                    mismatchCount++;
                    if (mismatchCount > 10) {
                        sendKeyState();
                        mismatchCount = 0;
                        timeoutCount++;
                    }
                    if (timeoutCount > 5) {
                        frameDelay = 44;
                        resyncWait = true;
                    } else {
                        frameDelay = 5;
                        resyncWait = false;
                    }
                }
            }
            // linkSynced stays true without a link, so unlinked play always goes through
            // updateState.
            if (isShown()) {
                if (linkSynced) {
                    updateState();
                } else {
                    updateWaiting();
                }
                // While waiting in fast-poll mode nothing new is painted, but the buffer is still
                // flushed.
                if (resyncWait || linkSynced) {
                    render();
                }
                flushGraphics();
            } else if (state == 0) {
                // Setup advances even while hidden, so resources load before the canvas is first
                // shown.
                updateState();
            }
            // The exit check comes after drawing, so the frame in which quit was chosen still
            // completes.
            if (exitRequested) {
                midlet.exit();
            }
            // Record the end time of the frame
            long frameEnd = System.currentTimeMillis();
            // The counter is not incremented on the pass that closes a window, so fps is the
            // number of the other passes in that window.
            if (frameEnd - fpsTimer > 1000L) {
                fpsTimer = System.currentTimeMillis();
                // Store the FPS count for display
                fps = frameCount;
                frameCount = 0L;
            } else {
                frameCount++;
            }
            try {
                // Waits for the rest of the frame period: a 20 ms frame with delay 44 waits 45 -
                // 20 = 25 ms, and a frame that overran still waits 2 ms so the thread yields.
                if (frameEnd - frameStart < frameDelay + 1) {
                    synchronized (this) {
                        wait(frameDelay + 1 - (frameEnd - frameStart));
                    }
                    sleepMs = frameDelay + 1 - (frameEnd - frameStart);
                } else {
                    synchronized (this) {
                        wait(2L);
                    }
                    sleepMs = 0L;
                }
            } catch (InterruptedException unused) {
            }
        }
    }

    // Centers the visible game view vertically
    private void centerView() {
        // If the view plus the 13-pixel status line fits within the screen
        if (viewHeight + 13 + 2 <= screenHeight) {
            // Example: a 160-high view on a 208-high screen needs 160 + 15 = 175 pixels with the
            // 13-pixel status line and 2 pixels of gap, so offsetY = (208 - 175) >> 1 = 16.
            offsetY = (screenHeight - (viewHeight + 13 + 2)) >> 1;
        } else {
            // Too short for the status line below: the view is centred alone, and render then
            // draws the status line over the view's top edge instead; a 160-high screen gives
            // offsetY 0.
            offsetY = (screenHeight - viewHeight) >> 1;
        }
    }

    // Main state machine update called every frame
    void updateState() {
        // Runs the state machine only when nothing has frozen the game: not paused, no resume
        // prompt, no connection handshake and no error panel. Otherwise it advances the handshake,
        // handles pause-menu input from slot 2, times the error panel or waits for the prompt to
        // be dismissed. Both paths end with readKeys: slot 0 after the state machine, which also
        // sends the link packet, and slot 2 otherwise, so the next update's edge tests compare
        // against this one.
        if (!paused && !overlayOpen && !connecting && !errorShown) {
            // The increment comes before the switch, so a state entered with stateTimer 0 sees 1
            // on its first update.
            stateTimer++;
            stateSwitch:
            switch (state) {
                // One-time setup
                case 0: {
                    // Probing for the Player class decides whether sound exists; without it sound
                    // stays null, and every sound call in this class checks for null first.
                    try {
                        Class.forName("javax.microedition.media.Player");
                        sound = new Settings();
                        noMediaPlayer = false;
                    } catch (ClassNotFoundException e) {
                        noMediaPlayer = true;
                    }
                    screenWidth = getWidth();
                    screenHeight = getHeight();
                    // Clamp the view to at most 256x160
                    viewWidth = screenWidth < 256 ? screenWidth : 256;
                    viewHeight = screenHeight < 160 ? screenHeight : 160;
                    // Half the pixels lost by the alignment below, used as the horizontal view
                    // offset: a 250-pixel-wide screen keeps 240 and loses 250 & 15 = 10, halved to
                    // 5.
                    marginX = (viewWidth & 15) >> 1;
                    // Align the view down to a multiple of 16
                    viewWidth &= 0xFFF0;
                    viewHeight &= 0xFFF0;
                    tileCols = viewWidth / 16;
                    tileRows = viewHeight / 16;
                    // maxRow comes from tileData's fixed 176 entries, not from the screen: 176 /
                    // 16 - 1 = 10, so maxScroll is 160 pixels.
                    maxRow = tileData.length / 16 - 1;
                    maxScroll = maxRow * 16;
                    loadSpriteSheets();
                    itemSheet = AbsorbedMIDlet.loadImage("/i.png");
                    iconSheet = AbsorbedMIDlet.loadImage("/i2.png");
                    shotImage = AbsorbedMIDlet.loadImage("/b.png");
                    digitSheet = AbsorbedMIDlet.loadImage("/n.png");
                    skyImage = AbsorbedMIDlet.loadImage("/cl.png");
                    Image tileImage = AbsorbedMIDlet.loadImage("/t.png");
                    // The tile buffer must exist before the entities, since each Unit, Enemy,
                    // Projectile and Walker constructor below receives it.
                    scrollBuffer = new ScrollBuffer(tileImage, 16, 16, 16, maxRow);
                    units[0] = new Unit(24, 10, scrollBuffer);
                    units[1] = new Unit(24, 10, scrollBuffer);
                    // The 40 enemies, 5 items and 4 shots are created once here; later states only
                    // switch their state fields.
                    for (int i = 0; i < 40; i++) {
                        enemies[i] = new Enemy(scrollBuffer, 0);
                    }
                    for (int i = 0; i < 5; i++) {
                        projectiles[i] = new Projectile(scrollBuffer);
                    }
                    for (int i = 0; i < 4; i++) {
                        shots[i] = new Walker(scrollBuffer);
                    }
                    // Main-menu entries 0 to 5 start enabled before saved settings are read, and
                    // entry 2 is switched off after loadSettings.
                    for (int i = 0; i < menuCounts[0]; i++) {
                        unlocked[i] = true;
                    }
                    if (sound != null) {
                        Settings.soundOn = true;
                    }
                    HighScores.initScores(24, screenHeight - fontHeight, fontHeight);
                    HighScores.loadSettings(this);
                    HighScores.detectSoftKeys(this);
                    unlocked[2] = false;
                    // Initialize the tile remapping array to identity mapping
                    for (int i = 0; i < tileRemap.length; i++) {
                        // Every tile first maps to itself, so tiles that updateTiles never
                        // rewrites stay as they are.
                        tileRemap[i] = i;
                    }
                    // Each line stores the incremented index: tileRemap[25] = 26, [26] = 27, [27]
                    // = 28 and [28] = 1. A tile set to 25 by flushTiles therefore becomes 26 at
                    // that frame's updateTiles, then 27, 28 and finally 1 on the following play
                    // frames.
                    int i = 25;
                    tileRemap[i++] = i;
                    tileRemap[i++] = i;
                    tileRemap[i++] = i;
                    tileRemap[i++] = 1;
                    // Advance to the title screen state
                    state = 9;
                    // Title setup runs first in state 9, which builds the title scene before
                    // handing over to state 10.
                    stateTimer = 0;
                    break;
                }
                // New game setup
                case 1:
                    // Sound is stopped on every update spent in this state, and the work below is
                    // done once, on the first of them.
                    if (sound != null) {
                        sound.stop();
                    }
                    if (stateTimer == 1) {
                        // This runs once, on the first frame. continueAtBest, set by the title's
                        // entry 0, starts at bestLevel and is then cleared. The demo always plays
                        // level 51.
                        offsetX = marginX;
                        centerView();
                        // Continue from the best level, or start at level 1
                        level = !continueAtBest ? 1 : bestLevel;
                        continueAtBest = false;
                        if (autoPlay) {
                            level = 51;
                        }
                        scrollIn = false;
                        stateTimer = 0;
                        units[0].score = 0;
                        units[1].score = 0;
                        // Three lives each; a lost life decrements the count and the game ends
                        // only when it drops below 0, so a player gets four tries.
                        units[0].lives = 3;
                        units[1].lives = 3;
                        // With scrollIn false, state 7 writes the first level's tiles straight
                        // into the buffer.
                        state = 7;
                        if (!autoPlay) {
                            // Only a real game enables resume on the title menu; the demo leaves
                            // unlocked[0] as it was.
                            unlocked[0] = true;
                        }
                        fullRedraw = true;
                    }
                    break;
                // Active gameplay
                case 3: {
                    // One play frame moves the units, steps enemies, items and shots, runs
                    // collisions, scrolls the camera, refreshes screen positions, ticks the clock
                    // and animates tiles, then tests for the end of the level. A state set by
                    // checkCollisions or by the clock is not final for the frame: the checks below
                    // still run, and a later assignment replaces an earlier one.
                    int moveX = 0;
                    int moveY = 0;
                    boolean goUp = false;
                    // In demo mode read from script data
                    if (autoPlay) {
                        // While a message is displayed it can be scrolled and dismissed
                        if (messageIndex != 0) {
                            // Up and down scroll the open message one line at a time, keeping
                            // scrollTop between 0 and pageCount - linesPerPage.
                            if (upHeld[0] && !upPrev[0] && HighScores.scrollTop > 0) {
                                HighScores.scrollTop--;
                            } else if (downHeld[0] && !downPrev[0]
                                    && HighScores.scrollTop < HighScores.pageCount - HighScores.linesPerPage) {
                                HighScores.scrollTop++;
                            }
                            if (fireHeld[0] && !firePrev[0]) {
                                messageIndex = 0;
                                fireConsumed[0] = true;
                            }
                            // This break ends the whole frame, so enemies, clock and script tick
                            // all stand still while a demo message is open.
                            break;
                        }
                        int idx;
                        // If current tick matches script entry advance position
                        if (scriptData[scriptPos] == scriptTick) {
                            // scriptPos points at the next pair. When its tick arrives, that pair
                            // becomes current and scriptPos moves on; otherwise the pair before it
                            // stays in force. The first pair has tick 0, so idx is never negative,
                            // and after the -1 terminator no tick matches and the final action 0
                            // repeats.
                            idx = scriptPos;
                            scriptPos += 2;
                        } else {
                            idx = scriptPos - 2;
                        }
                        // Actions: 1 moves left, 2 moves right, 3 moves with y -1, 4 asks for a
                        // flip, 20 and above open a message, and 0 passes no direction.
                        if (scriptData[idx + 1] == 1) {
                            moveX = -1;
                        } else if (scriptData[idx + 1] == 2) {
                            moveX = 1;
                        } else if (scriptData[idx + 1] == 3) {
                            moveY = -1;
                        } else if (scriptData[idx + 1] == 4) {
                            goUp = true;
                        } else if (scriptData[idx + 1] >= 20) {
                            // Values from 20 up show a message
                            HighScores.scrollTop = 0;
                            // Message numbers are 1-based, so action 21 shows entry demoMessages
                            // and action 32 shows demoMessages + 11.
                            messageIndex = scriptData[idx + 1] - 20;
                            StringBuffer msg = new StringBuffer(strings.getString(Dictionary.demoMessages + messageIndex - 1));
                            HighScores.countPages(hudFont, fontHeight, msg, viewWidth - 24, (viewHeight >> 1) - 8);
                        }
                        // The tick advances only on frames without an open message.
                        scriptTick++;
                        // The demo counts down the shield timer itself because updatePlayer, which
                        // does so in normal play, is not called here.
                        if (units[0].shieldTimer > 0) {
                            units[0].shieldTimer--;
                        }
                        // A flip needs the unit fully retracted (stretch 0); otherwise the unit is
                        // moved with the chosen direction, which is none when a flip was asked
                        // for.
                        if (goUp && units[0].stretch == 0) {
                            Unit.flip(units[0]);
                        } else {
                            Unit.move(units[0], moveX, moveY, true);
                        }
                        // flushTiles follows every unit move, here and in updatePlayer, applying a
                        // tile position left in pendingTileX and pendingTileY, if any.
                        flushTiles();
                    } else {
                        // Slot 0 holds this device's keys and drives currentPlayer's unit; with a
                        // link, slot 1 holds the keys received from the other side and drives
                        // otherPlayer's unit.
                        updatePlayer(0, currentPlayer);
                        if (linkActive) {
                            updatePlayer(1, otherPlayer);
                        }
                    }
                    for (int i = 0; i < 40; i++) {
                        if (enemies[i].status > 1) {
                            // fastMode splits every live enemy except type 1 on each frame, so
                            // type 1 never reaches spawnFragment through this path.
                            if (fastMode && enemies[i].type != 1) {
                                spawnFragment(i);
                            } else if (enemyDelay == 0) {
                                // While enemyDelay is nonzero, each live enemy's turn is spent
                                // decrementing it, so a delay of n freezes the next n enemy turns
                                // in total, spread over frames, not n frames.
                                Enemy.step(enemies[i]);
                            } else {
                                enemyDelay--;
                            }
                        }
                    }
                    for (int i = 0; i < 5; i++) {
                        if (projectiles[i].state != 0) {
                            Projectile.step(projectiles[i]);
                        }
                    }
                    for (int i = 0; i < 4; i++) {
                        if (shots[i].state != 0) {
                            Walker.step(shots[i]);
                        }
                    }
                    // Collisions are tested after every position has moved and before the camera
                    // and screen positions are refreshed.
                    checkCollisions();
                    scrollCamera();
                    updateScreenPositions();
                    // Timer divider delays the countdown
                    if (timerDivider == 0) {
                        // While timerDivider is nonzero it takes the decrement instead, holding
                        // the clock for that many frames. The HUD shows timeLeft / 20, so each
                        // displayed unit lasts 20 frames.
                        timeLeft--;
                    } else {
                        timerDivider--;
                    }
                    // Running out of time leads to state 6, which costs a life just as a hit does.
                    if (timeLeft <= 0) {
                        stateTimer = 0;
                        state = 6;
                    }
                    updateTiles();
                    // The level is done once every required colour has been cleared
                    boolean levelDone = true;
                    if (mustClearA && Enemy.remainingA != 0) {
                        levelDone = false;
                    }
                    if (mustClearB && Enemy.remainingB != 0) {
                        levelDone = false;
                    }
                    if (mustClearC && Enemy.remainingC != 0) {
                        levelDone = false;
                    }
                    if (mustClearD && Enemy.remainingD != 0) {
                        levelDone = false;
                    }
                    if (levelDone) {
                        state = 4;
                        stateTimer = 0;
                    }
                    break;
                }
                // Level complete bonus screen
                case 4:
                    // On the first frame the fanfare plays, except on level 4, and the bonus is
                    // added: timeLeft / 20 * 5 plus 100 per remaining life. With 1200 frames left
                    // and 2 lives that is 60 * 5 + 200 = 500.
                    if (stateTimer == 1) {
                        if (level != 4 && sound != null) {
                            sound.playFanfare();
                        }
                        units[currentPlayer].score += timeLeft / 20 * 5 + units[currentPlayer].lives * 100;
                    }
                    // After 100 frames the game moves on; in between, render shows the three bonus
                    // lines from frames 26, 51 and 76.
                    if (stateTimer >= 100) {
                        stateTimer = 0;
                        // Level 4 is the last regular level and goes on to the ending text in
                        // state 12; the demo's level 51 also takes this branch and returns to the
                        // title.
                        if (level >= 4) {
                            if (level == 51) {
                                unlocked[0] = false;
                                menuCursor = 1;
                                menuScreen = 0;
                                state = 9;
                                autoPlay = false;
                            } else {
                                state = 12;
                            }
                            stateTimer = 0;
                            break;
                        }
                        // Any other level continues with the next one, scrolled in below the
                        // current tiles.
                        level++;
                        state = 7;
                        scrollIn = true;
                    }
                    break;
                // Game over screen
                case 5: {
                    // On the first frame the game-over tune plays, any link is closed, resume is
                    // disabled and the title cursor is set to entry 1.
                    if (stateTimer == 1) {
                        if (sound != null) {
                            sound.playGameOver();
                        }
                        if (linkActive) {
                            if (connection != null) {
                                connection.close();
                            }
                            linkActive = false;
                        }
                        unlocked[0] = false;
                        menuCursor = 1;
                        menuScreen = 0;
                    }
                    // With sound on wait for the tune or 100 frames, otherwise 50 frames
                    boolean ready;
                    // With sound on, the screen stays until sound.isDone() returns true or 100
                    // frames pass; without sound it stays 50 frames.
                    if (sound != null && Settings.soundOn) {
                        ready = sound.isDone() || stateTimer >= 100;
                    } else {
                        ready = stateTimer >= 50;
                    }
                    if (!ready) {
                        break;
                    }
                    // A qualifying score goes to name entry, which itself returns to state 9 when
                    // done; otherwise title setup follows at once.
                    if (HighScores.qualifies(units[currentPlayer].score)) {
                        state = 11;
                        break;
                    }
                    state = 9;
                    stateTimer = 0;
                    break;
                }
                // Life lost: the unit is thrown up and falls off screen
                case 6:
                // States 6 and 8 share the knock-out animation. State 8 arrives from
                // checkCollisions with targetUnit already set. State 6 (time up) picks it here on
                // frame 1 and from frame 6 on: the local unit, or with a link unit 0 and then unit
                // 1.
                case 8:
                    if (stateTimer == 1) {
                        if (state == 6) {
                            if (linkActive) {
                                targetUnit = 0;
                            } else {
                                targetUnit = currentPlayer;
                            }
                        }
                        // Frame 1 costs a life and throws the unit up. Velocities carry 14
                        // fraction bits: velX 16384 is 1 pixel a frame and velY -73728 is -4.5,
                        // applied as -73728 >> 14 = -5 because the shift rounds down. In linked
                        // state 6 the loop repeats for unit 1.
                        while (true) {
                            units[targetUnit].lives--;
                            units[targetUnit].velX = 16384;
                            units[targetUnit].velY = -73728;
                            // Units on the right half are thrown to the left
                            if (units[targetUnit].screenX > viewWidth >> 1) {
                                // Units right of the view centre are thrown left, the others
                                // right.
                                units[targetUnit].velX = -units[targetUnit].velX;
                            }
                            if (state != 6 || targetUnit != 0 || !linkActive) {
                                break;
                            }
                            targetUnit = 1;
                        }
                        break;
                    }
                    // Frames 2 to 5 hold the units still; from frame 6 on they move.
                    if (stateTimer > 5) {
                        if (state == 6) {
                            if (linkActive) {
                                targetUnit = 0;
                            } else {
                                targetUnit = currentPlayer;
                            }
                        }
                        // Apply gravity one step per frame until the unit is below the level
                        while (units[targetUnit].y < maxScroll + 80) {
                            // Position changes by velocity >> 14 each frame, and stretchX moves
                            // along with the body.
                            units[targetUnit].x += units[targetUnit].velX >> 14;
                            units[targetUnit].stretchX += units[targetUnit].velX >> 14;
                            units[targetUnit].y += units[targetUnit].velY >> 14;
                            // Gravity adds 24576 (1.5 pixels a frame) per frame: starting from
                            // -73728, the vertical speed goes -49152, -24576, then 0 on the fourth
                            // move.
                            units[targetUnit].velY += 24576;
                            updateScreenPositions();
                            // Each unit moves at most once per frame: break stateSwitch ends the
                            // update after the move, so the code below the loop runs only on a
                            // frame where the unit tested is already below maxScroll + 80.
                            if (state != 6 || targetUnit != 0 || !linkActive) {
                                break stateSwitch;
                            }
                            targetUnit = 1;
                        }
                        // Only the local player running out of lives ends the game; otherwise the
                        // level restarts without a scroll-in and with a fresh clock.
                        if (units[targetUnit].lives < 0 && targetUnit == currentPlayer) {
                            state = 5;
                            livesDirty = true;
                            stateTimer = 0;
                            break;
                        }
                        state = 7;
                        scrollIn = false;
                        livesDirty = true;
                        stateTimer = 0;
                    }
                    break;
                // Level start
                case 7: {
                    // fastMode is cleared on every frame of this state. Frame 1 resets the pools
                    // and counters, loads the level and places both units; with scrollIn set,
                    // frames 2 to maxRow + 1 then feed the new level in one row per frame. Play
                    // starts on frame 50 for level 1, and on 50 + maxRow = 60 for any other level,
                    // scrolled in or not.
                    fastMode = false;
                    if (stateTimer == 1) {
                        // bestLevel is raised when a level starts, so reaching a level is enough
                        // to continue from it later; the demo level 51 never counts.
                        if (bestLevel < level && level != 51) {
                            bestLevel = level;
                        }
                        livesDirty = true;
                        scoreDirty = true;
                        enemyDelay = 0;
                        timerDivider = 0;
                        // All 40 enemies and the remaining-colour counters are reset before
                        // loadLevel, which only fills slots 0 to 4 whose record is present in the
                        // file.
                        for (int i = 0; i < 40; i++) {
                            enemies[i].setState(0);
                        }
                        Enemy.remainingA = 0;
                        Enemy.remainingB = 0;
                        Enemy.remainingC = 0;
                        Enemy.remainingD = 0;
                        loadLevel(level);
                        // Both scroll offsets return to 0 before the entities are placed.
                        scrollBuffer.offsetX = 0;
                        scrollBuffer.offsetY = 0;
                        for (int i = 0; i < 5; i++) {
                            projectiles[i].setState(0);
                        }
                        Projectile.activeCount = 0;
                        for (int i = 0; i < 4; i++) {
                            shots[i].setActive(0);
                        }
                        Walker.activeCount = 0;
                        SpriteState.configure(units[0], 2, 61, 134, 1, 1);
                        if (!linkActive) {
                            SpriteState.configure(units[1], 0, -20, -20, 1, 2);
                        } else {
                            SpriteState.configure(units[1], 2, 173, 134, 1, 2);
                        }
                        for (int i = 0; i < 2; i++) {
                            units[i].stretch = 0;
                            units[i].drift = 0;
                            units[i].stretchState = 0;
                            units[i].extending = false;
                            units[i].upright = true;
                            units[i].anchored = false;
                            units[i].colour = 0;
                            units[i].pose = 0;
                            units[i].shieldTimer = 0;
                        }
                        // When the next level scrolls in, move the loaded entities below the current view
                        if (scrollIn) {
                            for (int i = 0; i < 40; i++) {
                                if (enemies[i].status > 1) {
                                    // Scroll-in example: adding maxScroll (160) puts each live
                                    // entity one level height lower, and the scroll below lifts it
                                    // 16 pixels on each of maxRow = 10 frames, 160 in all, so it
                                    // ends where the file placed it.
                                    enemies[i].y += maxScroll;
                                }
                            }
                            for (int p = 0; p < 2; p++) {
                                if (units[p].status > 1) {
                                    units[p].y += maxScroll;
                                }
                            }
                        } else {
                            // Without scroll-in, the whole tile grid written by loadLevel goes
                            // into the buffer at once.
                            scrollBuffer.setTiles(tileData);
                        }
                        updateScreenPositions();
                        if (units[0].status != 0) {
                            Unit.settle(units[0]);
                        }
                        if (units[1].status != 0) {
                            Unit.settle(units[1]);
                        }
                        // 1999 shows as 99 on the HUD, since the display is timeLeft / 20.
                        timeLeft = 1999;
                    }
                    // Scroll the new level in one tile row per frame
                    if (stateTimer > 1 && stateTimer < maxRow + 2 && scrollIn) {
                        // Frame s copies the level's first rows into tileData rows t = maxRow + 1
                        // - s up to maxRow - 1: frame 2 writes only row 9, from the level's row 0,
                        // and frame 11 writes all ten, so the new level rises one row per frame.
                        int t = maxRow + 1 - stateTimer;
                        int i = 3;
                        for (int row = t; row < maxRow; row++) {
                            for (int col = 0; col < 16; col++) {
                                // As in loadLevel, a '0' byte becomes tile 1.
                                if (levelData[i] == '0') {
                                    tileData[(row << 4) + col] = 1;
                                } else {
                                    tileData[(row << 4) + col] = levelData[i] - '0';
                                }
                                i++;
                            }
                            // Skips the two bytes that close each 16-byte row in levelData, as
                            // loadLevel does.
                            i += 2;
                        }
                        scrollBuffer.shiftBuffer();
                        for (i = 0; i < 40; i++) {
                            if (enemies[i].status > 1) {
                                // Live enemies and units rise 16 pixels with each scrolled row,
                                // undoing the maxScroll offset added on frame 1.
                                enemies[i].y -= 16;
                            }
                        }
                        // Move all units up by 16 pixels per buffer step
                        for (i = 0; i < 2; i++) {
                            if (units[i].status > 1) {
                                units[i].y -= 16;
                            }
                        }
                        updateScreenPositions();
                    }
                    int v = level == 1 ? 50 : 50 + maxRow;
                    if (stateTimer >= v) {
                        if (sound != null) {
                            sound.playLevelStart();
                        }
                        state = 3;
                    }
                    break;
                }
                // Title screen setup
                case 9:
                    // Frame 1 builds the title scene: it reloads the title image, measures the two
                    // intro strings, renders the 18 menu labels once, configures unit 0 with walkY
                    // 36 over a ground row and places one type 2 enemy above the screen. It then
                    // hands over to the title menu state and starts the title tune.
                    if (stateTimer == 1) {
                        titleImage = null;
                        titleImage = AbsorbedMIDlet.loadImage("/title.png");
                        introWidth = hudFont.stringWidth(strings.getString(Dictionary.introBelow))
                                > hudFont.stringWidth(strings.getString(Dictionary.introAbove))
                                ? hudFont.stringWidth(strings.getString(Dictionary.introBelow))
                                : hudFont.stringWidth(strings.getString(Dictionary.introAbove));
                        menuScreen = 0;
                        offsetX = 0;
                        offsetY = 0;
                        // Render the 18 menu labels to images once
                        if (HighScores.labelImages[0] == null) {
                            // labelImages[0] being non-null shows that the labels were rendered on
                            // an earlier visit, so they are built only once.
                            for (int i = 0; i < 18; i++) {
                                StringBuffer msg = new StringBuffer(strings.getString(Dictionary.menuLabels + i));
                                HighScores.renderLabel(i, hudFont, msg);
                            }
                        }
                        int walkY = 36;
                        SpriteState.configure(units[0], 2, -23, walkY, 1, 1);
                        SpriteState.configure(units[1], 0, -20, -20, 1, 2);
                        units[0].stretch = 0;
                        units[0].drift = 0;
                        units[0].stretchState = 0;
                        units[0].extending = false;
                        units[0].upright = true;
                        units[0].anchored = false;
                        // Unit 0 crosses the title in colour 1, and the tile grid is cleared
                        // except for the ground row beneath it.
                        units[0].colour = 1;
                        units[0].pose = 0;
                        Enemy.remainingA = 0;
                        Enemy.remainingB = 0;
                        Enemy.remainingC = 0;
                        Enemy.remainingD = 0;
                        for (int i = 0; i < 40; i++) {
                            enemies[i].setState(0);
                        }
                        // Title screen enemy positioned above the centre of the screen
                        enemies[0].type = 2;
                        enemies[0].x = (screenWidth >> 1) + 3;
                        enemies[0].y = -(titleImage.getHeight() - 1);
                        enemies[0].colour = 1;
                        enemies[0].velX = 0;
                        enemies[0].bonus = 0;
                        enemies[0].setState(2);
                        scrollBuffer.offsetX = 16;
                        scrollBuffer.offsetY = 0;
                        for (int i = 0; i < tileData.length; i++) {
                            tileData[i] = 0;
                        }
                        // Place a ground row below the walking unit
                        walkY += 16;
                        // walkY 36 + 16 = 52 lies in tile row 52 / 16 = 3, so entries 48 to 63 of
                        // tileData become tile 5.
                        int row = walkY / 16;
                        for (int i = 0; i < 16; i++) {
                            tileData[row * 16 + i] = 5;
                        }
                        state = 10;
                        if (sound != null) {
                            sound.playTitle();
                        }
                        stateTimer = 0;
                    }
                    break;
                // Title screen menu
                case 10:
                    // Title input comes from slot 0 and is ignored on the first update in this
                    // state.
                    if (stateTimer > 1) {
                        handleInput(leftHeld[0] && !leftPrev[0], rightHeld[0] && !rightPrev[0], fireHeld[0] && !firePrev[0]);
                    }
                    break;
                // High score name entry
                case 11:
                    // Left and right repeat every fourth frame while held, since leftPrev is true
                    // from the second read of a held key onward.
                    if (HighScores.handleNameInput((leftHeld[0] && !leftPrev[0]) | (leftPrev[0] && (stateTimer & 3) == 0),
                            (rightHeld[0] && !rightPrev[0]) | (rightPrev[0] && (stateTimer & 3) == 0),
                            fireHeld[0] && !firePrev[0], units[currentPlayer].score)) {
                        // Returns to title setup once handleNameInput returns true.
                        state = 9;
                        stateTimer = 0;
                    }
                    break;
                // End of game text
                case 12:
                    // Frame 1 measures the ending text, setting pageCount, and drops any link;
                    // from then on render scrolls the text up half a pixel per frame.
                    if (stateTimer == 1) {
                        StringBuffer msg = new StringBuffer(strings.getString(Dictionary.endText));
                        HighScores.countPages(hudFont, fontHeight, msg, viewWidth - 20, fontHeight * 4 + 8 - 4);
                        if (linkActive) {
                            if (connection != null) {
                                connection.close();
                            }
                            linkActive = false;
                        }
                        break;
                    }
                    // Wait until the text has fully scrolled off screen
                    if ((stateTimer >> 1) > (HighScores.pageCount + 14) * fontHeight) {
                        // With fontHeight 12 and pageCount 10 the ending runs until stateTimer / 2
                        // exceeds (10 + 14) * 12 = 288, about 578 frames, and then the game-over
                        // state follows.
                        stateTimer = 0;
                        state = 5;
                    }
                    break;
                default:
                    break;
            }
            // Reading slot 0 here also sends this frame's key packet when linked, tagged with the
            // stateTimer just incremented.
            readKeys(true);
        } else {
            // The handshake advances one step per update while the game itself is frozen.
            if (connecting) {
                switch (connectStep) {
                    // Step 1 becomes host. If host throws, connectStep stays 1 and the next update
                    // tries again.
                    case 1:
                        // A joining connection left over from an earlier attempt is closed first
                        // when Hooks.isReady returns true.
                        if (!hosting && Hooks.isReady() && connection != null) {
                            connection.close();
                        }
                        try {
                            if (connection == null) {
                                connection = new Hooks();
                            }
                            connection.host();
                            connectStep = 2;
                            StringBuffer msg = new StringBuffer(strings.getString(Dictionary.hostWait));
                            HighScores.countPages(hudFont, fontHeight, msg, viewWidth - 24, (viewHeight >> 1) - 8);
                            hosting = true;
                        } catch (Exception ex) {
                        }
                        break;
                    // The waiting steps advance stateTimer themselves, since the state machine
                    // that normally does it is not running. When Hooks.paused is set, the start
                    // marker 0x11110000 is sent and step 5 waits for the other side's marker; if
                    // Hooks.active is seen instead, connecting just ends.
                    case 2:
                        stateTimer++;
                        if (Hooks.paused) {
                            Hooks.send(0x11110000);
                            connection.onShow();
                            connectStep = 5;
                            break;
                        }
                        if (Hooks.active) {
                            connecting = false;
                        }
                        break;
                    // Join setup mirrors step 1 but clears hosting.
                    case 3:
                        if (hosting && Hooks.isReady() && connection != null) {
                            connection.close();
                        }
                        try {
                            if (connection == null) {
                                connection = new Hooks();
                            }
                            connection.join();
                            connectStep = 4;
                            StringBuffer msg = new StringBuffer(strings.getString(Dictionary.joinWait));
                            HighScores.countPages(hudFont, fontHeight, msg, viewWidth - 24, (viewHeight >> 1) - 8);
                            hosting = false;
                        } catch (Exception ex) {
                        }
                        break;
                    // Step 4 is the joining side's copy of step 2.
                    case 4:
                        stateTimer++;
                        if (Hooks.paused) {
                            Hooks.send(0x11110000);
                            connection.onShow();
                            connectStep = 5;
                            break;
                        }
                        if (Hooks.active) {
                            connecting = false;
                        }
                        break;
                    case 5:
                        // Each side sends 0x11110000 and waits for receive to report that value.
                        // The new linked game then starts, and sendKeyState begins the
                        // frame-numbered exchange.
                        if (connection.receive() == 0x11110000) {
                            // Both sides enter state 1 with stateTimer 0 in this step; the packet
                            // sent below carries frame 0, which the other side compares with its
                            // own frame 0 at the start of its next pass.
                            autoPlay = false;
                            messageIndex = 0;
                            state = 1;
                            stateTimer = 0;
                            sendKeyState();
                            connecting = false;
                            linkActive = true;
                        }
                        break;
                    default:
                        break;
                }
            } else if (!overlayOpen && !errorShown) {
                // While paused, the pause menu reads its keys from slot 2.
                handleInput(leftHeld[2] && !leftPrev[2], rightHeld[2] && !rightPrev[2], fireHeld[2] && !firePrev[2]);
            } else if (errorShown) {
                // HighScores.counter picks which link error text is shown, and countPages measures
                // it on every update while the panel is up.
                StringBuffer msg = new StringBuffer(strings.getString(Dictionary.linkErrors + HighScores.counter));
                HighScores.countPages(hudFont, fontHeight, msg, viewWidth - 24, (viewHeight >> 1) - 8);
                if (HighScores.counter == 0) {
                    errorTimer = 0;
                } else if (errorTimer > 25) {
                    errorShown = false;
                } else {
                    errorTimer++;
                }
            } else if (fireHeld[2] && !firePrev[2] || linkActive) {
                // A fresh menu fire press dismisses the resume prompt; with a link active it goes
                // at once.
                overlayOpen = false;
            }
            // Slot 2 is read without sending, so no link packet goes out while the game is frozen.
            readKeys(false);
        }
    }

    /**
     * Moves the menu cursor and carries out selections. Left and right act on screens 0 to 2: they
     * wrap around, skip disabled main-menu entries and the hidden sound entry on the options
     * screen, and in the pause overlay they only switch between entries 0 and 5. A selection is
     * dispatched on menuCursor first and on menuScreen second.
     */
    private void handleInput(boolean left, boolean right, boolean select) {
        if (menuScreen <= 2) {
            if (left) {
                if (!menuOpen) {
                    menuCursor--;
                    // The loop tries at most menuCounts entries, so it ends even if every entry is
                    // disabled. Example on the main screen with entry 2 disabled: left from 3
                    // gives 2, which is skipped, and the cursor stops on 1.
                    for (int i = 0; i < menuCounts[menuScreen]; i++) {
                        if (menuCursor < 0) {
                            menuCursor = menuCounts[menuScreen] - 1;
                        }
                        if (menuCursor >= menuCounts[menuScreen]) {
                            menuCursor = 0;
                        }
                        // A disabled entry 0 on the main screen is still selectable while
                        // bestLevel differs from 1, since it then continues from that level.
                        if (unlocked[menuCursor] || menuScreen != 0 || !unlocked[menuCursor] && menuCursor == 0 && bestLevel != 1) {
                            break;
                        }
                        menuCursor--;
                    }
                    // Only one of options entries 0 and 1 is shown: 0 with sound on, 1 with sound
                    // off or without sound support. Left onto a hidden 1 lands on 0, and left onto
                    // a hidden 0 wraps to the last entry, 4.
                    if (menuScreen == 2) {
                        if (sound != null) {
                            if (Settings.soundOn && menuCursor == 1) {
                                menuCursor = 0;
                            } else if (!Settings.soundOn && menuCursor == 0) {
                                menuCursor = menuCounts[menuScreen] - 1;
                            }
                        } else if (menuCursor == 0) {
                            menuCursor = menuCounts[menuScreen] - 1;
                        }
                    }
                } else if (menuCursor == 0) {
                    // The pause menu has only entries 0 and 5, so left and right just toggle
                    // between them.
                    menuCursor = 5;
                } else {
                    menuCursor = 0;
                }
            }
            if (right) {
                if (!menuOpen) {
                    menuCursor++;
                    for (int i = 0; i < menuCounts[menuScreen]; i++) {
                        if (menuCursor < 0) {
                            menuCursor = menuCounts[menuScreen] - 1;
                        }
                        if (menuCursor >= menuCounts[menuScreen]) {
                            menuCursor = 0;
                        }
                        if (unlocked[menuCursor] || menuScreen != 0 || !unlocked[menuCursor] && menuCursor == 0 && bestLevel != 1) {
                            break;
                        }
                        menuCursor++;
                    }
                    // Right steps over the hidden sound entry forward: onto a hidden 0 it goes to
                    // 1, onto a hidden 1 it goes to 2.
                    if (menuScreen == 2) {
                        if (sound != null) {
                            if (!Settings.soundOn && menuCursor == 0) {
                                menuCursor = 1;
                            } else if (Settings.soundOn && menuCursor == 1) {
                                menuCursor = 2;
                            }
                        } else if (menuCursor == 0) {
                            menuCursor = 1;
                        }
                    }
                } else if (menuCursor == 0) {
                    menuCursor = 5;
                } else {
                    menuCursor = 0;
                }
            }
        }
        if (select) {
            switch (menuCursor) {
                case 0:
                    // Main entry 0: in the pause menu it resumes play; on the title it starts at
                    // bestLevel when unlocked[0] is clear, and otherwise restores the saved game.
                    if (menuScreen == 0) {
                        if (state != 9 && state != 10) {
                            togglePause();
                            break;
                        }
                        // No saved game: a fresh game that starts at bestLevel, with this side as
                        // player 0.
                        if (!unlocked[0]) {
                            linkActive = false;
                            if (connection != null) {
                                connection.close();
                            }
                            autoPlay = false;
                            messageIndex = 0;
                            state = 1;
                            continueAtBest = true;
                            stateTimer = 0;
                            currentPlayer = 0;
                            otherPlayer = 1;
                            fullRedraw = true;
                            break;
                        }
                        // Resume a saved game
                        offsetX = marginX;
                        // Restore: the view is placed as for a new game, HighScores.loadGame fills
                        // the game fields, the tile buffer and screen positions are rebuilt from
                        // them, and the resume prompt is measured and raised so play waits for a
                        // fire press.
                        centerView();
                        HighScores.loadGame(this);
                        scrollBuffer.setTiles(tileData);
                        updateScreenPositions();
                        if (sound != null) {
                            sound.stop();
                        }
                        StringBuffer text = new StringBuffer(strings.getString(Dictionary.resumePrompt));
                        HighScores.countPages(hudFont, fontHeight, text, viewWidth - 24, (viewHeight >> 1) - 8);
                        if (units[0].status != 0) {
                            Unit.settle(units[0]);
                        }
                        if (units[1].status != 0) {
                            Unit.settle(units[1]);
                        }
                        overlayOpen = true;
                        fullRedraw = true;
                        menuScreen = 0;
                        break;
                    }
                    // Link screen entry 0 hosts: connectStep 1, with this side as player 0.
                    if (menuScreen == 1) {
                        linkActive = false;
                        connecting = true;
                        connectStep = 1;
                        currentPlayer = 0;
                        otherPlayer = 1;
                        fullRedraw = true;
                        break;
                    }
                    // Options entry 0 is the visible sound entry while sound is on: choosing it
                    // turns sound off, stops playback and moves the cursor to entry 1, which is
                    // now the visible one. Without sound support nothing happens.
                    if (menuScreen == 2) {
                        if (sound != null) {
                            Settings.soundOn = !Settings.soundOn;
                            sound.stop();
                            menuCursor = 1;
                        }
                        break;
                    }
                    // The score table and credits screens have no entries of their own; a
                    // selection returns to the options screen with the cursor on the entry that
                    // opened them.
                    if (menuScreen == 3) {
                        menuScreen = 2;
                        menuCursor = 2;
                        break;
                    }
                    if (menuScreen == 4) {
                        menuScreen = 2;
                        menuCursor = 3;
                    }
                    break;
                case 1:
                    // Main entry 1 starts a new game at level 1, since continueAtBest is not set
                    // on this path.
                    if (menuScreen == 0) {
                        linkActive = false;
                        if (connection != null) {
                            connection.close();
                        }
                        autoPlay = false;
                        messageIndex = 0;
                        state = 1;
                        stateTimer = 0;
                        currentPlayer = 0;
                        otherPlayer = 1;
                        fullRedraw = true;
                    } else if (menuScreen == 1) {
                        linkActive = false;
                        connecting = true;
                        connectStep = 3;
                        currentPlayer = 1;
                        otherPlayer = 0;
                        fullRedraw = true;
                    } else if (menuScreen == 2) {
                        if (sound != null) {
                            Settings.soundOn = !Settings.soundOn;
                            sound.playTitle();
                            menuCursor = 0;
                        }
                    } else if (menuScreen == 3) {
                        menuCursor = 2;
                        menuScreen = 2;
                    } else if (menuScreen == 4) {
                        menuCursor = 3;
                        menuScreen = 2;
                    }
                    break;
                // Entry 2 opens the link screen from the main menu and the score table from
                // options; on the link screen it goes back to the main menu.
                case 2:
                    if (menuScreen == 0) {
                        menuScreen = 1;
                        menuCursor = 0;
                        statusDirty = true;
                    } else if (menuScreen == 2) {
                        menuScreen = 3;
                        menuCursor = 0;
                    } else if (menuScreen == 1) {
                        menuScreen = 0;
                        menuCursor = 2;
                    }
                    break;
                case 3:
                    if (menuScreen == 0) {
                        menuScreen = 2;
                        // The options cursor starts on whichever sound entry is visible: 0 when
                        // sound is on, otherwise 1.
                        menuCursor = (sound != null && Settings.soundOn) ? 0 : 1;
                        statusDirty = true;
                    } else if (menuScreen == 2) {
                        menuScreen = 4;
                        menuCursor = 0;
                        creditScroll = 0;
                        statusDirty = true;
                    }
                    break;
                // Main entry 4 starts the demo from the first script pair; options entry 4 goes
                // back to the main menu with the cursor on entry 3.
                case 4:
                    if (menuScreen == 0) {
                        linkActive = false;
                        autoPlay = true;
                        messageIndex = 0;
                        scriptPos = 0;
                        scriptTick = 0;
                        state = 1;
                        stateTimer = 0;
                        currentPlayer = 0;
                        otherPlayer = 1;
                        menuCursor = 0;
                    }
                    if (menuScreen == 2) {
                        menuScreen = 0;
                        menuCursor = 3;
                    }
                    break;
                case 5:
                    // In the pause menu entry 5 quits to the title, closing any link and disabling
                    // resume; on the title menu it has run exit the MIDlet after the frame.
                    if (menuOpen) {
                        togglePause();
                        if (linkActive) {
                            if (connection != null) {
                                connection.close();
                            }
                            linkActive = false;
                        }
                        unlocked[0] = false;
                        menuCursor = 1;
                        menuScreen = 0;
                        state = 9;
                        firePrev[0] = true;
                        stateTimer = 0;
                        autoPlay = false;
                    } else {
                        if (connection != null) {
                            connection.close();
                        }
                        linkActive = false;
                        autoPlay = false;
                        exitRequested = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns one input slot into actions for one unit: the direction keys give a move or a flip
     * request, and a new fire press may launch a shot. Shield and fire-cooldown timers then count
     * down, after which the unit is flipped or moved and any pending tile edit is applied. A unit
     * whose status is 0 is skipped.
     */
    private void updatePlayer(int slot, int player) {
        if (units[player].status == 0) {
            return;
        }
        int moveX = 0;
        int moveY = 0;
        boolean jump = false;
        // UP and DOWN pull in y when they match the unit's side, and otherwise ask for a flip.
        // LEFT and RIGHT move in x and override both.
        if (upHeld[slot]) {
            if (units[player].upright) {
                moveY = -1;
            } else {
                jump = true;
            }
        } else if (downHeld[slot]) {
            if (!units[player].upright) {
                moveY = -1;
            } else {
                jump = true;
            }
        }
        if (leftHeld[slot]) {
            moveX = -1;
            moveY = 0;
            jump = false;
        } else if (rightHeld[slot]) {
            moveX = 1;
            moveY = 0;
            jump = false;
        }
        if (fireHeld[slot]) {
            if (!fireConsumed[slot]) {
                // A shot is only launched while fireCooldown is above 0, and fireCooldown falls by
                // one every update below, so shots are possible only within that window.
                if (units[player].fireCooldown > 0) {
                    // Each player owns two shot slots
                    for (int i = 2 * player; i < 2 * player + 2; i++) {
                        if (shots[i].state == 0) {
                            shots[i].setActive(1);
                            shots[i].worldX = units[player].x + 7;
                            // Upright units shoot upward with step -8 from their own y; flipped
                            // units shoot downward with step 8 from y + 10.
                            if (units[player].upright) {
                                shots[i].stepSize = -8;
                                shots[i].worldY = units[player].y;
                            } else {
                                shots[i].stepSize = 8;
                                shots[i].worldY = units[player].y + 10;
                            }
                            break;
                        }
                    }
                }
                // The press is used up whether or not a shot launched, so a new shot needs fire
                // released and pressed again.
                fireConsumed[slot] = true;
            }
            fireLatch[slot] = false;
        } else {
            fireConsumed[slot] = false;
        }
        if (units[player].shieldTimer > 0) {
            units[player].shieldTimer--;
        }
        if (units[player].fireCooldown > 0) {
            units[player].fireCooldown--;
        }
        // A flip needs the unit unstretched; otherwise the unit is moved, with no direction when
        // only a flip was asked for.
        if (jump && units[player].stretch == 0) {
            Unit.flip(units[player]);
        } else {
            Unit.move(units[player], moveX, moveY, true);
        }
        flushTiles();
    }

    /**
     * Runs instead of updateState while this side waits for the other's frame. Nothing advances,
     * so stateTimer stays on the frame number the other side has to reach. Keys are read only
     * after the timeout threshold, and then fire abandons the link.
     */
    private void updateWaiting() {
        skipFrame = true;
        if (timeoutCount > 5) {
            readKeys(false);
            // Fire abandons the link and removes the other player
            if (fireHeld[2]) {
                linkActive = false;
                linkSynced = true;
                timeoutCount = 0;
                connection.close();
                // The other side's unit gets status 0, so updatePlayer and drawPlayers skip it and
                // this side plays on alone.
                if (currentPlayer == 0) {
                    units[1].status = 0;
                } else {
                    units[0].status = 0;
                }
            }
        }
    }

    /**
     * Updates one slot's held and previous flags from the key mask: slot 0 for play, slot 2 for
     * menus. An opposing pair held together counts as neither. After a press, the first read gives
     * held without prev, a fresh press, and later reads give both.
     */
    private void readKeys(boolean local) {
        int slot = local ? 0 : 2;
        // When both keys of a pair are down, neither counts, so opposing keys cancel out.
        if ((keys & UP_PRESSED) != 0 && (keys & DOWN_PRESSED) == 0) {
            if (upHeld[slot]) {
                upPrev[slot] = true;
            } else {
                upPrev[slot] = false;
            }
            upHeld[slot] = true;
        } else {
            upHeld[slot] = false;
            upPrev[slot] = false;
        }
        if ((keys & DOWN_PRESSED) != 0 && (keys & UP_PRESSED) == 0) {
            if (downHeld[slot]) {
                downPrev[slot] = true;
            } else {
                downPrev[slot] = false;
            }
            downHeld[slot] = true;
        } else {
            downHeld[slot] = false;
            downPrev[slot] = false;
        }
        if ((keys & LEFT_PRESSED) != 0 && (keys & RIGHT_PRESSED) == 0) {
            if (leftHeld[slot]) {
                leftPrev[slot] = true;
            } else {
                leftPrev[slot] = false;
            }
            leftHeld[slot] = true;
        } else {
            leftHeld[slot] = false;
            leftPrev[slot] = false;
        }
        if ((keys & RIGHT_PRESSED) != 0 && (keys & LEFT_PRESSED) == 0) {
            if (rightHeld[slot]) {
                rightPrev[slot] = true;
            } else {
                rightPrev[slot] = false;
            }
            rightHeld[slot] = true;
        } else {
            rightHeld[slot] = false;
            rightPrev[slot] = false;
        }
        if ((keys & FIRE_PRESSED) != 0) {
            // While hosting or joining is under way (steps 2, 4 and 5), fire read with firePrev
            // still false calls connection.setFocus with this side's hosting flag.
            if (!firePrev[slot] && connecting && (connectStep == 5 || connectStep == 2 || connectStep == 4)) {
                connection.setFocus(hosting);
            }
            if (fireHeld[slot]) {
                firePrev[slot] = true;
            } else {
                firePrev[slot] = false;
            }
            fireHeld[slot] = true;
        } else {
            fireHeld[slot] = false;
            firePrev[slot] = false;
        }
        if (linkActive && local) {
            sendKeyState();
        }
    }

    // Sends the local keys together with the current frame number
    private void sendKeyState() {
        // The packet always has 0x01000000 set, key bits from 0x10000 to 0x100000, and the frame
        // number in the low 16 bits. With left and fire held on frame 300 it is 0x01110000 + 300
        // = 0x0111012C. Bit 0x10000000 is never set, so a key packet can never equal the handshake
        // value 0x11110000.
        int packet = 0x01000000;
        if (leftHeld[0]) {
            packet += 0x10000;
        }
        if (rightHeld[0]) {
            packet += 0x20000;
        }
        if (upHeld[0]) {
            packet += 0x40000;
        }
        if (downHeld[0]) {
            packet += 0x80000;
        }
        if (fireHeld[0]) {
            packet += 0x100000;
        }
        Hooks.send(packet + (stateTimer & 0xFFFF));
    }

    private void drawTitle(Graphics g, int offset) {
        if (titleImage != null) {
            int x = (screenWidth - titleImage.getWidth()) >> 1;
            g.drawImage(titleImage, x, offset, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void render() {
        Graphics g = getGraphics();
        g.setFont(hudFont);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (!(state == 9 || state == 0)) {
            if (state == 10) {
                // Title screen with scrolling clouds
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                int skyX = -(stateTimer & 127);
                int skyY = screenHeight;
                g.setColor(0xF0);
                if (skyY > 160) {
                    g.fillRect(0, 0, screenWidth, screenHeight - 10);
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, screenHeight - 10, screenWidth, 10);
                    skyY -= 10;
                } else {
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                while (skyX < screenWidth) {
                    g.drawImage(skyImage, skyX, skyY, Graphics.LEFT | Graphics.BOTTOM);
                    skyX += 128;
                }
                drawTitle(g, 0);
                drawMenu(g);
                int n = stateTimer % 8;
                n -= 4;
                if (n < 0) {
                    n = -n;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                if (menuScreen <= 2) {
                    g.drawRegion(walkSheet[0], n * 24, 0, 24, 10, Sprite.TRANS_NONE, (screenWidth >> 1) - 12, (screenHeight >> 1) + 14, Graphics.LEFT | Graphics.TOP);
                    if (n == 4) {
                        n = 5;
                    } else if (n < 2) {
                        n = 3;
                    } else {
                        n = 4;
                    }
                    g.drawRegion(markerSheet[0], 0, 0, 11, 4, Sprite.TRANS_NONE, (screenWidth >> 1) - 1, (screenHeight >> 1) + 14 + n, Graphics.HCENTER | Graphics.TOP);
                }
            } else if (!(state == 1 || (state == 7 && stateTimer == 0) || state == 11)) {
                if (fullRedraw) {
                    fullRedraw = false;
                    // If the view does not cover the whole screen clear it to black
                    if (offsetX != 0 || offsetY != 0) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    // Only draw the title if there is empty space at the top
                    if (offsetY >= titleImage.getHeight()) {
                        drawTitle(g, 0);
                    }
                    livesDirty = true;
                    scoreDirty = true;
                } else if (statusDirty) {
                    // Only the soft key line needs clearing
                    statusDirty = false;
                    g.setClip(0, screenHeight - (fontHeight + 1), screenWidth, fontHeight + 1);
                    g.setColor(0);
                    g.fillRect(0, screenHeight - (fontHeight + 1), screenWidth, fontHeight + 1);
                    livesDirty = true;
                    scoreDirty = true;
                }
                // Render the background tile map
                scrollBuffer.paint(g, viewWidth);
                // Draw projectiles
                for (int idx = 5; idx-- > 0;) {
                    if (projectiles[idx].state == 1
                            && clipToView(g, projectiles[idx].screenX, projectiles[idx].screenY, 16, 16)) {
                        g.drawImage(itemSheet, projectiles[idx].screenX, projectiles[idx].screenY + 16 - (projectiles[idx].kind << 4), Graphics.LEFT | Graphics.TOP);
                    }
                    if (projectiles[idx].state == 2
                            && clipToView(g, projectiles[idx].screenX, projectiles[idx].screenY, 12, 6)) {
                        g.drawImage(itemSheet, projectiles[idx].screenX, projectiles[idx].screenY - 80, Graphics.LEFT | Graphics.TOP);
                    }
                    if (projectiles[idx].state == 3
                            && clipToView(g, projectiles[idx].screenX, projectiles[idx].screenY, 12, 6)) {
                        g.drawImage(itemSheet, projectiles[idx].screenX, projectiles[idx].screenY - 86, Graphics.LEFT | Graphics.TOP);
                    }
                }
                // Draw the players' shots
                for (int idx = 4; idx-- > 0;) {
                    if (shots[idx].state != 0
                            && clipToView(g, shots[idx].screenX, shots[idx].screenY, 8, 8)) {
                        g.drawImage(shotImage, shots[idx].screenX, shots[idx].screenY, Graphics.LEFT | Graphics.TOP);
                    }
                }
                drawPlayers(g);
                drawEnemies(g);
                int n = 10000;
                int m = units[currentPlayer].score;
                // Status line goes below the view if it fits, otherwise over its top
                int y = offsetY + viewHeight + 2 + 13 > screenHeight ? offsetY + 1 : offsetY + viewHeight + 2;
                int x = 0;
                g.setColor(0);
                // Lives
                if (livesDirty) {
                    for (int idx = 0; idx < units[currentPlayer].lives; idx++) {
                        g.setClip(x + 2, y + 2, 7, 7);
                        g.drawImage(itemSheet, x + 2, y - 110, Graphics.LEFT | Graphics.TOP);
                        x += 8;
                    }
                    if (y != offsetY + 1) {
                        livesDirty = false;
                        g.setClip(x + 2, y + 2, 8, 8);
                        g.fillRect(x + 2, y + 2, 8, 8);
                    }
                }
                if (scoreDirty || y == offsetY + 1) {
                    if (y != offsetY + 1) {
                        g.setClip(screenWidth - 50, y, 50, 13);
                        g.fillRect(screenWidth - 50, y, 50, 13);
                        scoreDirty = false;
                    }
                    // Draw five score digits
                    for (int idx = 6; idx-- > 1;) {
                        g.setClip(screenWidth - idx * 9, y, 9, 13);
                        g.drawRegion(digitSheet, m / n * 9, 0, 9, 13, Sprite.TRANS_NONE, screenWidth - idx * 9, y, Graphics.LEFT | Graphics.TOP);
                        m %= n;
                        n /= 10;
                    }
                }
                // Remaining time in the center of the status line
                x = offsetX + (viewWidth >> 1) - 9;
                if (y != offsetY + 1) {
                    g.setClip(x, y, 18, 13);
                    g.fillRect(x, y, 18, 13);
                }
                g.setClip(x, y, 9, 13);
                g.drawImage(digitSheet, x - timeLeft / 200 * 9, y, Graphics.LEFT | Graphics.TOP);
                x += 9;
                g.setClip(x, y, 9, 13);
                g.drawImage(digitSheet, x - timeLeft / 20 % 10 * 9, y, Graphics.LEFT | Graphics.TOP);
                // If a demo message is currently displayed
                if (messageIndex != 0) {
                    StringBuffer msg = new StringBuffer(strings.getString(Dictionary.demoMessages + messageIndex - 1));
                    HighScores.drawTextPanel(g, hudFont, fontHeight, msg, 8, viewHeight >> 2, viewWidth - 16, viewHeight >> 1);
                }
            }
            if (state == 11) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawTitle(g, 0);
                HighScores.drawCharPicker(g, 20, fontHeight);
            }
            // Level intro box with the colours to clear
            if (state == 7 && stateTimer > 0) {
                int n = 0;
                int y = offsetY + (viewHeight >> 1);
                // Total width of the icons to be shown
                if (mustClearA) {
                    n += 10;
                }
                if (mustClearB) {
                    n += 10;
                }
                if (mustClearD) {
                    n += 10;
                }
                if (mustClearC) {
                    n += 10;
                }
                int x = offsetX + (viewWidth >> 1) - (n >> 1);
                g.setClip(0, 0, viewWidth, viewHeight);
                g.setColor(0xE0E0E0);
                g.fillRoundRect((screenWidth >> 1) - ((introWidth >> 1) + 8),
                        offsetY + (viewHeight >> 1) - (fontHeight + 4),
                        introWidth + 16, (fontHeight << 1) + 16, 8, 8);
                g.setColor(0);
                g.drawString(strings.getString(Dictionary.introAbove), offsetX + (viewWidth >> 1), offsetY + ((viewHeight >> 1) - (fontHeight + 2)), Graphics.HCENTER | Graphics.TOP);
                if (mustClearA) {
                    g.drawRegion(enemySheet[0], 48, 0, 8, 8, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
                    x += 10;
                }
                if (mustClearB) {
                    g.drawRegion(enemySheet[0], 48, 32, 8, 8, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
                    x += 10;
                }
                if (mustClearC) {
                    g.drawRegion(enemySheet[0], 48, 64, 8, 8, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
                    x += 10;
                }
                if (mustClearD) {
                    g.drawRegion(enemySheet[0], 48, 96, 8, 8, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
                }
                g.setClip(0, 0, viewWidth, viewHeight);
                g.drawString(strings.getString(Dictionary.introBelow), viewWidth >> 1, offsetY + (viewHeight >> 1) + 10, Graphics.HCENTER | Graphics.TOP);
            }
            if (state == 4 || state == 12) {
                int m = fontHeight * 4 + 8;
                int y = offsetY + ((viewHeight - m) >> 1);
                int x = offsetX + ((viewWidth - hudFont.stringWidth("00000:  000000000")) >> 1);
                int w = hudFont.stringWidth("00000:  ");
                g.setClip(0, 0, viewWidth, viewHeight);
                g.setColor(0xA0A0);
                g.fillRect(offsetX + 8, y, viewWidth - 16, m);
                g.setColor(0x6060);
                g.drawLine(offsetX + 8, y + m, offsetX + (viewWidth - 8), y + m);
                g.drawLine(offsetX + (viewWidth - 8), y, offsetX + (viewWidth - 8), y + m);
                g.setColor(0xE0E0);
                g.drawLine(offsetX + 8, y, offsetX + (viewWidth - 8), y);
                g.drawLine(offsetX + 8, y, offsetX + 8, y + m);
                g.setColor(0xFFFFFF);
                y += 2;
                if (state == 4) {
                    g.drawString(strings.getString(Dictionary.levelComplete), viewWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
                    int lineY = y + (fontHeight + 4);
                    if (stateTimer > 25) {
                        g.drawString(strings.getString(Dictionary.timeBonus), x, lineY, Graphics.LEFT | Graphics.TOP);
                        StringBuffer s3 = new StringBuffer(" ");
                        s3.append(timeLeft / 20).append("X5=").append(timeLeft / 20 * 5);
                        g.drawString(s3.toString(), x + w, lineY, Graphics.LEFT | Graphics.TOP);
                    }
                    lineY += fontHeight;
                    if (stateTimer > 50) {
                        g.drawString(strings.getString(Dictionary.livesBonus), x, lineY, Graphics.LEFT | Graphics.TOP);
                        StringBuffer s2 = new StringBuffer(" ");
                        s2.append(units[currentPlayer].lives).append("X100=").append(units[currentPlayer].lives * 100);
                        g.drawString(s2.toString(), x + w, lineY, Graphics.LEFT | Graphics.TOP);
                    }
                    lineY += fontHeight;
                    if (stateTimer > 75) {
                        g.drawString(strings.getString(Dictionary.scoreLine), x, lineY, Graphics.LEFT | Graphics.TOP);
                        StringBuffer s1 = new StringBuffer(" ");
                        s1.append(units[currentPlayer].score);
                        g.drawString(s1.toString(), x + w, lineY, Graphics.LEFT | Graphics.TOP);
                    }
                } else if (stateTimer > 1) {
                    // Scrolling end of game text
                    g.setClip(offsetX + 10, y + 2, viewWidth - 20, m - 4);
                    g.drawString(strings.getString(Dictionary.endHeading), viewWidth >> 1, y + m - (stateTimer >> 1), Graphics.HCENTER | Graphics.TOP);
                    StringBuffer msg2 = new StringBuffer(strings.getString(Dictionary.endText));
                    int lineY = y + m + fontHeight + fontHeight - (stateTimer >> 1);
                    if ((stateTimer >> 1) > fontHeight) {
                        HighScores.drawTextFromLine(g, hudFont, fontHeight, msg2, lineY, y);
                    }
                    msg2 = null;
                    StringBuffer msg3 = new StringBuffer(strings.getString(Dictionary.closingLine1));
                    lineY += (HighScores.pageCount + 2) * fontHeight;
                    HighScores.drawTextFromLine(g, hudFont, fontHeight, msg3, lineY, y);
                    msg3 = null;
                    StringBuffer msg4 = new StringBuffer(strings.getString(Dictionary.closingLine2));
                    lineY += fontHeight + fontHeight;
                    HighScores.drawTextFromLine(g, hudFont, fontHeight, msg4, lineY, y);
                    msg4 = null;
                    StringBuffer msg5 = new StringBuffer(strings.getString(Dictionary.closingLine3));
                    lineY += fontHeight;
                    HighScores.drawTextFromLine(g, hudFont, fontHeight, msg5, lineY, y);
                    msg5 = null;
                }
            }
            if (state == 6) {
                g.setClip(0, 0, viewWidth, viewHeight);
                g.setColor(0xFFFFFF);
                g.drawString(strings.getString(Dictionary.timeUp), viewWidth >> 1, viewHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            }
            if (state == 5) {
                // Game over message
                g.setClip(0, 0, viewWidth, viewHeight);
                g.setColor(0xFFFFFF);
                g.drawString(strings.getString(Dictionary.gameOver), viewWidth >> 1, viewHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            }
            // Draw the pause menu overlay if it is open
            if (menuOpen) {
                drawMenu(g);
            } else if (overlayOpen) {
                g.setClip(0, 0, viewWidth, viewHeight);
                HighScores.drawOutlinedText(g, new StringBuffer(strings.getString(Dictionary.resumePrompt)), viewWidth >> 1, viewHeight >> 1, Graphics.HCENTER | Graphics.TOP, 0, 0xF0F0F0);
            }
            if (timeoutCount > 5) {
                StringBuffer msg = new StringBuffer(strings.getString(Dictionary.linkWait));
                HighScores.drawTextPanel(g, hudFont, fontHeight, msg, 8, viewHeight >> 2, viewWidth - 16, viewHeight >> 1);
            } else if (connecting) {
                if (connectStep == 5 && hosting || connectStep == 2) {
                    StringBuffer msg = new StringBuffer(strings.getString(Dictionary.hostWait));
                    HighScores.drawTextPanel(g, hudFont, fontHeight, msg, 8, viewHeight >> 2, viewWidth - 16, viewHeight >> 1);
                } else if (connectStep == 5 && !hosting || connectStep == 4) {
                    StringBuffer msg = new StringBuffer(strings.getString(Dictionary.joinWait));
                    HighScores.drawTextPanel(g, hudFont, fontHeight, msg, 8, viewHeight >> 2, viewWidth - 16, viewHeight >> 1);
                }
            }
            if (errorShown) {
                StringBuffer msg = new StringBuffer(strings.getString(Dictionary.linkErrors + HighScores.counter));
                HighScores.drawTextPanel(g, hudFont, fontHeight, msg, 8, viewHeight >> 2, viewWidth - 16, viewHeight >> 1);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // Draw the FPS counter in white text
            g.setColor(0xFFFFFF);
            StringBuffer msg = new StringBuffer("");
            msg.append(fps);
            msg.append("fps");
            g.drawString(msg.toString(), viewWidth, screenHeight - viewHeight >> 1, Graphics.RIGHT | Graphics.TOP);
        }
    }

    static void drawPlayers(Graphics g) {
        for (int p = 0; p < 2; p++) {
            if (units[p].status > 1) {
                int mark;
                int add = units[p].shieldTimer == 0 ? units[p].colour : 4;
                g.setClip(offsetX, offsetY, viewWidth, viewHeight);
                if (units[p].stretch > 0) {
                    // Stretched: draw the bar between the two ends
                    if (units[p].upright) {
                        mark = units[p].screenY - units[p].stretch;
                        g.setColor(barColorDark[add]);
                        g.drawLine(units[p].stretchScreenX + 10, mark + 4, units[p].stretchScreenX + 10, mark + units[p].stretch + 9);
                        g.setColor(barColorLight[add]);
                        g.drawLine(units[p].stretchScreenX + 11, mark + 4, units[p].stretchScreenX + 11, mark + units[p].stretch + 9);
                        mark--;
                    } else {
                        mark = units[p].screenY + 7 + units[p].stretch;
                        g.setColor(barColorDark[add]);
                        g.drawLine(units[p].stretchScreenX + 10, mark - 6, units[p].stretchScreenX + 10, units[p].screenY + 1);
                        g.setColor(barColorLight[add]);
                        g.drawLine(units[p].stretchScreenX + 11, mark - 6, units[p].stretchScreenX + 11, units[p].screenY + 1);
                        mark--;
                        mark--;
                    }
                    int fr = units[p].upright ? 1 : 0;
                    add = units[p].shieldTimer == 0 ? 22 * units[p].colour : 88;
                    if (units[p].stretchState != 1) {
                        if (units[p].upright) {
                            if (units[p].frame <= 4) {
                                g.drawRegion(stretchSheet[0], units[p].frame + units[p].frameBase << 4, add, 16, 11, Sprite.TRANS_NONE, units[p].screenX + 3, units[p].screenY - fr, Graphics.LEFT | Graphics.TOP);
                            }
                            g.drawRegion(markerSheet[0], 0, 12, 4, 5, Sprite.TRANS_NONE, units[p].stretchScreenX + 9, mark + 4, Graphics.LEFT | Graphics.TOP);
                        } else {
                            if (units[p].frame <= 4) {
                                g.drawRegion(stretchSheet[0], units[p].frame + units[p].frameBase << 4, 11 + add, 16, 11, Sprite.TRANS_NONE, units[p].screenX + 3, units[p].screenY - fr, Graphics.LEFT | Graphics.TOP);
                            }
                            g.drawRegion(markerSheet[0], 0, 20, 4, 5, Sprite.TRANS_NONE, units[p].stretchScreenX + 9, mark - 8, Graphics.LEFT | Graphics.TOP);
                        }
                    } else {
                        if (units[p].recoilFrame <= 7 && units[p].upright) {
                            g.drawRegion(stretchSheet[0], (units[p].recoilFrame >> 1) + units[p].frameBase << 4, add, 16, 11, Sprite.TRANS_NONE, units[p].screenX + 3, units[p].screenY - fr, Graphics.LEFT | Graphics.TOP);
                        } else if (units[p].recoilFrame <= 7 && !units[p].upright) {
                            g.drawRegion(stretchSheet[0], (units[p].recoilFrame >> 1) + units[p].frameBase << 4, 11 + add, 16, 11, Sprite.TRANS_NONE, units[p].screenX + 3, units[p].screenY - fr, Graphics.LEFT | Graphics.TOP);
                        }
                        if (units[p].upright) {
                            if (units[p].frame <= 4) {
                                g.drawRegion(stretchSheet[0], units[p].frame << 4, 11 + add, 16, 11, Sprite.TRANS_NONE, units[p].stretchScreenX + 3, mark + 3, Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.drawRegion(markerSheet[0], 0, 20, 4, 5, Sprite.TRANS_NONE, units[p].stretchScreenX + 9, mark + 4, Graphics.LEFT | Graphics.TOP);
                            }
                        } else if (units[p].frame <= 4) {
                            g.drawRegion(stretchSheet[0], units[p].frame << 4, add, 16, 11, Sprite.TRANS_NONE, units[p].stretchScreenX + 3, mark - fr - 12, Graphics.LEFT | Graphics.TOP);
                        } else {
                            g.drawRegion(markerSheet[0], 0, 8, 4, 5, Sprite.TRANS_NONE, units[p].stretchScreenX + 9, mark - 8, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                } else {
                    int n = units[p].walkFrame % 5 * 24;
                    int o = units[p].walkFrame / 5 * 10;
                    g.drawRegion(walkSheet[0], n, o, 24, 10, Sprite.TRANS_NONE, units[p].screenX, units[p].screenY, Graphics.LEFT | Graphics.TOP);
                    int dn;
                    if (units[p].drift == 0) {
                        dn = 0;
                    } else if (units[p].drift < 0) {
                        dn = 4;
                    } else {
                        dn = 8;
                    }
                    if (units[p].stretchState != 0) {
                        if (units[p].upright) {
                            if (units[p].stretchState < 0) {
                                dn = 12;
                            } else if (units[p].stretchState > 0) {
                                dn = 16;
                            }
                        } else if (units[p].stretchState < 0) {
                            dn = 16;
                        } else if (units[p].stretchState > 0) {
                            dn = 12;
                        }
                    }
                    if (units[p].upright) {
                        add = Unit.poseTable[units[p].pose] < 2 ? 3 : 4;
                        if (units[p].stretch > 0 && !units[p].anchored) {
                            add -= units[p].stretch + 3;
                        }
                        if (Unit.poseTable[units[p].pose] == 4) {
                            add = 5;
                        }
                    } else {
                        add = Unit.poseTable[units[p].pose] < 2 ? 3 : 2;
                        if (Unit.poseTable[units[p].pose] == 4) {
                            add = 1;
                        } else if (units[p].stretch > 0 && !units[p].anchored) {
                            add += units[p].stretch + 3;
                        }
                    }
                    g.drawRegion(markerSheet[0], 0, dn, 11, 4, Sprite.TRANS_NONE, units[p].screenX + 6, units[p].screenY + add, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    // Clips drawing to the part of the rectangle inside the view; false when it is outside
    static boolean clipToView(Graphics g, int x, int y, int w, int h) {
        int ww = w;
        int hh = h;
        if (x <= offsetX + viewWidth && x + w >= offsetX && y <= offsetY + viewHeight && y + h >= offsetY) {
            if (x < offsetX) {
                ww -= offsetX - x;
                x = offsetX;
            } else if (x + w > offsetX + viewWidth) {
                ww = offsetX + viewWidth - x;
            }
            if (y < offsetY) {
                hh -= offsetY - y;
                y = offsetY;
            } else if (y + h > offsetY + viewHeight) {
                hh = offsetY + viewHeight - y;
            }
            g.setClip(x, y, ww, hh);
            return true;
        }
        return false;
    }

    static void drawEnemies(Graphics g) {
        for (int idx = 0; idx < 40; idx++) {
            if (enemies[idx].status > 1) {
                // Each colour has a 32-pixel row in enemySheet. Types 4, 2 and 1 use columns 0, 32
                // and 48; other types are not drawn.
                int o = enemies[idx].colour << 5;
                int x = enemies[idx].screenX;
                int y = enemies[idx].screenY;
                int w = Enemy.sizes[enemies[idx].type];
                if (clipToView(g, x, y, w, w)) {
                    if (enemies[idx].type == 4) {
                        g.drawRegion(enemySheet[0], 0, o, w, w, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
                    } else if (enemies[idx].type == 2) {
                        g.drawRegion(enemySheet[0], 32, o, w, w, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
                    } else if (enemies[idx].type == 1) {
                        g.drawRegion(enemySheet[0], 48, o, w, w, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }
    }

    public void drawCredits(Graphics g) {
        int y = state != 9 && state != 10 ? offsetY + (viewHeight >> 1) - fontHeight : (screenHeight >> 1) - fontHeight;
        int bg = 0xA0A0;
        int fg;
        // Fade the text in and out against the background
        if ((creditScroll & 63) < 32) {
            if ((creditScroll & 31) > 20) {
                fg = 0;
            } else {
                fg = bg - (creditScroll & 31) * 2056;
            }
        } else if ((creditScroll & 31) < 11) {
            fg = 0;
        } else {
            fg = bg - (31 - (creditScroll & 31)) * 2056;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(bg);
        g.fillRect(8, y - fontHeight, viewWidth - 16, fontHeight << 2);
        g.setColor(fg);
        int i = creditScroll >> 6;
        g.drawString(strings.getString(Dictionary.creditLines + i), screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
        y += fontHeight + 4;
        if (i == 0) {
            i += 5;
        } else {
            i += 4;
        }
        g.drawString(strings.getString(Dictionary.creditLines + i), screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
        creditScroll++;
        if (creditScroll >= 320) {
            creditScroll = 0;
        }
    }

    public void drawMenu(Graphics g) {
        if (menuScreen == 3) {
            HighScores.drawScoreTable(g, titleImage.getHeight() + 6, fontHeight);
            drawSoftKeys(g, -1, 7);
            fullRedraw = true;
            return;
        }
        if (menuScreen == 4) {
            drawCredits(g);
            drawSoftKeys(g, -1, 7);
            return;
        }
        int radius = 48;
        // Index into the radial position tables
        int slot = 0;
        byte count;
        int first;
        int rightKey;
        switch (menuScreen) {
            case 1:
                count = menuCounts[1];
                first = 8;
                slot = 8;
                rightKey = 7;
                break;
            case 2:
                count = menuCounts[2];
                first = 10;
                slot = 1;
                rightKey = 7;
                break;
            default:
                count = menuCounts[0];
                first = 0;
                rightKey = 5;
                if (menuOpen) {
                    slot = 2;
                    break;
                }
                if (menuScreen == 0) {
                    if (!unlocked[0] && bestLevel == 1 || !unlocked[2]) {
                        slot = 7;
                    }
                    if (!unlocked[0] && bestLevel == 1 && !unlocked[2]) {
                        slot = 1;
                    }
                }
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = first; i < count + first; i++) {
            if ((!menuOpen || i == 0 || i == 5)
                    && (menuScreen != 0 || (unlocked[i] || i != 0 || bestLevel != 1 || autoPlay) && (i == 0 || unlocked[i]))) {
                // Skip the sound entry that does not apply
                if (menuScreen == 2) {
                    if (sound != null) {
                        if (Settings.soundOn && i == first + 1) {
                            i++;
                        } else if (!Settings.soundOn && i == first) {
                            i++;
                        }
                    } else if (i == first) {
                        i++;
                    }
                }
                int bounce;
                if (i - first == menuCursor && !menuOpen) {
                    bounce = stateTimer & 7;
                    bounce -= 4;
                    if (bounce < 0) {
                        bounce = -bounce;
                    }
                } else {
                    bounce = 0;
                }
                int j = i;
                if (menuScreen == 1 && i == 10) {
                    j = 7;
                } else if (menuScreen == 2 && i == 14) {
                    j = 7;
                }
                int cx = (screenWidth >> 1) - (radius * cosTable[slot] >> 14);
                int cy = (screenHeight >> 1) - 24 + (radius * (16384 - sinTable[slot++]) >> 14) - bounce;
                g.setColor(0x303030);
                g.fillRoundRect(cx - 9, cy - 9, 17, 17, 8, 8);
                if (i - first == menuCursor) {
                    g.setColor(0xF0F000);
                    g.drawRoundRect(cx - 9, cy - 9, 17, 17, 8, 8);
                    g.setColor(0x303030);
                    g.fillRoundRect((screenWidth >> 1) - (HighScores.labelImages[j].getWidth() >> 1) - 4, (screenHeight >> 1) + 24,
                            HighScores.labelImages[j].getWidth() + 8, HighScores.labelImages[j].getHeight(), 8, 8);
                    if (menuOpen && i != 0) {
                        j = Dictionary.quitLabel - 1;
                    }
                    g.drawImage(HighScores.labelImages[j], screenWidth >> 1, (screenHeight >> 1) + 24, Graphics.HCENTER | Graphics.TOP);
                }
                if (menuOpen && i != 0) {
                    j = 6;
                }
                if (menuScreen == 1) {
                    j--;
                }
                if (menuScreen == 2) {
                    if (i >= 11 && i <= 13) {
                        j--;
                    }
                    j--;
                }
                g.setClip(cx - 8, cy - 8, 16, 16);
                g.drawImage(iconSheet, cx - 8 - (j << 4), cy - 8, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        drawSoftKeys(g, 6, rightKey);
    }

    public void drawSoftKeys(Graphics g, int left, int right) {
        g.setColor(0x303030);
        g.setClip(0, screenHeight - (fontHeight + 1), screenWidth, fontHeight + 1);
        // A negative index leaves that side blank; indices are offsets from Dictionary.menuLabels.
        if (left >= 0) {
            g.fillRect(0, screenHeight - (fontHeight + 1), hudFont.stringWidth(strings.getString(Dictionary.menuLabels + left)) + 2, fontHeight + 1);
        }
        if (right >= 0) {
            g.fillRect(screenWidth - (hudFont.stringWidth(strings.getString(Dictionary.menuLabels + right)) + 2), screenHeight - (fontHeight + 1),
                    hudFont.stringWidth(strings.getString(Dictionary.menuLabels + right)) + 2, fontHeight + 1);
        }
        g.setColor(0xF0F0F0);
        if (left >= 0) {
            g.drawString(strings.getString(Dictionary.menuLabels + left), 0, screenHeight - fontHeight, Graphics.LEFT | Graphics.TOP);
        }
        if (right >= 0) {
            g.drawString(strings.getString(Dictionary.menuLabels + right), screenWidth - hudFont.stringWidth(strings.getString(Dictionary.menuLabels + right)), screenHeight - fontHeight, Graphics.LEFT | Graphics.TOP);
        }
    }

    static void scrollCamera() {
        int v = units[currentPlayer].y - (viewHeight >> 1);
        if (v > 160 - viewHeight) {
            v = 160 - viewHeight;
        }
        scrollBuffer.scrollBy(units[currentPlayer].x - (viewWidth >> 1), v);
    }

    // Updates the screen positions of all entities
    static void updateScreenPositions() {
        for (int p = 1; p >= 0; p--) {
            if (units[p].status > 1) {
                Unit.updateScreenPos(units[p]);
            }
        }
        for (int i = 39; i >= 0; i--) {
            if (enemies[i].status > 1) {
                Enemy.updateScreenPos(enemies[i]);
            }
        }
        for (int i = 4; i >= 0; i--) {
            if (projectiles[i].state > 0) {
                Projectile.updateScreenPos(projectiles[i]);
            }
        }
        for (int i = 3; i >= 0; i--) {
            if (shots[i].state > 0) {
                Walker.updateScreenPos(shots[i]);
            }
        }
    }

    static void checkCollisions() {
        // A unit without support loses a life
        for (int p = 2; p-- > 0;) {
            if (units[p].status > 1) {
                int dir = units[p].upright ? 1 : -1;
                if (Unit.probe(units[p].x + 3, units[p].y, dir, 0) == 0) {
                    targetUnit = p;
                    state = 8;
                    stateTimer = 0;
                    return;
                }
            }
        }
        for (int i = 5; i-- > 0;) {
            if (projectiles[i].state == 1) {
                for (int p = 2; p-- > 0;) {
                    if (units[p].status > 1) {
                        if (projectiles[i].y < units[p].y
                                && projectiles[i].y + 16 > units[p].y
                                && projectiles[i].x < units[p].x + 12
                                && projectiles[i].x + 16 > units[p].x + 5) {
                            Projectile.collect(projectiles[i], units[p]);
                        } else if (units[p].stretch != 0) {
                            if (units[p].upright) {
                                if (projectiles[i].y < units[p].y - (units[p].stretch - 5)
                                        && projectiles[i].y + 16 > units[p].y - (units[p].stretch - 5)
                                        && projectiles[i].x < units[p].stretchX + 12
                                        && projectiles[i].x + 16 > units[p].stretchX + 9) {
                                    Projectile.collect(projectiles[i], units[p]);
                                }
                            } else if (projectiles[i].y < units[p].y + (units[p].stretch - 5)
                                    && projectiles[i].y + 16 > units[p].y + (units[p].stretch - 5)
                                    && projectiles[i].x < units[p].stretchX + 12
                                    && projectiles[i].x + 16 > units[p].stretchX + 9) {
                                Projectile.collect(projectiles[i], units[p]);
                            }
                        }
                    }
                }
            }
        }
        for (int i = 40; i-- > 0;) {
            if (enemies[i].status > 1) {
                int p;
                // Shots against enemies
                for (p = 4; p-- > 0;) {
                    if (shots[p].state != 0
                            && enemies[i].x + Enemy.sizes[enemies[i].type] > shots[p].worldX
                            && enemies[i].x <= shots[p].worldX + 8
                            && enemies[i].y + Enemy.sizes[enemies[i].type] > shots[p].worldY
                            && enemies[i].y <= shots[p].worldY + 8) {
                        if (enemies[i].type == 1) {
                            enemies[i].setState(0);
                            continue;
                        }
                        // Release the enemy's bonus into a free projectile slot
                        dropBonus:
                        if (enemies[i].bonus != 0) {
                            int s = 5;
                            do {
                                if (s-- <= 0) {
                                    break dropBonus;
                                }
                            } while (projectiles[s].state != 0);
                            projectiles[s].setState(1);
                            projectiles[s].kind = enemies[i].bonus;
                            projectiles[s].x = enemies[i].x;
                            projectiles[s].y = enemies[i].y;
                            projectiles[s].velX = enemies[i].x + 4 < shots[p].worldX ? -16385 : 16385;
                            projectiles[s].velY = -40960;
                            projectiles[s].age = 0;
                            enemies[i].bonus = 0;
                        }
                        spawnFragment(i);
                        shots[p].setActive(0);
                    }
                }
                // Units against enemies
                for (p = 2; p-- > 0;) {
                    if (units[p].status > 1 && enemies[i].status > 1) {
                        if (units[p].stretch > 0 && units[p].extending) {
                            if (enemies[i].x + Enemy.sizes[enemies[i].type] > units[p].x + 9 && enemies[i].x <= units[p].x + 9) {
                                int bottom = units[p].upright ? units[p].y : units[p].y + units[p].stretch + 4;
                                int top = units[p].upright ? units[p].y - units[p].stretch + 3 : units[p].y;
                                if (enemies[i].y + Enemy.sizes[enemies[i].type] > top && enemies[i].y < bottom) {
                                    if (enemies[i].type == 1) {
                                        if (enemies[i].colour != units[p].colour && units[p].shieldTimer == 0) {
                                            targetUnit = p;
                                            state = 8;
                                            stateTimer = 0;
                                        } else {
                                            enemies[i].setState(0);
                                            units[p].score += scoreValues[1];
                                            scoreDirty = true;
                                        }
                                        continue;
                                    }
                                    boolean hit = true;
                                    // Near the tip, require the tip to be inside the enemy's circle
                                    if (units[p].upright && enemies[i].y + (Enemy.sizes[enemies[i].type] >> 1) < top && enemies[i].y + Enemy.sizes[enemies[i].type] > top
                                            || !units[p].upright && enemies[i].y + (Enemy.sizes[enemies[i].type] >> 1) > bottom && enemies[i].y < bottom) {
                                        int radius = Enemy.sizes[enemies[i].type] >> 1;
                                        int ex = enemies[i].x + radius;
                                        int ey = enemies[i].y + radius;
                                        int x1 = ex - (units[p].x + 9);
                                        int y1 = ey - top;
                                        if (x1 * x1 + y1 * y1 > radius * radius) {
                                            hit = false;
                                        }
                                    }
                                    if (!hit) {
                                        continue;
                                    }
                                    dropBonus:
                                    if (enemies[i].bonus != 0) {
                                        int s = 5;
                                        do {
                                            if (s-- <= 0) {
                                                break dropBonus;
                                            }
                                        } while (projectiles[s].state != 0);
                                        projectiles[s].setState(1);
                                        projectiles[s].kind = enemies[i].bonus;
                                        projectiles[s].x = enemies[i].x;
                                        projectiles[s].y = enemies[i].y;
                                        projectiles[s].velX = enemies[i].x + 4 < units[p].x ? -16385 : 16385;
                                        projectiles[s].velY = -40960;
                                        projectiles[s].age = 0;
                                        enemies[i].bonus = 0;
                                    }
                                    if (enemies[i].colour != units[p].colour && units[p].shieldTimer == 0) {
                                        targetUnit = p;
                                        state = 8;
                                        stateTimer = 0;
                                        continue;
                                    }
                                    units[p].score += scoreValues[enemies[i].type];
                                    scoreDirty = true;
                                    if (spawnFragment(i)) {
                                        if (units[p].stretchState != 1) {
                                            units[p].recoilFrame = units[p].frame << 1;
                                            units[p].frame = 5;
                                        }
                                        units[p].stretchState = 1;
                                        units[p].extending = false;
                                    }
                                }
                            }
                        } else if (enemies[i].type == 1 && enemies[i].x < units[p].x + 18
                                && enemies[i].x + Enemy.sizes[enemies[i].type] > units[p].x + 2
                                && enemies[i].y < units[p].y + 10
                                && enemies[i].y + Enemy.sizes[enemies[i].type] > units[p].y + 2) {
                            int dx = enemies[i].x + (Enemy.sizes[enemies[i].type] >> 1) - (units[p].x + 11);
                            int dist = (Enemy.sizes[enemies[i].type] >> 1) + 6;
                            int dy;
                            if (units[p].upright) {
                                dy = enemies[i].y + (Enemy.sizes[enemies[i].type] >> 1) - (units[p].y + (7 + units[p].pose));
                            } else {
                                dy = enemies[i].y + (Enemy.sizes[enemies[i].type] >> 1) - (units[p].y + (3 - units[p].pose));
                            }
                            if (dx * dx + dy * dy < dist * dist) {
                                if (enemies[i].colour != units[p].colour && units[p].shieldTimer == 0) {
                                    targetUnit = p;
                                    state = 8;
                                    stateTimer = 0;
                                } else {
                                    enemies[i].setState(0);
                                    units[p].score += 50;
                                    scoreDirty = true;
                                }
                            }
                        } else if (enemies[i].colour != units[p].colour && units[p].shieldTimer == 0) {
                            int dx = enemies[i].x + (Enemy.sizes[enemies[i].type] >> 1) - (units[p].x + 11);
                            int dist = (Enemy.sizes[enemies[i].type] >> 1) + 6;
                            int dy;
                            if (units[p].upright) {
                                dy = enemies[i].y + (Enemy.sizes[enemies[i].type] >> 1) - (units[p].y + (7 + units[p].pose));
                            } else {
                                dy = enemies[i].y + (Enemy.sizes[enemies[i].type] >> 1) - (units[p].y + (3 - units[p].pose));
                            }
                            if (dx * dx + dy * dy < dist * dist) {
                                targetUnit = p;
                                state = 8;
                                stateTimer = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    // Shrinks an enemy and puts a mirrored copy into a free slot; false when no slot is free
    public static boolean spawnFragment(int idx) {
        if (sound != null) {
            sound.playHit();
        }
        // Types step 4 → 2 → 1, because type 3 is bumped to 2. No caller passes type 1, the
        // smallest.
        enemies[idx].type--;
        if (enemies[idx].type == 3) {
            enemies[idx].type = 2;
        }
        if (enemies[idx].velX > 0) {
            enemies[idx].velX = -enemies[idx].velX;
        }
        enemies[idx].velY = 0;
        enemies[idx].phase = 0;
        int free = 40;
        do {
            if (free-- <= 0) {
                return false;
            }
        } while (enemies[free].status != 0);
        enemies[free].type = enemies[idx].type;
        enemies[free].x = enemies[idx].x + Enemy.sizes[enemies[free].type];
        enemies[free].y = enemies[idx].y;
        enemies[free].velX = -enemies[idx].velX;
        enemies[free].velY = enemies[idx].velY;
        enemies[free].phase = enemies[idx].phase;
        enemies[free].colour = enemies[idx].colour;
        enemies[free].setState(2);
        return true;
    }

    public void loadLevel(int levelNumber) {
        DataInputStream stream = null;
        try {
            // Read the level resource file
            stream = new DataInputStream(getClass().getResourceAsStream("/" + levelNumber + ".txt"));
            // readFully either fills all 512 bytes or throws. On a short file or a missing
            // resource the exception is swallowed, and any bytes not read keep the previous
            // level's contents. The stream is closed either way.
            stream.readFully(levelData);
        } catch (EOFException ex) {
        } catch (Exception ex) {
        } finally {
            try {
                stream.close();
            } catch (Exception ex) {
            }
        }
        int i = 3;
        if (!scrollIn) {
            for (int row = 0; row < 10; row++) {
                for (int col = 0; col < 16; col++) {
                    // A '0' becomes tile 1, not 0, so a level file never produces tile 0.
                    // Every resulting value must stay below 30, the length of tileRemap.
                    if (levelData[i] == '0') {
                        tileData[(row << 4) + col] = 1;
                    } else {
                        // Convert ASCII digit to tile index
                        tileData[(row << 4) + col] = levelData[i] - '0';
                    }
                    i++;
                }
                i += 2;
            }
        }
        // Up to five enemies, eight bytes each
        for (int k = 0; k < 5; k++) {
            // Record k starts at 183 + 8k (183, 191, … 215), with each field stored plus 'A'. A
            // type byte of 'A' leaves slot k as state 7 cleared it. Only the first five of the 40
            // enemy slots come from the file.
            if (levelData[183 + k * 8] != 'A') {
                enemies[k].type = levelData[183 + k * 8] - 'A';
                // Subtraction binds tighter than the shift, so 'F' gives ('F' - 'A') << 4 = 80
                // pixels, a tile column turned into pixels.
                enemies[k].x = levelData[184 + k * 8] - 'A' << 4;
                enemies[k].y = levelData[185 + k * 8] - 'A' << 4;
                enemies[k].colour = levelData[186 + k * 8] - 'A';
                // A direction byte of 'B' gives zero speed; 'A' and 'C' give minus and plus the
                // colour's speed.
                enemies[k].velX = (levelData[187 + k * 8] - 'B') * Enemy.speeds[enemies[k].colour];
                enemies[k].bonus = levelData[188 + k * 8] - 'A';
                enemies[k].phase = 0;
                enemies[k].velY = 0;
                enemies[k].setState(2);
            }
        }
        // Bytes 223 to 226 follow the fifth record (215 + 8). Each flags a colour that must be
        // cleared, and only a 'B' sets the flag.
        mustClearA = levelData[223] == 'B';
        mustClearB = levelData[224] == 'B';
        mustClearC = levelData[225] == 'B';
        mustClearD = levelData[226] == 'B';
    }

    // Replaces the run of tiles of type 16 at the pending position with tile 25
    public void flushTiles() {
        int tx = pendingTileX >> 4;
        int ty = pendingTileY >> 4;
        if (tx == 0 && ty == 0) {
            return;
        }
        // This walks left to the start of the run of 16s, then overwrites rightwards up to the
        // row's end. The first tile is overwritten even when it is not 16.
        while (tx > 0 && tileData[ty * 16 + (tx - 1)] == 16) {
            tx--;
        }
        do {
            scrollBuffer.drawTile(tx, ty, 25);
            tileData[ty * 16 + tx++] = 25;
        } while (tx < 16 && tileData[ty * 16 + tx] == 16);
        pendingTileX = 0;
        pendingTileY = 0;
    }

    public void updateTiles() {
        int a = 6;
        int b = 4;
        if ((stateTimer & 16) == 0) {
            if ((stateTimer & 15) == 0) {
                a = 4;
                b = 5;
            } else {
                if ((stateTimer & 2) == 0) {
                    a = 6;
                    b = 5;
                } else {
                    a = 5;
                    b = 6;
                }
                tileRemap[4] = 4;
                tileRemap[10] = 10;
                tileRemap[19] = 19;
                tileRemap[22] = 22;
            }
        }
        tileRemap[a] = b;
        tileRemap[a + 6] = b + 6;
        tileRemap[a + 15] = b + 15;
        tileRemap[a + 18] = b + 18;
        for (int i = tileData.length; i-- > 0;) {
            if (tileData[i] != tileRemap[tileData[i]]) {
                tileData[i] = tileRemap[tileData[i]];
                scrollBuffer.drawTile(i & 0xF, i >> 4, tileData[i]);
            }
        }
    }

    public void persistState() {
        if (state != 9 && state != 10 && !autoPlay && !connecting && !linkActive) {
            HighScores.saveGame(this);
        } else {
            HighScores.saveSettings(this);
        }
    }
}
