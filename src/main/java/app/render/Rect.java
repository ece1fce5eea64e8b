package app.render;

/**
 * Rectangle at (x, y) of size width x height.
 */
public final class Rect
{
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect()
    {
    }

    public Rect(int x, int y, int width, int height)
    {
        set(x, y, width, height);
    }

    public void set(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
