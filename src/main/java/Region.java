public class Region
{

    public short x, y, width, height;

    /**
     * Coordinates are stored as shorts, so values outside the short range wrap.
     */
    public Region(int x, int y, int w, int h)
    {
        this.x = (short)x;
        this.y = (short)y;
        this.width = (short)w;
        this.height = (short)h;
    }

    /**
     * Only the origin is compared, and the size is ignored.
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
