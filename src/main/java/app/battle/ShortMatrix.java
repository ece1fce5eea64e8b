/*
 * Nine short values held in one flat array.
 */
package app.battle;

public final class ShortMatrix
{
    public short[] values = new short[9];
}
