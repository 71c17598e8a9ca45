/*
 * Keeps a five-entry high score table, stored as a single record in a record store, shows it as a
 * full-screen canvas and asks for a name when a new score qualifies. The constructor loads the
 * table or rebuilds default entries. addHighScore inserts a score and opens a name form, and
 * commandAction saves the table once the name is confirmed. keyPressed returns to the screen
 * passed to addHighScore or showHighScores, and images are held only while the canvas is shown.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class HighScoreCanvas extends FullCanvas implements CommandListener
{
  public Image watchImage,anykeyImage;
  public String[] names;
  public int[] scores;
  private Command okCommand = new Command(Strings.get(51),Command.BACK,1);
  public MainMidlet app;
  public Displayable previousScreen=null;
  public int newEntryIndex;
  public TextField nameField;
  /**
   * Name remembered from the last entry, offered as the default text in the next name form.
   */
  public String lastName=Strings.get(58);
  
  public HighScoreCanvas(MainMidlet app)
  {
    this.app=app;
    names=new String[5];
    scores=new int[5];
    RecordStore rs=null;
    try
    {
      // The record holds five pairs of int score and UTF name, then the UTF last name.
      rs=RecordStore.openRecordStore("Dexter HighScore",true);
      // Any count other than one, such as zero on first run, rebuilds the store with default
      // entries.
      if (rs.getNumRecords()!=1)
      {
        rs.closeRecordStore();
        RecordStore.deleteRecordStore("Dexter HighScore");
        rs=RecordStore.openRecordStore("Dexter HighScore",true);
        
        ByteArrayOutputStream dataByteStream=new ByteArrayOutputStream();
        DataOutputStream dataStream=new DataOutputStream(dataByteStream);
        String unknown=Strings.get(58);
        for (int i=0; i<5; i++)
        {
          scores[i]=0;
          names[i]=unknown;
          dataStream.writeInt(0);//write score
          dataStream.writeUTF(unknown);//write name
        }
        dataStream.writeUTF(lastName);

        byte[] b=dataByteStream.toByteArray();

        rs.addRecord(b,0,b.length);
        rs.closeRecordStore();
      }
      else
      {
        // Record ids start at 1, so the single record has id 1.
        ByteArrayInputStream dataByteStream=new ByteArrayInputStream(rs.getRecord(1));
        DataInputStream dataStream=new DataInputStream(dataByteStream);
        for (int i=0; i<5; i++)
        {
          scores[i]=dataStream.readInt();
          names[i]=dataStream.readUTF();
        }
        lastName=dataStream.readUTF();
        rs.closeRecordStore();
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  public void showNotify()
  {
    try
    {
      byte[] imageData=GameScreen.readResource("anykey.png");
      anykeyImage=Image.createImage(imageData,0,imageData.length);
      imageData=GameScreen.readResource("watch.png");
      watchImage=Image.createImage(imageData,0,imageData.length);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  public void hideNotify()
  {
    // Releases both images while hidden, and showNotify reloads them.
    anykeyImage=null;
    watchImage=null;
    System.gc();
  }
  
  public void commandAction(Command cmd,Displayable disp)
  {
    if (cmd==okCommand)
    {
      try
      {      
        lastName=nameField.getString();
        names[newEntryIndex]=lastName;

        // The store is recreated so it again holds exactly one record with id 1, as the
        // constructor expects.
        RecordStore.deleteRecordStore("Dexter HighScore");
        RecordStore rs=RecordStore.openRecordStore("Dexter HighScore",true);

        ByteArrayOutputStream dataByteStream=new ByteArrayOutputStream();
        DataOutputStream dataStream=new DataOutputStream(dataByteStream);

        for (byte i=0; i<5; i++)
        {
          dataStream.writeInt(scores[i]);//write score
          dataStream.writeUTF(names[i]);//write name
        }
        dataStream.writeUTF(lastName);

        byte[] b=dataByteStream.toByteArray();

        rs.addRecord(b,0,b.length);
        
        rs.closeRecordStore();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      Display.getDisplay(app).setCurrent(this);
    }
  }

  public void paint(Graphics g)
  {
    // Rows start at y 65 and are 16 pixels apart, so the fifth row's top is at 65+4*16=129.
    int y=65;
    
    g.drawImage(watchImage,0,0,Graphics.TOP|Graphics.LEFT);

    g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
    g.setColor(0);
    g.drawString(Strings.get(46),getWidth()/2,50,Graphics.TOP|Graphics.HCENTER);
    // setColor ignores the top byte, so this is black as well.
    g.setColor(0xff000000);
    g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
    int margin=30;
    for (byte i=0; i<5; i++)
    {
      g.drawString((i+1)+". "+names[i],margin,y,Graphics.TOP|Graphics.LEFT);
      g.drawString(""+scores[i],getWidth()-margin,y,Graphics.TOP|Graphics.RIGHT);
      y+=16;
    }
    
    g.drawImage(anykeyImage,getWidth()/2,getHeight(),Graphics.BOTTOM|Graphics.HCENTER);
  }
  
  /**
   * A score must be strictly greater than an entry, so ties never displace it. For example, with
   * 50,40,30,20,10 a score of 35 lands at index 2, 30 and 20 shift down and 10 is dropped. The
   * table is saved only when the name is confirmed. It returns false with the display unchanged if
   * no entry is beaten.
   */
  public boolean addHighScore(int score,Displayable previousScreen)
  {
    this.previousScreen=previousScreen;
    for (byte i=0; i<5; i++)
    {
      if (score>scores[i])
      {
        for (byte j=4; j>i; j--)
        {
          scores[j]=scores[j-1];
          names[j]=names[j-1];
        }
        newEntryIndex=i;
        scores[i]=score;
        Form form=new Form(Strings.get(59));
        String label=Strings.get(60,new String[] {""+(i+1),""+score});
        // Names are limited to 10 characters.
        nameField=new TextField(label,lastName,10,TextField.ANY);
        form.append(nameField);
        form.addCommand(okCommand);
        form.setCommandListener(this);
        Display.getDisplay(app).setCurrent(form);
        return true;
      }
    }
    return false;
  }
  
  public void showHighScores(Displayable previousScreen)
  {
    this.previousScreen=previousScreen;
    Display.getDisplay(app).setCurrent(this);
  }
  
  public void keyPressed(int code)
  {
    // Any key leaves the table.
    Display.getDisplay(app).setCurrent(previousScreen);
  }
}
