/*
 * Starts a stage. It clears the shared effect pool, obtains bounds for the given sizes from a
 * fresh EffectPool, loads the stage data through the base class, then sets a 400 interval and a
 * BurstEffect behavior. It always returns true.
 */
package app.battle;

import app.render.AssetLoader;
import app.render.GameContext;

final class Stage extends StageBase {
	Stage(GameContext context) {
		super(context);
	}

	public final boolean startStage(Context ctx, int slot, byte[] data, int dataOffset, boolean compressed, int flags, byte mode, int sizeX, int sizeY, int sizeZ) {
		AssetLoader loader = new AssetLoader();
		EffectPool effects = new EffectPool(stage);
		EffectPool.clearPool();
		bounds = effects.obtain(loader, 20, sizeX, sizeY, sizeZ);
		System.gc();
		super.load(data, dataOffset, compressed, flags, mode);
		interval = 400;
		behavior = new BurstEffect(1000);
		return true;
	}
}
