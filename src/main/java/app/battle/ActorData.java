/*
 * Holds an actor's bounds geometry and a short-pair material, both preallocated.
 */
package app.battle;

public final class ActorData
{
    public BoundsData geometry = new BoundsData();
    public ShortPair material = new ShortPair();
}
