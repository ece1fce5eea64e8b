/*
 * Pairs a bounds pose with a short-valued offset vector.
 */
package app.battle;

public final class PoseHolder
{
    public BoundsData pose = new BoundsData();
    public ShortVector3 offset = new ShortVector3();
}
