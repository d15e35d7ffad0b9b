/**
 * Every hook is an empty default, isReady always returns true and getLevel always returns 0.
 */
class Hooks {
   
  public static boolean active = false;
  public static boolean paused;
  
  public synchronized void update() {}

  public void onShow() {}

  public void onHide() {}

  public void setFocus(boolean focus) {}

  public int getLevel() { return 0; }

  public static boolean isReady() { return true; }
  public static void reset() {}
  public static void setMode(int mode) {}

  public void onTick() {}
  
  
}
