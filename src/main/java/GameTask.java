import java.util.TimerTask;

/**
 * The game tick run by the MIDlet's timer. An exception is printed rather than let through,
 * since it would end the timer and with it the game.
 */
public class GameTask extends TimerTask
{
  /**
   * Tests cancel the timer and call update on this screen themselves, so ticks never overlap.
   */
  private GameScreen screen;

  public GameTask(GameScreen screen)
  {
    this.screen=screen;
  }

  public void run()
  {
    try
    {
      screen.update();
    }
    catch (Exception ex)
    {
      // Only Exception is caught; an Error still escapes and ends the timer thread.
      ex.printStackTrace();
    }
  }
}
