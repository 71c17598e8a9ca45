/*
 * Plays the enemy and boss levels tick by tick, using a seeded random source or moving actors by
 * hand so that each step is fixed. The tests share one screen, and each starts its level through
 * Game.play. They follow an enemy from laying a bomb to walking off and opening the exit, the
 * boss's walk and what sends it back, and the last level's end through the credits and the
 * high-score form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The enemy creatures of levels 3, 7 and 11, and the walking boss of levels 2 and 5. */
public class FoeTest
{
  static GameScreen screen;

  @BeforeClass
  public static void start() throws Exception
  {
    Game.start();
    Game.newGame();
    screen = Game.screen;
  }

  /** A blast on the enemy once its invincibility is over. */
  static void blast(Creature enemy) throws Exception
  {
    // State 0 is the enemy's state once its invincibility is over. A pixel position divided by 16
    // gives a tile, so the bomb goes off on the enemy's own tile.
    Game.tickUntil(() -> enemy.state == 0, 60);
    new Bomb(enemy.pos[0] / 16, enemy.pos[1] / 16, 1).explode(-1);
    Game.tick(1);
  }

  @Test
  public void anEnemyLaysBombsKeepsOutOfBlastsDiesWalksOffAndOpensTheExit() throws Exception
  {
    Game.play(3);
    // A fixed seed makes the enemy's random choices the same on every run.
    screen.random = new Random(3);
    Creature enemy = (Creature) screen.enemies.elementAt(0); // at (13,15), health 1
    // One tile left of the enemy, so on the next tick it lays a bomb of its own.
    screen.player.respawn(12 * 16, 15 * 16); // in its reach
    Game.tick(1);
    Bomb bomb = (Bomb) screen.bombs.lastElement();
    assertSame(enemy, bomb.owner);
    screen.player.respawn(16, 16);
    Game.tick(1);
    assertTrue(enemy.threatAt(bomb.pixelX, bomb.pixelY) < 0); // a ticking bomb is a danger too
    Game.tickUntil(() -> bomb.state == 1, 60);
    // While the bomb blasts, its tile rates -10000; a tile 48 pixels off on both axes lies outside
    // the cross and rates 0.
    assertEquals(-10000, enemy.threatAt(bomb.pixelX, bomb.pixelY));
    assertEquals(0, enemy.threatAt(bomb.pixelX + 48, bomb.pixelY + 48));
    Game.tickUntil(() -> !screen.bombs.contains(bomb), 10);
    // The enemy kept out of its own blast, so its health is unchanged.
    assertEquals(1, enemy.health);

    blast(enemy);
    assertEquals(0, enemy.health);
    assertEquals(1, enemy.state);
    blast(enemy);
    // A blast at health 0 starts its death, state 2; the exit still waits for the message and the
    // walk off.
    assertEquals(2, enemy.state); // dying
    assertFalse(screen.exitOpen);
    Game.tickUntil(() -> screen.gameState == GameScreen.MESSAGE, 60);
    assertEquals(Strings.get(14), Game.text((TextPager) Scene.scenes.elementAt(0)));
    Game.skipMessages();
    Game.tickUntil(() -> screen.exitOpen, 60);
    assertTrue(enemy.pos[0] >= screen.mapPixelWidth);

    Game.play(7);
    Creature next = (Creature) screen.enemies.elementAt(0); // health 2
    // With health set to 0, one blast is enough to start this enemy's death.
    next.health = 0;
    blast(next);
    Game.tickUntil(() -> screen.gameState == GameScreen.MESSAGE, 60);
    assertEquals(Strings.get(24), Game.text((TextPager) Scene.scenes.elementAt(0)));
    Game.skipMessages();
    Game.tickUntil(() -> screen.gameState == GameScreen.MESSAGE, 60);
    assertEquals(Strings.get(25), Game.text((TextPager) Scene.scenes.elementAt(0)));
  }

  @Test
  public void theBossWalksOffOrToTheExitAndAWalkerOrABlastSendsItBack() throws Exception
  {
    Game.play(2);
    Monster boss = screen.boss;
    assertEquals(112, boss.posX);
    Game.tick(20);
    // The boss moves a pixel a tick, so 20 ticks from its start at 112 reach 132.
    assertEquals(132, boss.posX);
    Walker walker = (Walker) screen.walkers.elementAt(0);
    walker.posX = boss.posX;
    walker.posY = boss.posY;
    walker.scaledX = walker.posX * 10;
    walker.scaledY = walker.posY * 10;
    Game.tick(1);
    // A walker on the boss sends it back to its start.
    assertEquals(112, boss.posX);
    screen.walkers.removeAllElements();

    Game.tick(20);
    new Bomb(boss.posX / 16, boss.posY / 16, 1).explode(-1);
    Game.tick(1);
    assertEquals(112, boss.posX);
    // A blast sends it back too, to (112,144).
    assertEquals(144, boss.posY);
    Game.tickUntil(() -> screen.boss.posX >= screen.mapPixelWidth, 250);

    Game.playAlone(5);
    Monster walkerBoss = screen.boss;
    // Level 5's boss heads for the tile left of the exit, on the exit's row, instead of straight
    // off the map.
    Game.tickUntil(() -> walkerBoss.posX == screen.exitPos[0] - 16, 250);
    assertEquals(screen.exitPos[1], walkerBoss.posY);
    assertFalse(screen.exitOpen);
    Game.tick(1);
    // The exit opens on the tick after the boss arrives beside it.
    assertTrue(screen.exitOpen);
    Game.tickUntil(() -> walkerBoss.posX >= screen.mapPixelWidth, 100);
  }

  @Test
  public void theLastEnemyEndsTheGameWithCreditsHighScoreAndTheEndScreen() throws Exception
  {
    Game.play(11);
    Creature enemy = (Creature) screen.enemies.elementAt(0);
    enemy.health = 0;
    blast(enemy);
    Game.tickUntil(() -> screen.gameState == GameScreen.MESSAGE, 60);
    assertEquals(Strings.get(34), Game.text((TextPager) Scene.scenes.elementAt(0)));
    Game.skipMessages();

    Game.tickUntil(() -> screen.gameState == GameScreen.MESSAGE, 60);
    // After the final message the saved state is credits, and a second message stands in front of
    // a CreditsScreen.
    assertEquals(GameScreen.CREDITS, Scene.savedState);
    assertEquals(Strings.get(35), Game.text((TextPager) Scene.scenes.elementAt(0)));
    assertTrue(Scene.scenes.elementAt(1) instanceof CreditsScreen);
    while (Scene.scenes.size() > 1) Game.press(Game.FIRE);
    CreditsScreen credits = (CreditsScreen) Scene.scenes.elementAt(0);
    assertTrue(credits.lines.length > 5);
    Game.tickUntil(() -> credits.finished, 400);
    assertTrue(credits.firstLine > 0); // scrolled
    Game.press(Game.FIRE);

    Form entry = (Form) Game.current();
    assertEquals(Strings.get(59), entry.getTitle());
    assertEquals(GameScreen.INTRO, screen.gameState);
    byte[] end = GameScreen.readResource("endscreen.png");
    // Compared by the top-left pixel: the splash is now the end screen.
    assertEquals(rgb(Image.createImage(end, 0, end.length)), rgb(screen.splashImage));
    screen.highScores.commandAction(Game.command(screen.highScores, "okCommand"), entry);
    screen.highScores.keyPressed(Game.FIRE);
    assertSame(screen, Game.current());
  }

  static int rgb(Image image)
  {
    int[] pixel = new int[1];
    image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
    return pixel[0];
  }
}
