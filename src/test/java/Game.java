import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet on MicroEmulator's headless host, stops its timer and drives the game as
 * the host does (keys, menu commands, ticks), so that each test decides time.
 */
public class Game
{
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_KEY = -6;
  public static GameScreen screen;

  /** Starts the MIDlet as the host does; its timer ticks the game. */
  public static void launch() throws Exception
  {
    Headless.main(new String[] {"--usesystemclassloader", "MainMidlet"});
    while (MainMidlet.instance == null || current() != MainMidlet.instance.mainScreen) Thread.sleep(10);
    screen = MainMidlet.instance.mainScreen;
  }

  public static void stopTimer() throws Exception
  {
    // Cancelling stops later runs but not one already running; the pause lets that one finish
    // before the test drives ticks.
    MainMidlet.instance.timer.cancel();
    Thread.sleep(100); // a tick that was running ends
  }

  public static void start() throws Exception
  {
    launch();
    stopTimer();
  }

  public static void tick(int ticks) throws Exception
  {
    // Each update is one tick, 50 ms of game clock.
    for (int i = 0; i < ticks; i++) screen.update();
  }

  /** Ticks until the condition holds; returns the ticks that took, and fails past the limit. */
  public static int tickUntil(BooleanSupplier condition, int limit) throws Exception
  {
    // The condition is checked before each tick, so one already true returns 0; up to limit+1
    // ticks run before failing.
    for (int ticks = 0; ticks <= limit; ticks++)
    {
      if (condition.getAsBoolean()) return ticks;
      screen.update();
    }
    throw new AssertionError("not reached in " + limit + " ticks");
  }

  public static void press(int key) throws Exception
  {
    // The key is down for exactly one tick.
    screen.keyPressed(key);
    screen.update();
    screen.keyReleased(key);
  }

  public static void hold(int key, int ticks) throws Exception
  {
    screen.keyPressed(key);
    tick(ticks);
    screen.keyReleased(key);
  }

  /** Keys typed between two ticks, as the cheat codes are. */
  public static void type(String keys)
  {
    // No tick runs between keys, so the whole sequence falls within one tick.
    for (int i = 0; i < keys.length(); i++)
    {
      screen.keyPressed(keys.charAt(i));
      screen.keyReleased(keys.charAt(i));
    }
  }

  /** The screen shown once the host has handled the events queued so far. */
  public static Displayable current() throws InterruptedException
  {
    Display display = Display.getDisplay(MainMidlet.instance);
    CountDownLatch handled = new CountDownLatch(1);
    // callSerially runs after events already queued, so the latch shows the host has caught up;
    // after 2 s whatever is current is returned anyway.
    display.callSerially(handled::countDown);
    handled.await(2, TimeUnit.SECONDS);
    return display.getCurrent();
  }

  /** Picks the menu entry with the string id, as the host does, and runs the next tick. */
  public static void choose(int id) throws Exception
  {
    List menu = (List) current();
    for (int i = 0; i < menu.size(); i++)
    {
      // Matched by text; if nothing matches, the current selection is chosen.
      if (menu.getString(i).equals(Strings.get(id))) menu.setSelectedIndex(i, true);
    }
    screen.commandAction(List.SELECT_COMMAND, menu);
    screen.update();
    // Waits for any display change the tick queued.
    current();
  }

  /** A command of a screen, as the host's soft key would give it. */
  public static Command command(Object owner, String name) throws Exception
  {
    // getDeclaredField finds only fields of the owner's own class, not inherited ones.
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return (Command) field.get(owner);
  }

  /** From the brand screen: the intro, then a key opens the menu. */
  public static void openMenu() throws Exception
  {
    tickUntil(() -> screen.gameState == GameScreen.INTRO, 40);
    press(FIRE);
    current();
  }

  /** From the brand screen: the menu's New game, past the pan and the level's messages. */
  public static void newGame() throws Exception
  {
    openMenu();
    choose(44);
    tickUntil(() -> screen.gameState != GameScreen.PANNING, 60);
    skipMessages();
    tickUntil(() -> screen.gameState == GameScreen.PLAYING, 40);
  }

  /** Starts a level as the game does on a level change, and plays it past its messages. */
  public static void play(int level) throws Exception
  {
    screen.level = (byte) level;
    screen.startLevel((byte) level, screen.savedLives);
    skipMessages();
    tickUntil(() -> screen.gameState == GameScreen.PLAYING, 40);
  }

  /** The level with its walkers taken off, so that they touch no one. */
  public static void playAlone(int level) throws Exception
  {
    play(level);
    screen.walkers.removeAllElements();
  }

  public static void skipMessages() throws Exception
  {
    // One press only; a message that follows still shows afterwards, as level 7's second one does.
    if (screen.gameState == GameScreen.MESSAGE) press('0');
  }

  public static int tile(int x, int y)
  {
    // Indexed by column, then row.
    return screen.tileMap[x][y];
  }

  public static void setTile(int x, int y, int code)
  {
    // Stored as a byte; codes above 127 wrap to negative.
    screen.tileMap[x][y] = (byte) code;
  }

  /** Text as the pager wrapped it, joined again. */
  public static String text(TextPager pager)
  {
    // Joined with single spaces, so this equals the source string only where the wrap fell on
    // single spaces.
    return String.join(" ", pager.lines);
  }
}
