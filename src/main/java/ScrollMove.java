/*
 * Pans the map draw offset from where it is to where centerCamera would put it for a target, over
 * a set number of updates. activate must run first to find the end and the step sizes. Offsets are
 * kept times 10 so fractional steps add up, and close re-centres exactly, so rounding leaves no
 * error.
 */
import javax.microedition.lcdui.Graphics;

public class ScrollMove extends Scene
{

    private int x;
    private int y;
    private int targetX;
    private int targetY;
    private int endX;
    private int endY;
    private int stepX;
    private int stepY;
    private int steps;
    private boolean finished = false;

    public ScrollMove(int targetX, int targetY, int steps)
    {
        this.steps = steps;
        this.targetX = targetX;
        this.targetY = targetY;
    }

    public void activate()
    {
        int startX = Scene.world.mapDrawX, startY = Scene.world.mapDrawY;
        x = (startX * 10);
        y = (startY * 10);
        Scene.world.centerCamera(targetX, targetY);
        endX = (Scene.world.mapDrawX * 10);
        endY = (Scene.world.mapDrawY * 10);
        // With start 0, end 25 and 4 steps, endX is 250 and stepX is 62, so x goes 62, 124, 186,
        // 248 and the end is only passed on the fifth update.
        stepX = ((endX - x) / steps);
        stepY = ((endY - y) / steps);
        // centerCamera was called only to measure the end, so the start is put back and the pan
        // begins where the view was.
        Scene.world.mapDrawX = startX;
        Scene.world.mapDrawY = startY;
    }

    public void close()
    {
        Scene.world.centerCamera(targetX, targetY);
        super.close();
    }

    public void update()
    {

        if (finished)
        {
            close();
        }
        else if (Scene.world.isInputHeld(16))
        {
            finished = true;
            close();
            Scene.world.inputFlags = 0;
        }
        else
        {
            x += stepX;
            y += stepY;
            Scene.world.mapDrawX = x / 10;
            Scene.world.mapDrawY = y / 10;

            if (((stepX > 0) && 
                 (x >= endX)) || ((stepX < 0) && 
                                  (x <= endX)) || ((stepY > 0) && 
                                                   (y >= endY)) || ((stepY < 0) && 
                                                                    (y <= endY)) || ((stepX == 0) && 
                                                                                     (stepY == 0)))
            {
                finished = true;
                close();
            }
        }
    }

    public void paint(Graphics g)
    {
    }
}
