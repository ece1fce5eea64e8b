/*
 * Builds two models at construction and, only when tick is 5, plays its sound once and spawns both
 * models at the given point with the inherited base rotation; getSlotCount reports 5.
 */
package app.battle;

import com.jblend.graphics.j3d.Vector3D;
import app.render.AssetLoader;
import app.render.GameContext;

final class BurstEffect extends Launcher
{
	BurstEffect(int tech)
	{
    super();
		this.parts = (new ModelFactory()).buildPair(7, tech);
    System.gc();
    this.sound = (new AssetLoader()).getSound(21107);
    System.gc();
  }

  public final int getSlotCount()
	{
		return 5;
	}

	public final void spawn(GameContext stage, ParticlePool pool, int startX, Vector3D velocity, Vector3D accel, int tick, int intensity)
	{
		// Every other tick value does nothing, so the burst fires once per run as tick passes 5.
		if(tick == 5)
		{
      stage.sound.requestPhraseAndPlay(3, this.sound, -1, 0, 1, true);
      pool.spawnModel(this.parts[0], startX, 100, (byte) 0, velocity, this.baseRotation);
			pool.spawnModel(this.parts[1], startX, 101, (byte) 0, velocity, this.baseRotation);
		}
  }
}
