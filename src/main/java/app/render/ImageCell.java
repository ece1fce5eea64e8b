/*
 * Holds the source x and y that the number drawers copy into a Rect.
 */
package app.render;

public final class ImageCell
{
    public int srcX;
    public int srcY;
    public ImageCell(int srcX, int srcY)
    {
        this.srcX = srcX;
        this.srcY = srcY;
    }
}
