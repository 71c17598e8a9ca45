/*
 * Drives the main menu from the intro: the help and credits forms, the options form and its
 * settings record, and the error alert. Each test opens the menu with FIRE. A command takes effect
 * on the tick after it, so each commandAction here is followed by an update.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
  static GameScreen screen;

  @BeforeClass
  public static void start() throws Exception
  {
    Game.start();
    screen = Game.screen;
    Game.tickUntil(() -> screen.gameState == GameScreen.INTRO, 40);
  }

  @Before
  public void menu() throws Exception
  {
    Game.press(Game.FIRE);
    assertTrue(Game.current() instanceof List);
  }

  @Test
  public void helpAndCreditsShowTheirTextsAndBackReturnsToTheMenu() throws Exception
  {
    // Each pair is a menu entry's string id and the id of the text its form shows.
    int[][] entries = {{48, 53}, {49, 54}};
    for (int[] entry : entries)
    {
      Game.choose(entry[0]);
      Form form = (Form) Game.current();
      assertEquals(Strings.get(entry[0]), form.getTitle());
      assertEquals(Strings.get(entry[1]), ((StringItem) form.get(0)).getText());
      screen.commandAction(Game.command(screen, "backCommand"), form);
      screen.update();
      assertTrue(Game.current() instanceof List);
    }
  }

  @Test
  public void optionsAreSavedReadBackAtTheNextStartAndNotWrittenUnchanged() throws Exception
  {
    Game.choose(47);
    Form options = (Form) Game.current();
    assertTrue(screen.soundChoice.isSelected(0));
    // Entry 0 of the sound choice is music, and clearing it turns music off.
    screen.soundChoice.setSelectedIndex(0, false);
    screen.commandAction(Game.command(screen, "applyCommand"), options);
    screen.update();
    assertTrue(Game.current() instanceof List);
    assertFalse(GameScreen.musicOn);
    RecordStore settings = RecordStore.openRecordStore("settings", false);
    // The settings byte keeps bits 2 and 4, and bit 1 is now clear with music off.
    assertEquals(2 | 4, settings.getRecord(1)[0]);
    settings.closeRecordStore();

    GameScreen.musicOn = true;
    // loadMenu(true) reads the record again, so musicOn comes back false from it and not from the
    // field set just before.
    screen.loadMenu(true); // as the next start does
    assertFalse(GameScreen.musicOn);
    assertTrue(GameScreen.sfxOn);
    assertFalse(screen.soundChoice.isSelected(0));

    settings = RecordStore.openRecordStore("settings", false);
    // Bit 8 is set only in the stored record; it is still there after applying unchanged options,
    // so the record was not rewritten.
    settings.setRecord(1, new byte[] {2 | 4 | 8}, 0, 1); // a bit that no write sets
    settings.closeRecordStore();
    display().setCurrent(screen);
    Game.current();
    Game.openMenu();
    Game.choose(47);
    screen.commandAction(Game.command(screen, "applyCommand"), Game.current());
    screen.update();
    settings = RecordStore.openRecordStore("settings", false);
    assertEquals(2 | 4 | 8, settings.getRecord(1)[0]);
    settings.closeRecordStore();
  }

  @Test
  public void errorsShowAnAlertWithTheMessage() throws Exception
  {
    // With no save record Continue fails, and the failure's message appears in an error alert that
    // stays until it is dismissed.
    RecordStore.deleteRecordStore("save"); // Continue can't read it
    Game.choose(45);
    Alert alert = (Alert) Game.current();
    assertEquals(AlertType.ERROR, alert.getType());
    assertEquals(Alert.FOREVER, alert.getTimeout());
    assertTrue(alert.getString().contains("RecordID"));

    MainMidlet.showError("a message");
    assertEquals("a message", ((Alert) Game.current()).getString());
    // Showing the game screen again replaces the alert before the next test.
    display().setCurrent(screen);
    assertSame(screen, Game.current());
  }

  static Display display()
  {
    return Display.getDisplay(MainMidlet.instance);
  }
}
