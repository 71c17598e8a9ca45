import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageFrame
{
  private Image image;
  public short offsetX, offsetY, width, height;

  /**
   * column and row index the frame in the image's grid. For example, frame (2,1) with size
   * 16x16 starts at pixel (32,16) in the image.
   */
  public ImageFrame(Image image, int column, int row,int frameWidth, int frameHeight)
  {
    this.image=image;
    width=(short)frameWidth;
    height=(short)frameHeight;
    offsetX=(short)(column*frameWidth);
    offsetY=(short)(row*frameHeight);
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
