/*
 * Vehicle whose tick returns its argument without changing any state.
 */
package app.battle;

import app.render.GameContext;

final class IdleStage extends Vehicle
{
    IdleStage(GameContext stage)
    {
        super(stage);
    }

    public final int tick(int value)
    {
        return value;
    }
}
