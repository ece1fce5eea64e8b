/*
 * A StageBase variant. Its load ignores request and option, passes the record to the base load,
 * attaches a SparkEffect(300, 600) behavior and always returns true.
 */
package app.battle;

import app.render.GameContext;

final class ScriptedVehicle extends StageBase {
    ScriptedVehicle(GameContext engine) {
        super(engine);
    }

    public final boolean load(Context request, int option, byte[] data, int dataOffset, boolean enabled, int index, byte kind) {
        super.load(data, dataOffset, enabled, index, kind);
        behavior = new SparkEffect(300, 600);
        return true;
    }
}
