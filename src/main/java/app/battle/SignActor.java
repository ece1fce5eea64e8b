/*
 * A Vehicle that does nothing per frame. tick returns dt unchanged and updateBehavior always
 * returns true.
 */
package app.battle;

import app.render.GameContext;

final class SignActor extends Vehicle {
    public final boolean updateBehavior(ParticlePool particleSystem) {
        return true;
    }

    SignActor(GameContext engine) {
        super(engine);
    }

    public final int tick(int dt) {
        return dt;
    }
}
