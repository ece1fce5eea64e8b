package app.battle;

/**
 * Shared static instances; every getter call returns the same collider object.
 */
public final class Hub
{

    static BoundaryCollider primary = new BoundaryCollider();
    static CollisionResolver secondary = new CollisionResolver();

    static ColliderBase getPrimary()
    {
        return primary;
    }

    static ColliderBase getSecondary()
    {
        return secondary;
    }
}
