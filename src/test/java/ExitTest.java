/*
 * Picks the menu's seventh entry by hand and checks that the host has ended the MIDlet.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
  @Test
  public void theMenusExitEndsTheMidlet() throws Exception
  {
    Game.start();
    MainMidlet midlet = MainMidlet.instance;
    Game.openMenu();
    List menu = (List) Game.current();
    assertNotNull(MIDletBridge.getMIDletContext(midlet));
    menu.setSelectedIndex(6, true);
    Game.screen.commandAction(List.SELECT_COMMAND, menu);
    // The selection is only acted on by the next tick, so the context is gone only after this
    // update.
    Game.screen.update();
    assertNull(MIDletBridge.getMIDletContext(midlet)); // the host has ended it
  }
}
