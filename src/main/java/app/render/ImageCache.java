/*
 * Keeps four parallel arrays sized by the constructor, so one index pairs an id, a stamp, an image
 * and a Rect, with size starting at zero.
 */
package app.render;

import javax.microedition.lcdui.Image;

final class ImageCache
{
    int[]   ids    = null;
    int[]   stamps = null;
    Image[]  images = null;
    Rect[]   params = null;
    int     size   = 0;

    ImageCache(int count)
    {
        ids    = new int[count];
        stamps = new int[count];
        images = new Image[count];
        params = new Rect[count];
        size   = 0;
    }
}
