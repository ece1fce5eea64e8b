/*
 * A point with an int x and short y and z.
 */
package app.battle;

public final class Point3i {
    public int x;
    public short y;
    public short z;

    public Point3i() {}
}
