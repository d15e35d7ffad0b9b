/**
 * Object falling down through the tile map.
 */
class Walker {
	
	//reference to scroll buffer
	public static ScrollBuffer map;
    
	//current active objects
	public static int activeCount = 0;
	
	//logical state, 0=inactive
	public int state = 0;
    
	//position in world coordinates
	public int worldX, worldY;
	
	//display position
	public int screenX, screenY;
	
	public int velocity = 0;
	
	//pixels per tick
	public int stepSize = 8;
    
	//per tile id: nonzero stops a falling object
	public static int[] walkable = { 0,0,0,0,1,1,1,0,0,0,1,1,1,0,0,0,2,1,1 };
    
	Walker(ScrollBuffer map){
		// Assigns the static map, so all walkers share the last one passed in.
		Walker.map=map;
	} 
	
	// activate/deactivate and keep activeCount up to date
	public void setActive(int on) {
		// The count changes only on a switch between zero and nonzero, so repeated calls do not
		// count twice.
		if (state!=0 && on==0) activeCount--;
		else if (state==0 && on!=0) activeCount++; 
		state=on;
	}

	/**
	 * Set screen position from world coordinates
	 */
	public static void updateScreenPos(Walker w) {
		// Unlike SpriteState, this adds the view's offset on the screen.
		w.screenX = GameScreen.offsetX + w.worldX - map.offsetX;
		w.screenY = GameScreen.offsetY + w.worldY - map.offsetY;
	}
  
	/**
	 * Advance one tick: fall by stepSize, deactivate when out of range
	 * or when a blocking tile is hit.
	 */
	public static void step(Walker w) {
		// A walker whose Y is outside 0 to 134 is deactivated before it moves.
		if (w.worldY < 0 || w.worldY > 134) {
			w.setActive(0);
			return;
	    }
		// After the move, the tile under (worldX + 4, worldY + 4) is tested. Its id must be below
		// 19, the table length.
		w.worldY += w.stepSize;
		//does it hit something?
		if (walkable[tileAt(w.worldX+4, w.worldY+4)]!=0) {
			w.setActive(0);
			return;	
		}
	}
  
	/**
	 * Lookup tile ID at pixel coords.
	 */
	public static int tileAt(int x, int y) {
		// Assumes a map 16 tiles wide with 16-pixel tiles. Pixel (40, 70) gives row 4, column 2
		// and index 66.
		return GameScreen.tileData[(y >> 4) * 16 + (x >> 4)];
	}
    
}
