package app.battle;

/**
 * Per-entity status read through Entity.state. Every field starts as zero or false.
 */
final class EntityStatus {
    int         phase = 0;
    int         state = 0;
    int         kind = 0;
    int         timer = 0;

    boolean     destroyed = false;
    boolean     exploded = false;
    boolean     smoking = false;
    boolean     damaged = false;
    boolean     pursuing = false;
}
