/*
 * Plays level 0 from its drop point, with walkers removed and standard keys, through movement and
 * the camera, bombs and blasts, extra lives, pickups and their hints, walkers, pause and menu, and
 * the cheat codes. Tiles are 16 pixels, a held arrow crosses one in 8 ticks, and each tick adds 50
 * ms to the game clock. The tests share one screen, and level 0 is reloaded before each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Level 0 from its drop point at (1,1): row 1 reads wall, D, floor, soft block, ... */
public class PlayerTest
{
  static GameScreen screen;
  Creature player;

  @BeforeClass
  public static void start() throws Exception
  {
    Game.start();
    Game.newGame();
    screen = Game.screen;
  }

  @Before
  public void level0WithoutWalkers() throws Exception
  {
    // Variant 0 pauses on '*'; the pause test switches to variant 1.
    GameScreen.phoneVariant = 0;
    Game.playAlone(0);
    player = screen.player;
  }

  @Test
  public void arrowsMoveOnFloorWallsStopAndTheCameraFollows() throws Exception
  {
    Game.hold(Game.RIGHT, 8);
    assertEquals(32, player.pos[0]);
    Game.hold(Game.RIGHT, 8); // a soft block
    assertEquals(32, player.pos[0]);
    Game.hold(Game.UP, 8); // the border wall
    assertEquals(16, player.pos[1]);
    assertEquals(0, screen.mapDrawX);

    // Row 1 from tile 3 to 13 becomes floor, code 19, so the walk right goes on until it stops at
    // tile 13.
    for (int x = 3; x < 14; x++) Game.setTile(x, 1, 19);
    Game.hold(Game.RIGHT, 100);
    assertEquals(13 * 16, player.pos[0]);
    // At that end the camera shows the map's right edge, with the map drawn at viewport width
    // minus map width.
    assertEquals(screen.viewportWidth - screen.mapPixelWidth, screen.mapDrawX);
    Game.hold(Game.LEFT, 40);
    // 40 ticks left move 80 pixels, 2 a tick, and the camera follows back.
    assertEquals(13 * 16 - 80, player.pos[0]);
    assertTrue(screen.mapDrawX > screen.viewportWidth - screen.mapPixelWidth);
  }

  @Test
  public void aBombBlastsACrossAfterItsFuseAndBreaksTheSoftBlocksItReaches() throws Exception
  {
    Game.hold(Game.RIGHT, 8);
    Game.press(Game.FIRE);
    assertEquals(1, screen.bombs.size());
    Bomb bomb = (Bomb) screen.bombs.elementAt(0);
    // The bomb's tile turns to code 22, and the one bomb allowed is used up.
    assertEquals(22, Game.tile(2, 1));
    assertEquals(0, player.bombsLeft);
    long laid = bomb.startTime;

    Game.hold(Game.LEFT, 8);
    Game.hold(Game.DOWN, 8);
    Game.tickUntil(() -> bomb.state == 1, 70);
    // The fuse is 3000 ms of game clock, 60 ticks.
    assertEquals(laid + 3000, GameScreen.clock);
    assertTrue(bomb.overlaps(16, 16, 16, 16));
    // The range-1 cross from (2,1) reaches (1,1) and the soft block at (3,1) and stops there; it
    // misses the wall at (2,2) and (1,2), where the player waits.
    assertTrue(bomb.overlaps(48, 16, 16, 16)); // the soft block ends the arm
    assertFalse(bomb.overlaps(64, 16, 16, 16));
    assertFalse(bomb.overlaps(32, 32, 16, 16)); // a wall
    assertFalse(bomb.overlaps(16, 32, 16, 16)); // off the cross

    Game.tickUntil(() -> !screen.bombs.contains(bomb), 10);
    // The broken block leaves the range pickup it hid, and the bomb's tile turns back to floor.
    assertEquals(44, Game.tile(3, 1)); // the range pickup it hid
    assertEquals(19, Game.tile(2, 1));
    assertEquals(1, player.bombsLeft);
    ScorePopup popup = (ScorePopup) screen.scorePopups.lastElement();
    assertEquals(250, popup.value);
    int y = popup.y;
    Game.tick(1);
    assertTrue(popup.y < y);
    Game.tickUntil(() -> screen.scorePopups.isEmpty(), 25);
  }

  @Test
  public void aBlastSetsOffABombInItsReach() throws Exception
  {
    player.bombsLeft = 2;
    Game.hold(Game.RIGHT, 8);
    Game.press(Game.FIRE);
    Bomb first = (Bomb) screen.bombs.lastElement();
    Game.hold(Game.LEFT, 8);
    Game.press(Game.FIRE);
    Bomb second = (Bomb) screen.bombs.lastElement();
    assertNotSame(first, second);
    // Tile (1,3) is set to code 16 so that 16 ticks down take the player two tiles away from both
    // bombs.
    Game.setTile(1, 3, 16);
    Game.hold(Game.DOWN, 16);

    Game.tickUntil(() -> first.state == 1, 60);
    assertEquals(1, second.state);
    // The second bomb went off with the first, less than its own 3000 ms fuse after it was laid.
    assertTrue(second.startTime - first.startTime < 3000);
  }

  @Test
  public void every250000PointsGiveALife() throws Exception
  {
    byte lives = screen.lives;
    while (screen.lives == lives) screen.addScorePopup(1, 0, 0); // the count starts again at 0
    // The life asserted next is the loop's. 999 and 2 then cross the threshold only together, and
    // the next 999 falls short again because the points past the threshold were not kept.
    screen.addScorePopup(999, 0, 0);
    assertEquals(lives + 1, screen.lives);
    screen.addScorePopup(2, 0, 0);
    assertEquals(lives + 2, screen.lives);
    screen.addScorePopup(999, 0, 0); // the points past the threshold were dropped
    assertEquals(lives + 2, screen.lives);
  }

  @Test
  public void pickupsTakeEffectAndHintOnlyTheFirstTime() throws Exception
  {
    int[] codes = {44, 45, 46, 47, 57, 43};
    // The hint string for each pickup code; -1 marks the extra life, code 57, which shows no hint.
    int[] hints = {41, 39, 42, 40, -1, 37};
    for (int i = 0; i < codes.length; i++)
    {
      int range = player.range, bombsLeft = player.bombsLeft, speed = player.speed, health = player.health;
      int lives = screen.lives;
      Game.setTile(2, 1, codes[i]);
      Game.hold(Game.RIGHT, 8);
      assertEquals(19, Game.tile(2, 1));
      // Each pickup changes only its own stat: 44 range +1, 45 bombs +1, 46 speed +20, 47 health
      // +1, 57 lives +1, 43 the plate.
      assertEquals(range + (codes[i] == 44 ? 1 : 0), player.range);
      assertEquals(bombsLeft + (codes[i] == 45 ? 1 : 0), player.bombsLeft);
      assertEquals(speed + (codes[i] == 46 ? 20 : 0), player.speed);
      assertEquals(health + (codes[i] == 47 ? 1 : 0), player.health);
      assertEquals(lives + (codes[i] == 57 ? 1 : 0), screen.lives);
      assertEquals(codes[i] == 43, player.hasPlate);
      if (hints[i] == -1)
      {
        assertEquals(GameScreen.PLAYING, screen.gameState);
      }
      else
      {
        assertEquals(GameScreen.MESSAGE, screen.gameState);
        assertEquals(Strings.get(hints[i]), Game.text((TextPager) Scene.scenes.elementAt(0)));
        Game.skipMessages();
      }
      Game.hold(Game.LEFT, 8);
    }

    Game.setTile(2, 1, 46);
    Game.hold(Game.RIGHT, 4);
    // A second speed pickup leaves speed at 40 and shows no hint.
    assertEquals(40, player.speed); // capped at 2
    assertEquals(GameScreen.PLAYING, screen.gameState); // no hint the second time
  }

  @Test
  public void touchingAWalkerHurtsAndABlastKillsItForPoints() throws Exception
  {
    Game.play(0);
    Walker walker = (Walker) screen.walkers.elementAt(0);
    // Waits for state 0, which the player reaches after the respawn, before the walker is placed
    // on it.
    Game.tickUntil(() -> player.state == 0, 60);
    player.health = 1;
    walker.posX = player.pos[0];
    walker.posY = player.pos[1];
    walker.scaledX = walker.posX * 10;
    walker.scaledY = walker.posY * 10;
    Game.tick(1);
    assertEquals(0, player.health);
    // The touch costs one health, and at 0 the player is in state 1, not the dying state 2.
    assertEquals(1, player.state);

    Game.hold(Game.RIGHT, 8);
    Game.press(Game.FIRE);
    Bomb bomb = (Bomb) screen.bombs.lastElement();
    Game.hold(Game.LEFT, 8);
    Game.hold(Game.DOWN, 8);
    Game.tickUntil(() -> bomb.state == 1, 60);
    walker.posX = 16;
    walker.posY = 16;
    walker.scaledX = 160;
    walker.scaledY = 160;
    Game.tick(1);
    assertEquals(1, walker.state);
    // A walker is worth 20 times the 250 of a soft block.
    assertEquals(20 * 250, ((ScorePopup) screen.scorePopups.elementAt(0)).value);
    Game.tickUntil(() -> !screen.walkers.contains(walker), 40);
  }

  @Test
  public void starPausesAndResumesTheSoftKeyOpensTheMenuAndResumeReturns() throws Exception
  {
    Game.press('*');
    assertEquals(GameScreen.PAUSED, screen.gameState);
    long clock = GameScreen.clock;
    Game.tick(10);
    // While paused, the game clock does not move.
    assertEquals(clock, GameScreen.clock);
    Game.press('*');
    assertEquals(GameScreen.PLAYING, screen.gameState);

    GameScreen.phoneVariant = 1; // the Nokia 3650 pauses on 5
    Game.press('*');
    assertEquals(GameScreen.PLAYING, screen.gameState);
    Game.press('5');
    assertEquals(GameScreen.PAUSED, screen.gameState);
    Game.press('5');
    assertEquals(GameScreen.PLAYING, screen.gameState);

    // The soft key opens the in-game List menu, and the clock also stands still behind it.
    Game.press(Game.SOFT_KEY);
    Object menu = Game.current();
    assertTrue(menu instanceof javax.microedition.lcdui.List);
    clock = GameScreen.clock;
    Game.tick(5);
    assertEquals(clock, GameScreen.clock);
    screen.commandAction(Game.command(screen, "resumeCommand"), (javax.microedition.lcdui.List) menu);
    screen.update();
    assertSame(screen, Game.current());
    clock = GameScreen.clock;
    Game.tick(1);
    assertEquals(clock + 50, GameScreen.clock);
  }

  @Test
  public void cheatCodesStepTheLevelAndAWrongDigitStartsOver() throws Exception
  {
    // Keys typed between two ticks; the full row from 1 to 0 loads the next level on the tick
    // after, level 1 with 17 columns.
    Game.type("1234567890");
    Game.tick(1);
    assertEquals(1, screen.level);
    assertEquals(17, screen.mapCols);
    Game.skipMessages();
    Game.tickUntil(() -> screen.gameState == GameScreen.PLAYING, 40);

    // A wrong digit, 9 after 5, drops the sequence, so the digits after it load nothing.
    Game.type("12345" + "9" + "678");
    Game.tick(1);
    assertEquals(1, screen.level);
    // The row typed backwards steps back one level.
    Game.type("0987654321");
    Game.tick(1);
    assertEquals(0, screen.level);
    assertEquals(15, screen.mapCols);

    for (int level = 1; level <= 12; level++) // every level loads, and 11 is the last
    {
      Game.skipMessages();
      Game.tickUntil(() -> screen.gameState == GameScreen.PLAYING, 40);
      Game.type("1234567890");
      Game.tick(1);
      assertEquals(Math.min(level, 11), screen.level);
    }
  }
}
