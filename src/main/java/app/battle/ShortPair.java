/*
 * Two short values named low and high.
 */
package app.battle;

public final class ShortPair
{
    public short low;
    public short high;
}
