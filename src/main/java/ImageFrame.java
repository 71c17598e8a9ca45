import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageFrame
{
  private Image image;
  public short offsetX, offsetY, width, height;

  /**
   * setx and sety are frame column and row indexes. For example, frame (2,1) with size 16x16
   * starts at pixel (32,16) in the image.
   */
  public ImageFrame(Image image, int setx, int sety,int setw, int seth)
  {
    this.image=image;
    width=(short)setw;
    height=(short)seth;
    offsetX=(short)(setx*setw);
    offsetY=(short)(sety*seth);
  }
  
  public void drawFrame(Graphics g, int x, int y)
  {
    //limit the drawing around the specified area
    int cx=g.getClipX();
    int cy=g.getClipY();
    int cw=g.getClipWidth();
    int ch=g.getClipHeight();
    // The clip is the frame's area, bounded by the old clip.
    g.clipRect(x,y,width,height);
    
    //draw the image offset to match the specified frame
    g.drawImage(image,x-offsetX,y-offsetY,Graphics.LEFT|Graphics.TOP);
    
    //return to the previous setting of clipping
    g.setClip(cx,cy,cw,ch);
  }
}
