/*
 * Three short components named dx, dy and dz.
 */
package app.battle;

public final class ShortVector3
{
    public short dx;
    public short dy;
    public short dz;
}
