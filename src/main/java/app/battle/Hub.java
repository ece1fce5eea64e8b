/*
 * Static holder of one ground collider and one collision resolver, handed out as Collider by
 * package getters.
 */
package app.battle;

public final class Hub
{

    static GroundCollider primary = new GroundCollider();
    static CollisionResolver secondary = new CollisionResolver();

    static Collider getPrimary()
    {
        return primary;
    }

    static Collider getSecondary()
    {
        return secondary;
    }
}
