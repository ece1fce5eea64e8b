package app.battle;

/**
 * Pairs a pose with a short offset, both allocated with the holder.
 */
public final class PoseHolder
{
    public Pose pose = new Pose();
    public ShortVector3 offset = new ShortVector3();
}
