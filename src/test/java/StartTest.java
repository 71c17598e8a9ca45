/*
 * Drives one start-up run from launch to play: the real timer carries the game from the menu state
 * into the intro, then the test stops it and advances ticks, key presses and menu choices itself.
 * It checks the order of states and screens, the pan length, level 0's size, the message pager and
 * the player's start position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest
{
  @Test
  public void brandScreenThenIntroThenAKeyOpensTheMenuAndNewGameStartsLevel0() throws Exception
  {
    Game.launch();
    GameScreen screen = Game.screen;
    assertEquals(GameScreen.MENU, screen.gameState);
    // Polls every 10 ms for at most 500 rounds, about five seconds, leaving once the timer's ticks
    // move the state off MENU.
    for (int wait = 0; wait < 500 && screen.gameState == GameScreen.MENU; wait++) Thread.sleep(10);
    Game.stopTimer(); // the timer's ticks brought the intro; from here the test ticks
    assertEquals(GameScreen.INTRO, screen.gameState);
    assertTrue(GameScreen.clock >= 1500);
    Game.tick(10);
    assertSame(screen, Game.current());

    Game.press(Game.FIRE);
    List menu = (List) Game.current();
    assertEquals(Strings.get(43), menu.getTitle());
    assertEquals(Strings.get(44), menu.getString(0));

    Game.choose(44);
    assertSame(screen, Game.current());
    assertEquals(GameScreen.PANNING, screen.gameState);
    // The cap of 60 ticks bounds the wait, so a pan of exactly 37 ticks fits under it.
    int panTicks = Game.tickUntil(() -> screen.gameState != GameScreen.PANNING, 60);
    assertEquals(37, panTicks);
    assertEquals(0, screen.level);
    assertEquals(15, screen.mapCols);
    assertEquals(GameScreen.MESSAGE, screen.gameState);
    assertTrue(Scene.scenes.elementAt(0) instanceof TextPager);

    Game.skipMessages();
    assertEquals(GameScreen.READY, screen.gameState);
    // 29 ticks keep READY and the 30th starts PLAYING, pinning the ready delay at 30 ticks.
    Game.tick(29);
    assertEquals(GameScreen.READY, screen.gameState);
    Game.tick(1);
    assertEquals(GameScreen.PLAYING, screen.gameState);
    assertEquals(screen.dropX, screen.player.pos[0]);
    assertEquals(screen.dropY, screen.player.pos[1]);
  }
}
