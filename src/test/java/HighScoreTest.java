/*
 * Checks the high-score table against a record written here: five scores with their names, then
 * the last name entered. One test places a new score and reads the saved table back; the other
 * opens the table from the menu and replaces an unreadable record with a blank table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreTest
{
  static final String STORE = "Dexter HighScore";
  static GameScreen screen;

  @BeforeClass
  public static void start() throws Exception
  {
    Game.start();
    screen = Game.screen;
    Game.openMenu();
  }

  /**
   * Replaces the whole store with one record in the layout the table reads: five int and UTF
   * pairs, then a UTF name.
   */
  static void store(int[] scores, String[] names, String last) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(bytes);
    for (int i = 0; i < 5; i++)
    {
      data.writeInt(scores[i]);
      data.writeUTF(names[i]);
    }
    data.writeUTF(last);
    RecordStore.deleteRecordStore(STORE);
    RecordStore store = RecordStore.openRecordStore(STORE, true);
    store.addRecord(bytes.toByteArray(), 0, bytes.size());
    store.closeRecordStore();
  }

  @Test
  public void theTableOfFiveComesFromTheStoreAndABetterScoreIsNamedPlacedAndSaved()
      throws Exception
  {
    store(new int[] {500, 400, 300, 200, 100}, new String[] {"a", "b", "c", "d", "e"}, "e");
    HighScoreCanvas table = new HighScoreCanvas(MainMidlet.instance);
    assertArrayEquals(new int[] {500, 400, 300, 200, 100}, table.scores);
    assertEquals("c", table.names[2]);

    List menu = (List) Game.current();
    // A score equal to the lowest, 100, does not enter the table, and the display is left as it
    // was.
    assertFalse(table.addHighScore(100, menu)); // beats none: nothing asked
    assertSame(menu, Game.current());

    assertTrue(table.addHighScore(350, menu));
    Form entry = (Form) Game.current();
    TextField name = (TextField) entry.get(0);
    assertEquals("e", name.getString()); // the last name entered
    // 350 falls between 400 and 300, so it takes third place; string 60 gets the place and the
    // score as its {0} and {1}.
    assertEquals(Strings.get(60, new String[] {"3", "350"}), name.getLabel());
    name.setString("z");
    table.commandAction(Game.command(table, "okCommand"), entry);
    assertSame(table, Game.current());
    table.keyPressed(Game.FIRE);
    // FIRE on the table goes back to the displayable passed in, here the menu.
    assertSame(menu, Game.current());

    HighScoreCanvas saved = new HighScoreCanvas(MainMidlet.instance);
    // Read back, 350 is third and the lowest entry, 100 by e, is gone.
    assertArrayEquals(new int[] {500, 400, 350, 300, 200}, saved.scores);
    assertArrayEquals(new String[] {"a", "b", "z", "c", "d"}, saved.names);
    assertEquals("z", saved.lastName);
  }

  @Test
  public void theMenuShowsTheTableAndADamagedStoreIsRebuilt() throws Exception
  {
    Game.choose(46);
    assertSame(screen.highScores, Game.current());
    screen.highScores.keyPressed(Game.FIRE);
    assertTrue(Game.current() instanceof List);

    RecordStore store = RecordStore.openRecordStore(STORE, true);
    // A one-byte record, too short for the layout the table reads.
    store.addRecord(new byte[] {1}, 0, 1);
    store.closeRecordStore();
    HighScoreCanvas rebuilt = new HighScoreCanvas(MainMidlet.instance);
    // The rebuilt table has five zero scores named by string 58, and the store is left with a
    // single record.
    assertArrayEquals(new int[5], rebuilt.scores);
    assertEquals(Strings.get(58), rebuilt.names[4]);
    store = RecordStore.openRecordStore(STORE, false);
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
  }
}
