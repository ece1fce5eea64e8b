/*
 * Loads a stage by clearing the shared effect pool and taking its bounds from a new pool for asset
 * 23 at the given coordinates. It then runs the base load and marks itself collidable, with a 1000
 * burst effect.
 */
package app.battle;

import app.render.AssetLoader;
import app.render.GameContext;

final class CannonStage extends StageBase
{

    CannonStage(GameContext stage)
    {
        super(stage);
    }

    public final boolean load(Context request, int option, byte[] data, int dataOffset, boolean enabled, int index, byte kind, int x, int y, int z)
    {
        AssetLoader loader = new AssetLoader();
        EffectPool pool = new EffectPool(stage);
        EffectPool.clearPool();
        bounds = pool.obtain(loader, 23, x, y, z);
        System.gc();
        super.load(data, dataOffset, enabled, index, kind);
        collidable = true;
        behavior = new BurstEffect(1000);
        return true;
    }
}
