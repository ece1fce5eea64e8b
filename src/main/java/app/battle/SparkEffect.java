/*
 * Builds four models. On tick 5 it plays its sound and spawns parts 2 and 3 at the given point. On
 * each later tick that is a multiple of 4, it plays the sound and spawns parts 0 and 1 at a
 * randomly jittered point from Geometry3D.addOffset. getSlotCount reports 60.
 */
package app.battle;

import com.jblend.graphics.j3d.Vector3D;
import app.render.AssetLoader;
import app.render.GameContext;
import app.render.MathUtil;

final class SparkEffect extends Launcher
{
	SparkEffect(int style, int variant)
	{
    super();
		this.parts = (new ModelFactory()).buildQuad(7, style, variant);
		System.gc();
		this.sound = (new AssetLoader()).getSound(21107);
    System.gc();
  }

  public final int getSlotCount()
	{
		return 60;
	}

	public final void spawn(GameContext stage, ParticlePool pool, int startX, Vector3D velocity, Vector3D accel, int tick, int intensity)
	{
		if(tick > 5 && tick % 4 == 0)
		{
			// Each axis is a random byte scaled by intensity/128, so with intensity 128 the local
			// offset equals the raw byte.
			this.localPosition.x = MathUtil.nextRandomByte() * intensity / 128;
			this.localPosition.y = MathUtil.nextRandomByte() * intensity / 128;
			this.localPosition.z = MathUtil.nextRandomByte() * intensity / 128;
			Geometry3D.addOffset(this.worldPosition, this.localPosition, velocity, accel);
			stage.sound.requestPhraseAndPlay(3, this.sound, -1, 0, 1, true);
			pool.spawnModel(this.parts[0], startX, 100, (byte) 0, this.worldPosition, this.baseRotation);
			pool.spawnModel(this.parts[1], startX, 101, (byte) 0, this.worldPosition, this.baseRotation);
		}

		if(tick == 5)
		{
      stage.sound.requestPhraseAndPlay(3, this.sound, -1, 0, 1, true);
			pool.spawnModel(this.parts[2], startX, 100, (byte) 0, velocity, this.baseRotation);
			pool.spawnModel(this.parts[3], startX, 101, (byte) 0, velocity, this.baseRotation);
		}
  }
}
