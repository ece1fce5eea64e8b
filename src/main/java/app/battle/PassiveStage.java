/*
 * Vehicle whose updateBehavior always returns true, so Entity's dying spawn and countdown never
 * run; tick changes nothing.
 */
package app.battle;

import app.render.GameContext;

final class PassiveStage extends Vehicle
{
    public final boolean updateBehavior(ParticlePool particlePool)
    {
        return true;
    }

    PassiveStage(GameContext stage)
    {
        super(stage);
    }

    @Override
    public final int tick(int value)
    {
        return value;
    }
}
