/*
 * Writes a save record by hand, picks Continue from the menu and checks that the level, lives,
 * player stats and hint flags come back from it, with the bytes in the order the inline comment
 * gives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueTest
{
  @Test
  public void continueBringsBackTheSavedLevelLivesStatsAndHintFlags() throws Exception
  {
    Game.start();
    GameScreen screen = Game.screen;
    // Deleting the store first means the new record is the store's first, with record id 1.
    RecordStore.deleteRecordStore("save");
    RecordStore save = RecordStore.openRecordStore("save", true);
    // level, lives, health, bombs, range, speed, hint bits
    save.addRecord(new byte[] {3, 4, 2, 3, 2, 2, 1 | 4 | 16}, 0, 7);
    save.closeRecordStore();

    Game.openMenu();
    Game.choose(45);
    Game.tickUntil(() -> screen.gameState != GameScreen.PANNING, 60);

    assertEquals(3, screen.level);
    assertEquals(4, screen.lives);
    assertEquals(2, screen.player.health);
    assertEquals(3, screen.player.bombsLeft);
    assertEquals(2, screen.player.range);
    // The saved speed byte 2 comes back as 40, twenty per step.
    assertEquals(40, screen.player.speed);
    // Hint bits 1, 4 and 16 leave the health, range and plate hints pending, and the other three
    // stay cleared.
    assertTrue(screen.healthHintPending);
    assertFalse(screen.bombHintPending);
    assertTrue(screen.rangeHintPending);
    assertFalse(screen.speedHintPending);
    assertTrue(screen.plateHintPending);
    assertFalse(screen.teleportHintPending);
  }
}
