/*
 * Plain record grouping an entity state, collider, sound slot, kind and lifetime.
 */
package app.battle;

import app.render.SoundSlot;

final class ActorSlot
{
    EntityState state = new EntityState();
    Collider2 model = null;
    SoundSlot position = null;
    short kind = 0;
    int lifetime = 0;
}
