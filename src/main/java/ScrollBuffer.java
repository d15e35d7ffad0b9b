import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps a window of tile columns in one offscreen image. Map columns wrap around inside it, so
 * scrolling sideways only redraws the newly exposed column.
 */
class ScrollBuffer {
    //total width of the map in pixels  
    public int mapWidth;
    //total height of the map in pixels  
    public int mapHeight;
    //width in pixels of the tiles  
    private int tileW;
    //height in pixels of the tiles  
    private int tileH;
    //tile strip used for drawing.  
    public Image tiles;
    //image buffer holding the visible part of the map  
    public Image buffer;
    //width in pixels of the image buffer  
    public int bufWidth;
    //height in pixels of the image buffer  
    public int bufHeight;
    //width in tiles of the map  
    public int cols;
    //height in tiles of the map  
    public int rows;
    //number of tile columns in the image buffer  
    public int visibleCols;
    //number of tile rows in the image buffer  
    public int visibleRows;
    //"scroll position", or "camera"  
    public int offsetX;
    public int offsetY;
    //used for drawing the image buffer.  
    private Graphics bufGraphics;

    /** Creates a new instance of ScrollBuffer */
    ScrollBuffer(Image source, int tileWidth, int tileHeight, int sizeX, int sizeY) {
        tileW = tileWidth;
        tileH = tileHeight;

        //Always start at X=0.  
        offsetX = 0;
        offsetY = 0;

        //calculate map width and height  
        cols = sizeX;
        rows = sizeY;
        mapWidth = sizeX * tileW;
        mapHeight = sizeY * tileH;
        tiles = source;
        //multiple of tile size  
        buffer = Image.createImage(GameScreen.viewWidth + 16, 10 * 16);
        bufGraphics = buffer.getGraphics();
        //cache these values for performance  
        bufWidth = buffer.getWidth();
        bufHeight = buffer.getHeight();
        // With a buffer 192 wide and 16-pixel tiles this gives 12 columns.
        visibleCols = bufWidth / tileW;
        visibleRows = bufHeight / tileH;
    }

    //Initialize the tiles.  
    public void setTiles(int[] data) {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // The data is row-major, so it must hold at least rows * cols entries.
                int i = y * cols + x;
                drawTile(x, y, data[i]);
            }
        }
    }

    //Draw one tile into the image buffer.  
    public void drawTile(int x, int y, int id) {
        //tile ids start at 1, 0 is empty  
        id--;
        if (id < 0) {
            return;
        }
        //dont draw tiles that are out of view  
        if ((x < (offsetX >> 4)) || (x >= (offsetX >> 4) + visibleCols)) {
            return;
        }
        //wrap the column into the buffer  
        while (x >= visibleCols) {
            x -= visibleCols;
        }
        //clip region  
        bufGraphics.setClip(x << 4, y << 4, 16, 16);
        //draw the tile  
        bufGraphics.drawImage(tiles, (x << 4) - (id << 4), y << 4, Graphics.LEFT | Graphics.TOP);
    }

    //Paint the scroll buffer.  
    public void paint(Graphics g, int width) {
        int tileX = offsetX;
        // Stops drawing at the screen bottom when the view would extend past it.
        int buf2TileHeight = (GameScreen.offsetY + GameScreen.viewHeight > GameScreen.screenHeight) ? GameScreen.screenHeight - GameScreen.offsetY : GameScreen.viewHeight;

        //Work out x offset so wrapping will occur correctly and allow background
        //to be drawn twice if necessary
        while (tileX >= bufWidth) {
            tileX -= bufWidth;
        }

        //Draw image
        g.setClip(GameScreen.offsetX, GameScreen.offsetY, width, buf2TileHeight);
        g.drawImage(buffer, GameScreen.offsetX - tileX, GameScreen.offsetY - offsetY, Graphics.LEFT | Graphics.TOP);

        //If the rest of the buffer does not cover the view, draw the wrapped part again
        // This is the buffer width from the wrap point to its right edge. With a buffer 192 wide,
        // tileX 40 and a view 176 wide, it is 152, and the second draw fills the last 24 pixels.
        int image2Width = bufWidth - tileX;
        if (image2Width < GameScreen.viewWidth) {
            g.setClip(GameScreen.offsetX + image2Width, GameScreen.offsetY, GameScreen.viewWidth - image2Width, buf2TileHeight);
            g.drawImage(buffer, GameScreen.offsetX + image2Width, GameScreen.offsetY - offsetY, Graphics.LEFT | Graphics.TOP);
        }
    }

    //Shift the buffer contents. Paint the last line of the scroll buffer.  
    public void shiftBuffer() {
        //shift the scroll buffer's contents  
        //by one tile (16 pixels)  
        Graphics g = buffer.getGraphics();
        g.setClip(0, 0, bufWidth, bufHeight);
        // After the copy the bottom row still holds old pixels, so it is repainted from the
        // visibleCols columns of that map row that are in view.
        g.copyArea(0, 16, bufWidth, bufHeight - 16, 0, 0,
                Graphics.LEFT | Graphics.TOP);

        //paint the last (empty) line  
        int y = visibleRows - 1;
        for (int x = offsetX >> 4; x < (offsetX >> 4) + visibleCols; x++) {
            int id = GameScreen.tileData[y * cols + x];
            drawTile(x, y, id);
        }
    }

    //Move the camera one step towards the given position.
    //Note that the map can only be scrolled from 0 to (mapWidth - viewWidth)
    public void scrollBy(int dxPixels, int dyPixels) {
        // The step is an eighth of the distance, at least 1 pixel and at most 6. A distance of 100
        // gives 12, clamped to 6. A distance of 5 gives 0, raised to 1.
        int dx = dxPixels - offsetX;
        int dy = dyPixels - offsetY;
        //move an eighth of the distance per step  
        int xDiv = 8;
        int yDiv = 8;

        int dxx = dx / xDiv;
        int dyy = dy / yDiv;
        //move at least one pixel while not yet at the target  
        if ((dx < 0) && (dxx == 0)) {
            dxx = -1;
        }
        if ((dx > 0) && (dxx == 0)) {
            dxx = 1;
        }
        if ((dy < 0) && (dyy == 0)) {
            dyy = -1;
        }
        if ((dy > 0) && (dyy == 0)) {
            dyy = 1;
        }

        //limit the step size  
        int maxStep = 6;
        if (dxx < -maxStep) {
            dxx = -maxStep;
        }
        if (dxx > maxStep) {
            dxx = maxStep;
        }
        if (dyy < -maxStep) {
            dyy = -maxStep;
        }
        if (dyy > maxStep) {
            dyy = maxStep;
        }
        scrollTiles(dxx, dyy, GameScreen.tileData);
    }

    public void scrollTiles(int dxx1, int dyy1, int[] backgroundTiles) {
        int lastOffsetX = offsetX;
        int lastOffsetY = offsetY;
        boolean columnCrossed = false;
        // Adds the position inside the current tile to the step. Any bit above 0xf means a tile
        // boundary was crossed: offset 14 plus 3 gives 17, and offset 2 minus 3 gives -1.
        int dxx2 = (offsetX & 0xf) + dxx1;
        int dyy2 = (offsetY & 0xf) + dyy1;
        offsetX += dxx1;
        offsetY += dyy1;
        //if scrolled over limit don't scroll over limit  
        if ((dxx2 & 0xf0) != 0) {
            // Crossing below zero clamps. Any other crossing marks the exposed column for redraw.
            if (offsetX < 0) {
                offsetX = 0;
            } else {
                columnCrossed = true;
            }
        }
        if ((dyy2 & 0xf0) != 0) {
            if (offsetY < 0) {
                offsetY = 0;
            }
        }
        // The camera X stays below mapWidth - viewWidth, and stays at 0 when the map is no wider
        // than the view. The camera Y stays at most mapHeight - viewHeight.
        if (GameScreen.viewWidth >= mapWidth) {
            offsetX = 0;
        } else if (offsetX >= mapWidth - GameScreen.viewWidth) {
            offsetX = mapWidth - GameScreen.viewWidth - 1;
        }
        if (offsetY >= mapHeight - GameScreen.viewHeight) {
            offsetY = mapHeight - GameScreen.viewHeight;
        }
        //Redraw the newly exposed column after crossing a tile boundary horizontally
        if (columnCrossed && lastOffsetX != offsetX) {
            refillEdge(offsetX > lastOffsetX, backgroundTiles);
        }
    }

    /**
     * Refill one vertical edge when some area has been scrolled from off screen.
     */
    public void refillEdge(boolean rightEdge, int[] tiles) {
        // When rightEdge is true, offsetX grew and the last buffer column is refilled from map
        // column first + visibleCols - 1. Otherwise the first visible column is refilled. drawTile
        // wraps x into the buffer, and adding cols walks down one map column.
        int add = 0;
        int tile = 0;
        int edgeX = offsetX;
        if (rightEdge) {
            add = bufWidth - 16;
            edgeX = (offsetX & 0x0000FFF0) + add;
            tile = (offsetX >> 4) + (visibleCols - 1);
        } else {
            edgeX = (offsetX & 0x0000FFF0) + add;
            tile = offsetX >> 4;
        }
        int x = edgeX >> 4;
        for (int y = 0; y < visibleRows; y++) {
            drawTile(x, y, tiles[tile]);
            tile += cols;
        }
    }
}
