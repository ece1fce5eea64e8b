// Stand-in for the J-Phone graphics utility: drawRegion through MIDP 2.0 Graphics.
package com.j_phone.util;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {
    public static void drawRegion(Graphics g, Image src, int xSrc, int ySrc, int width, int height,
                                  int transform, int xDest, int yDest, int anchor) {
        g.drawRegion(src, xSrc, ySrc, width, height, transform, xDest, yDest, anchor);
    }
}
