/**
 * Points shown where they were scored. The number floats up one pixel a tick and is gone after
 * a second of game clock.
 */
public class ScorePopup
{
  public int value;
  public int x;
  public int y;
  public boolean alive=true;
  private long startTime;

  public ScorePopup(int value, int x, int y)
  {
    this.value=value;
    this.x=x;
    this.y=y;
    startTime=GameScreen.clock;
  }

  public void update()
  {
    // It rises per tick, but its lifetime is measured on the game clock.
    y--;
    // At 50 ms a tick, 1000 ms is 20 ticks, so it rises 20 pixels before it goes.
    if (GameScreen.clock-startTime>=1000) alive=false;
  }
}
