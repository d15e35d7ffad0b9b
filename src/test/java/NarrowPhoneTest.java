import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The game on a phone 72 pixels wide, where the map is wider than three widths of the scroll
 * buffer and the camera goes past its width.
 */
public class NarrowPhoneTest {

    @Test
    public void theViewShowsTheMapWithTheCameraAtTheRightEnd() {
        Phone.device = "phones/narrow.xml";
        Phone.startStepped("memory");
        assertEquals(64, GameScreen.viewWidth);
        Phone.newGame(1);
        GameScreen.units[0].shieldTimer = 1000;
        Phone.hold(Canvas.RIGHT, 200);
        ScrollBuffer map = GameScreen.scrollBuffer;
        assertEquals(map.mapWidth - GameScreen.viewWidth - 1, map.offsetX);

        Image view = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        map.paint(view.getGraphics(), GameScreen.viewWidth);
        for (int row = 0; row < 10; row++) {
            for (int col = map.offsetX >> 4; col < 16; col++) {
                int x = GameScreen.offsetX + (col << 4) + 8 - map.offsetX;
                if (x >= GameScreen.offsetX) {
                    int tile = Phone.pixel(map.tiles, ((GameScreen.tileData[row * 16 + col] - 1) << 4) + 8, 8);
                    assertEquals(row + " " + col, tile, Phone.pixel(view, x, GameScreen.offsetY + (row << 4) + 8 - map.offsetY));
                }
            }
        }
    }
}
