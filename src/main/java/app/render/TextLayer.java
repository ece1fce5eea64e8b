package app.render;

/**
 * xs, ys, texts and colors are parallel with capacity 32; size is the number of entries in use.
 */
final class TextLayer
{
    int[]    xs     = new int[32];
    int[]    ys     = new int[32];
    String[] texts  = new String[32];
    int[]    colors = new int[32];
    int      size   = 0;
}
