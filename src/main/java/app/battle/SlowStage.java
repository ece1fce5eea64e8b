package app.battle;

import app.render.GameContext;

/**
 * behavior is assigned after StageBase.load, so it replaces whatever that call sets.
 */
final class SlowStage extends StageBase
{
    SlowStage(GameContext stage)
    {
        super(stage);
    }

    public final boolean load(Context request, int option, byte[] data, int dataOffset, boolean enabled, int index, byte kind)
    {
        super.load(data, dataOffset, enabled, index, kind);
        behavior = new SparkEffect(300, 600);
        return true;
    }
}
