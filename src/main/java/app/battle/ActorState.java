/*
 * A mutable per-actor record of mode, grounded flag, timer, health, motion, position, speed, lives
 * and score. Every field starts at zero or false.
 */
package app.battle;

import com.jblend.graphics.j3d.Vector3D;

final class ActorState {
    int         mode = 0;
    boolean     grounded = false;
    int         timer = 0;

    int         health = 0;
    Vec6        motion = new Vec6();

    Vector3D    position = new Vector3D();

    int         speed = 0;

    int         lives = 0;
    int         score = 0;

    ActorState() {}
}
