/*
 * A group of HitBox sprites with an active flag, a count and an index. The array starts as null.
 */
package app.battle;

final class SpriteGroup {
    HitBox[] sprites = null;
    boolean active;
    int count;
    int index;
}
