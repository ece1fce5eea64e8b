/*
 * Holds left, top, right and bottom int edges, all starting at zero.
 */
package app.battle;

final class Rect4 {
    int left;
    int top;
    int right;
    int bottom;

    Rect4() {}
}
