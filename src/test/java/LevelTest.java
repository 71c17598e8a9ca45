/*
 * Plays level 0, with its walkers removed and reloaded before each test, through the plate and
 * exit, death and game over, text pages and scrolls, a teleporter and the turrets. A held arrow
 * moves the player one 16-pixel tile in 8 ticks, which the tile positions in the comments rely on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest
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
    Game.playAlone(0);
    player = screen.player;
  }

  @Test
  public void thePlateOpensTheExitWhichSavesAndLoadsTheNextLevel() throws Exception
  {
    // Tile code 43 is the plate pickup; walking onto it sets hasPlate and shows a hint, which is
    // skipped.
    Game.setTile(2, 1, 43);
    Game.hold(Game.RIGHT, 8);
    Game.skipMessages();
    assertTrue(player.hasPlate);

    player.respawn(12 * 16, 13 * 16); // two tiles left of the exit at (14,13)
    Game.hold(Game.RIGHT, 8);
    assertFalse(screen.exitOpen);
    Game.tick(1);
    // The exit opens on the tick after the player arrives beside it holding the plate, and its
    // tile turns to 21.
    assertTrue(screen.exitOpen);
    assertEquals(21, Game.tile(14, 13));

    // Nine more ticks walk through the exit: level 1 loads, 17 columns wide, and record 1 of the
    // save holds the new level in byte 0 and the lives in byte 1.
    Game.hold(Game.RIGHT, 9);
    assertEquals(1, screen.level);
    assertEquals(17, screen.mapCols);
    RecordStore save = RecordStore.openRecordStore("save", false);
    byte[] record = save.getRecord(1);
    save.closeRecordStore();
    assertEquals(1, record[0]);
    assertEquals(screen.lives, record[1]);
  }

  @Test
  public void aDeadPlayerRespawnsUntilTheLivesRunOutThenGameOverHighScoreMenuAndContinue()
      throws Exception
  {
    byte lives = screen.lives;
    Game.hold(Game.RIGHT, 8);
    // The player stays on the bomb laid at (2,1), so its blast kills the player.
    Game.press(Game.FIRE); // and stays on it
    Game.tickUntil(() -> player.state == 2, 70);
    Game.tickUntil(() -> screen.lives == lives - 1, 20);
    // A lost life puts the player back at the drop point and scrolls the view back in the MESSAGE
    // state.
    assertEquals(GameScreen.MESSAGE, screen.gameState); // scrolling back
    assertEquals(screen.dropX, player.pos[0]);
    assertEquals(screen.dropY, player.pos[1]);
    assertEquals(1, player.state);
    Game.tickUntil(() -> screen.gameState == GameScreen.PLAYING, 20);

    screen.lives = 0;
    // With no lives left, the next death ends the game, and these points put the score into the
    // high-score table.
    screen.addScorePopup(4, 0, 0);
    Game.tickUntil(() -> player.state == 0, 60);
    Game.press(Game.FIRE);
    Game.tickUntil(() -> screen.gameState == GameScreen.GAME_OVER, 80);
    assertEquals(0, screen.lives);
    // Game over lasts 29 ticks; the 30th, 1.5 s at 50 ms a tick, brings up the name form.
    Game.tick(29);
    assertSame(screen, Game.current());
    Game.tick(1);
    Form entry = (Form) Game.current();
    assertEquals(Strings.get(59), entry.getTitle());
    screen.highScores.commandAction(Game.command(screen.highScores, "okCommand"), entry);
    assertSame(screen.highScores, Game.current());
    screen.highScores.keyPressed(Game.FIRE);
    assertEquals(Strings.get(43), ((List) Game.current()).getTitle());

    // Continue after game over starts level 0 with savedLives as its lives.
    screen.savedLives = 2;
    Game.choose(45);
    assertSame(screen, Game.current());
    assertEquals(2, screen.lives);
    assertEquals(0, screen.level);
    assertTrue(screen.gameState == GameScreen.MESSAGE || screen.gameState == GameScreen.READY);
  }

  @Test
  public void textPagesPageByTwoLinesAndScrollsEndAtTheirTarget() throws Exception
  {
    screen.startLevel((byte) 0, screen.savedLives);
    TextPager page = (TextPager) Scene.scenes.elementAt(0);
    assertTrue(page.lines.length > 2); // more than one page, whatever the font
    // Two lines to a page, rounded up: five lines would make three pages.
    assertEquals((page.lines.length + 1) / 2, page.pageCount); // two lines a page
    Game.tick(160);
    assertEquals(0, page.pageIndex);
    Game.tick(1); // after 8 s
    // A page turns by itself after 8 s: it is still on page 0 after 160 ticks of 50 ms and on page
    // 1 after the next.
    assertEquals(1, page.pageIndex);
    Game.tick(200); // the last page waits
    assertTrue(Scene.scenes.contains(page));
    Game.press(Game.FIRE);
    assertFalse(Scene.scenes.contains(page));
    assertTrue(Scene.scenes.elementAt(0) instanceof ScrollMove);

    Game.tickUntil(() -> Scene.scenes.size() == 1, 25);
    // The map drawn at viewport size minus map size shows its bottom-right corner, where the exit
    // is; the second scroll returns to (0,0).
    assertEquals(screen.viewportWidth - screen.mapPixelWidth, screen.mapDrawX); // at the exit
    assertEquals(screen.viewportHeight - screen.mapPixelHeight, screen.mapDrawY);
    Game.tickUntil(() -> Scene.scenes.isEmpty(), 25);
    assertEquals(0, screen.mapDrawX); // back at the drop point
    assertEquals(0, screen.mapDrawY);
    assertEquals(GameScreen.READY, screen.gameState);

    screen.startLevel((byte) 6, screen.savedLives);
    CreditsScreen credits = (CreditsScreen) Scene.scenes.elementAt(0);
    // Level 6 opens with a CreditsScreen that types one character a tick while the map is hidden;
    // FIRE shows the map and the text page, which '0' skips.
    assertFalse(screen.showMap);
    Game.tick(5);
    assertEquals(5, credits.charIndex);
    assertEquals(Strings.get(15), String.join(" ", credits.lines));
    Game.press(Game.FIRE);
    assertFalse(Scene.scenes.contains(credits));
    assertTrue(screen.showMap);
    assertTrue(Scene.scenes.elementAt(0) instanceof TextPager);
    Game.press('0');
    assertTrue(Scene.scenes.isEmpty());
    assertEquals(GameScreen.READY, screen.gameState);
  }

  @Test
  public void aTeleporterScrollsToAndPutsThePlayerAtItsDestination() throws Exception
  {
    Game.play(1);
    player.respawn(16, 12 * 16);
    // Stepping onto the pad moves the player at once and starts a scroll from the map's left edge
    // to its right edge.
    Game.hold(Game.DOWN, 8); // onto the pad at (1,13), whose other end is (15,1)
    assertEquals(15 * 16, player.pos[0]);
    assertEquals(16, player.pos[1]);
    assertTrue(Scene.scenes.elementAt(0) instanceof ScrollMove);
    assertEquals(0, screen.mapDrawX);
    Game.tickUntil(() -> !(Scene.scenes.elementAt(0) instanceof ScrollMove), 25);
    assertEquals(screen.viewportWidth - screen.mapPixelWidth, screen.mapDrawX);
    assertEquals(0, screen.mapDrawY);
    assertEquals(Strings.get(38), Game.text((TextPager) Scene.scenes.elementAt(0)));
  }

  @Test
  public void turretsTurnFireBombsAndBreakWithAPauseBetweenHitsOpeningTheExit()
      throws Exception
  {
    Game.play(1);
    Turret plain = (Turret) screen.turrets.elementAt(0); // (8,6), health 2
    Turret smart = (Turret) screen.turrets.elementAt(1); // (4,10), turns towards the player
    Game.tick(1);
    // The smart turret turns on the first tick, keeps that frame for the next 15 and turns again
    // on the 17th.
    assertEquals(1, smart.frame);
    Game.tick(15);
    assertEquals(1, smart.frame);
    Game.tick(1);
    assertEquals(2, smart.frame);

    Game.tickUntil(() -> !smart.bullets.isEmpty(), 40);
    Projectile shot = (Projectile) smart.bullets.elementAt(0);
    Game.tickUntil(() -> smart.bullets.isEmpty(), 40);
    Bomb landed = screen.findBombAt(shot.x / 16, shot.y / 16);
    assertNotNull(landed);
    // Its shot lands as a bomb with no owner; the turret is then taken off, leaving only the plain
    // one.
    assertNull(landed.owner);
    screen.turrets.removeElement(smart);

    new Bomb(7, 6, 1); // beside the plain turret
    Game.tick(10);
    new Bomb(9, 6, 1);
    Game.tick(35);
    new Bomb(8, 7, 1);
    // The first two blasts are 10 ticks, 0.5 s, apart, inside the 2 s pause, so only the first of
    // them counts; the third goes off 45 ticks after the first and breaks the turret.
    Game.tickUntil(() -> screen.findBombAt(9, 6) == null, 40); // two hits within 2 s
    assertEquals(0, plain.state);
    Game.tickUntil(() -> plain.state == 1, 60);
    assertFalse(screen.exitOpen);
    Game.tickUntil(() -> !screen.turrets.contains(plain), 30);
    // The exit opens only once the broken turret has left the list.
    assertTrue(screen.exitOpen);
  }
}
