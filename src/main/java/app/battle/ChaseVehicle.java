/*
 * A StageBase variant. Its load ignores the engine and centerX arguments, runs the base load, then
 * attaches a BurstEffect(1000) behavior and always returns true.
 */
package app.battle;

import app.render.GameContext;

final class ChaseVehicle extends StageBase {
    ChaseVehicle(GameContext engine) {
        super(engine);
    }

    public final boolean load(Context engine, int centerX, byte[] entry, int x, boolean entity, int par, byte angle) {
        super.load(entry, x, entity, par, angle);
        this.behavior = new BurstEffect(1000);
        return true;
    }
}
