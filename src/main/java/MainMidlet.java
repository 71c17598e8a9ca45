/*
 * Starts the game once: it loads localized strings, builds and prepares the main screen, and runs
 * the game task on a timer every tick. The static instance lets other code exit the application or
 * show errors.
 */
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{
  public static MainMidlet instance=null;
  public GameScreen mainScreen;
  public GameTask gameTask;
  public Timer timer=null;

  
  public void startApp()
  {
    // The guard keeps setup from being repeated when startApp is called again after a pause.
    if (instance==null)
    {
      instance=this;
      try
      {  
        Strings.load("/local.bin");
        mainScreen=new GameScreen(this);
        mainScreen.loadAssets();
        mainScreen.loadMenu(true);
        gameTask=new GameTask(mainScreen);
        timer = new Timer();
        timer.schedule(gameTask,0,GameScreen.TICK_LENGTH);
        Display.getDisplay(this).setCurrent(mainScreen);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        // The alert stays until dismissed.
        showError(ex.toString());
      }
    }
  }
  
  public void destroyApp(boolean unconditional)
  {
    if (instance.timer!=null) instance.timer.cancel();
    instance=null;
  }
  
  public void pauseApp()
  {
  }
  
  public static void exitApp()
  {
    MainMidlet midlet=instance;
    // notifyDestroyed does not call destroyApp, so the timer is cancelled here first.
    midlet.destroyApp(true);
    midlet.notifyDestroyed();
  }
  
  public static void showError(String s)
  {
    Alert alert=new Alert("An exception has occured",s,null,AlertType.ERROR);
    alert.setTimeout(Alert.FOREVER);
    Display.getDisplay(instance).setCurrent(alert);
  }
}
