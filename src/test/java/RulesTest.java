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
    int width = font.stringWidth("one two");
    assertArrayEquals(new String[] {"one two", "three"}, TextPager.wrapText("one two three", width, font));
    assertArrayEquals(new String[] {"one", "two"}, TextPager.wrapText("one\ntwo", 1000, font));

    String word = "abcdefghijklmnopqrstuvwxyz";
    String[] cut = TextPager.wrapText(word, font.stringWidth("abcdefgh"), font);
    assertTrue(cut.length > 2);
    assertEquals(word, String.join("", cut));
    for (String line : cut) assertTrue(font.stringWidth(line) <= font.stringWidth("abcdefgh"));

    String wide = "ab cd\u6f22\u5b57"; // a line may break between wide characters
    assertArrayEquals(new String[] {"ab cd\u6f22", "\u5b57"},
        TextPager.wrapText(wide, font.stringWidth("ab cd\u6f22"), font));
    assertArrayEquals(new String[] {"\u6f22", "ab"},
        TextPager.wrapText("\u6f22ab", font.stringWidth("\u6f22a"), font));
  }

  @Test
  public void stringsTakeTheirArgumentsInTheirPlaceholders()
  {
    String text = Strings.get(60, new String[] {"2", "1000"});
    assertTrue(text.contains("2"));
    assertTrue(text.contains("1000"));
    assertTrue(!text.contains("{"));
    assertEquals(Strings.get(52), Strings.get(52, new String[0]));
  }

  @Test
  public void thePakFindsResourcesInAnyOrderAndNoneForAMissingName() throws Exception
  {
    assertNull(GameScreen.readResource("missing.png"));
    byte[] last = GameScreen.readResource("11.map");
    byte[] first = GameScreen.readResource("tiles.prop");
    assertArrayEquals(last, GameScreen.readResource("11.map"));
    assertArrayEquals(first, GameScreen.readResource("tiles.prop"));
    assertEquals(17, last[3]); // level 11 is 17 columns wide
    assertEquals(58, first[1]); // codes in the tile table
  }
}
