/*
 * Runs the base load, ignoring context and id, then installs a BurstEffect and always returns
 * true.
 */
package app.battle;

import app.render.GameContext;

final class StartupLoader extends StageBase
{
	StartupLoader(GameContext renderer)
	{
    super(renderer);
	}

  public final boolean load(Context context, int id, byte[] data, int offset, boolean flag, int value, byte mode)
	{
    super.load(data, offset, flag, value, mode);
    this.behavior = new BurstEffect(1000);
    return true;
  }
}
