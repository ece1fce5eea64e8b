/*
 * Holds two sets of x, y and z ints, all starting at zero.
 */
package app.battle;

final class Vec6 {
    int x0;
    int y0;
    int z0;
    int x1;
    int y1;
    int z1;

    Vec6() {}
}
