/**
 * Every hook is an empty default, isReady always returns true and receive always returns 0.
 */
class Hooks {
   
  public static boolean active = false;
  public static boolean paused;
  
  public synchronized void close() {}

  public void onShow() {}

  public void host() {}

  public void setFocus(boolean focus) {}

  public int receive() { return 0; }

  public static boolean isReady() { return true; }
  public static void reset() {}
  public static void send(int packet) {}

  public void join() {}
  
  
}
