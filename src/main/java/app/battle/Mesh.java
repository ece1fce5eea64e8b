package app.battle;

/**
 * The 11 shorts of a 48-byte sprite record, bytes 24-47 with 34-35 skipped, in record order.
 */
public final class Mesh
{
    public short radius;
    public short texture;
    public short speed;
    public short phase;
    public short height;
    public short fade;
    public short length;
    public short rotation;
    public short depth;
    public short index;
    public short offsetZ;
}
