import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shared rules: text wrapping, strings with arguments, the resource pak. */
public class RulesTest
{
  /**
   * Set once for all tests, from the screen that Game.start builds.
   */
  static Font font;

  @BeforeClass
  public static void start() throws Exception
  {
    Game.start();
    font = Game.screen.smallFont;
  }

  @Test
  public void wrappingBreaksAtSpacesNewlinesWideCharactersAndCutsLongWords()
  {
    // each width is that of the widest expected line, which the whole text outgrows, so the
    // expected lines hold whatever fonts the machine has
    String[] spaced = {"one two", "three"};
    assertArrayEquals(spaced, TextPager.wrapText("one two three", widest(spaced), font));
    // A width of 1000 leaves the newline as the only break.
    assertArrayEquals(new String[] {"one", "two"}, TextPager.wrapText("one\ntwo", 1000, font));

    String word = "abcdefghijklmnopqrstuvwxyz";
    String[] cut = TextPager.wrapText(word, font.stringWidth("abcdefgh"), font);
    assertTrue(cut.length > 2);
    assertEquals(word, String.join("", cut));
    // Every piece must fit the eight-letter width, and joined they give back the word.
    for (String line : cut) assertTrue(font.stringWidth(line) <= font.stringWidth("abcdefgh"));

    // a line may break before and after a wide character
    String[] between = {"ab cd\u6f22", "\u5b57"};
    assertArrayEquals(between, TextPager.wrapText("ab cd\u6f22\u5b57", widest(between), font));
    String[] after = {"xy \u6f22", "ab"};
    assertArrayEquals(after, TextPager.wrapText("xy \u6f22ab", widest(after), font));
  }

  static int widest(String[] lines)
  {
    // Looks only at the first two lines, so each expected array holds exactly two.
    return Math.max(font.stringWidth(lines[0]), font.stringWidth(lines[1]));
  }

  @Test
  public void stringsTakeTheirArgumentsInTheirPlaceholders()
  {
    String text = Strings.get(60, new String[] {"2", "1000"});
    assertTrue(text.contains("2"));
    assertTrue(text.contains("1000"));
    // A brace left over would mean a placeholder went unfilled.
    assertTrue(!text.contains("{"));
    // Passing no arguments must give the same text as an empty argument array.
    assertEquals(Strings.get(52), Strings.get(52, new String[0]));
  }

  @Test
  public void thePakFindsResourcesInAnyOrderAndNoneForAMissingName() throws Exception
  {
    assertNull(GameScreen.readResource("missing.png"));
    byte[] last = GameScreen.readResource("11.map");
    byte[] first = GameScreen.readResource("tiles.prop");
    // Each entry is read twice, in both orders, so a lookup must not depend on what was read
    // before.
    assertArrayEquals(last, GameScreen.readResource("11.map"));
    assertArrayEquals(first, GameScreen.readResource("tiles.prop"));
    assertEquals(17, last[3]); // level 11 is 17 columns wide
    assertEquals(58, first[1]); // codes in the tile table
  }
}
