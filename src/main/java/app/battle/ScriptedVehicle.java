package app.battle;

import app.render.GameContext;

final class ScriptedVehicle extends StageBase {
    ScriptedVehicle(GameContext engine) {
        super(engine);
    }

    /**
     * Same stage record load as ChaseVehicle, with a SparkEffect(300, 600). Always returns true.
     */
    public final boolean load(Context data, int x, byte[] y, int z, boolean variant, int par, byte angle) {
        super.load(y, z, variant, par, angle);
        behavior = new SparkEffect(300, 600);
        return true;
    }
}
