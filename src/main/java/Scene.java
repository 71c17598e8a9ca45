/*
 * Keeps a static queue of overlay scenes that each constructor joins, with index 0 the running
 * one. start or showMessage activates it, saves gameState, switches it to MESSAGE and clears
 * inputFlags. close drops a scene and activates the next; closeAll empties the queue and recentres
 * the camera on the player.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Stack of overlay scenes. Only element 0 is active, and while one is open the game's gameState is
 * held at MESSAGE.
 */
public abstract class Scene {
  /**
   * 1 while a scene runs, 0 otherwise; showMessage reads it to decide whether to activate.
   */
  public static int state = 0;
  public static Vector scenes = new Vector();
  public static GameScreen world;
  /**
   * gameState as it was before the first scene started.
   */
  public static byte savedState;
  public static boolean messagesEnabled = true;
  
  public Scene() {
    // A scene only queues itself; it runs once start, showMessage or an earlier scene's close
    // activates it.
    scenes.addElement(this);
  }

  public static void setWorld(GameScreen w) {
    world = w;
  }
  
  public static void start() {
    if (scenes.size() > 0) {
      ((Scene) scenes.elementAt(0)).activate();
      // Saves gameState before it is overwritten with MESSAGE.
      savedState = world.gameState;
      world.gameState = GameScreen.MESSAGE;
      world.inputFlags = 0;
      state = 1;
    }
  }

  public static void showMessage(int id) {
    // When messagesEnabled is false, no message is shown and no scene is started.
    if (!messagesEnabled) return;
    // Each id queues one TextPager; 11 also queues a credits screen behind it.
    switch (id) {
    case 1:
      new TextPager(0, Strings.get(41));
      break;
    case 2:
      new TextPager(0, Strings.get(39));
      break;
    case 3:
      new TextPager(0, Strings.get(42));
      break;
    case 4:
      new TextPager(0, Strings.get(37));
      break;
    case 5:
      new TextPager(0, Strings.get(40));
      break;
    case 6:
      new TextPager(0, Strings.get(38));
      break;
    case 7:
      new TextPager(1, Strings.get(14));
      break;
    case 8:
      new TextPager(1, Strings.get(24));
      break;
    case 9:
      new TextPager(0, Strings.get(25));
      break;
    case 10:
      new TextPager(1, Strings.get(34));
      break;
    case 11:
      new TextPager(0, Strings.get(35));
      new CreditsScreen(Strings.get(36));
      break;
    }
    // If a scene already runs, the new pagers just wait in the queue behind it.
    if (state != 1) {
      ((Scene) scenes.elementAt(0)).activate();
      savedState = world.gameState;
      world.gameState = GameScreen.MESSAGE;
      world.inputFlags = 0;
      state = 1;
    }
  }
  
  public static void closeAll() {
    // Only the running scene gets close; the rest are dropped without it.
    if (state == 1 && scenes.size() > 0)
      ((Scene) scenes.elementAt(0)).close();
    scenes.removeAllElements();
    state = 0;
    world.centerCamera(world.player.pos[0], world.player.pos[1]);
  }

  public void close() {
    // Sets redrawNeeded before the next scene, if any, is activated.
    world.redrawNeeded = true;
    scenes.removeElement(this);
    System.gc();
    if (scenes.size() > 0)
      ((Scene) scenes.elementAt(0)).activate();
  }

  public abstract void activate();
  public abstract void update();
  public abstract void paint(Graphics g);
}
