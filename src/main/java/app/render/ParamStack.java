/*
 * Pairs 16 int ids with 16 Rect entries by index, with size starting at zero.
 */
package app.render;

final class ParamStack
{
    int[]  ids    = new int[16];
    Rect[] params = new Rect[16];
    int    size   = 0;
}
