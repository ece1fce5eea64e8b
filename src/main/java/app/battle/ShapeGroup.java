/*
 * Array of sprite groups; HitSweep iterates shapes.length rather than shapeCount.
 */
package app.battle;

final class ShapeGroup
{
    SpriteGroup[] shapes = null;
    int shapeCount;
}
