package app.battle;

/**
 * One grid cell of a TerrainPatch: a material index, a height in levels and the prop placed on
 * it, which starts null.
 */
final class Cell
{
    byte material;
    byte height;
    Prop prop = null;
}
