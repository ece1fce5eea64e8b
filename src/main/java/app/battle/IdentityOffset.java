/*
 * A Vehicle whose tick returns its argument unchanged.
 */
package app.battle;

import app.render.GameContext;

final class IdentityOffset extends Vehicle
{
	IdentityOffset(GameContext renderer)
	{
		super(renderer);
	}

  public final int tick(int value)
	{
		return value;
	}
}
