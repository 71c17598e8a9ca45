public class Region
{

    public short x, y, toX, toY; // a teleporter pad and where it leads, in pixels

    /**
     * Coordinates are stored as shorts, so values outside the short range wrap.
     */
    public Region(int x, int y, int toX, int toY)
    {
        this.x = (short)x;
        this.y = (short)y;
        this.toX = (short)toX;
        this.toY = (short)toY;
    }

    /**
     * Only the pad is compared, not the destination.
     */
    public boolean isAt(int x, int y)
    {
        if ((this.x == x) && (this.y == y))
        {
            return true;
        }

        return false;
    }
}
