package app.battle;

/**
 * The part of every parts record that MapData.readBounds fills: an id, six stat shorts and a type
 * byte.
 */
public final class BoundsData
{
    public short id;
    public short cost;
    public short weight;
    public short energyUse;
    public short heightRating;
    public short damageRating;
    public short figureId;
    public byte type;
}
