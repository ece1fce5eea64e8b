/*
 * A Vehicle whose tick simply returns the time it receives.
 */
package app.battle;

import app.render.GameContext;

final class DirectMotion extends Vehicle 
{
    DirectMotion(GameContext ctx) {
        super(ctx);
    }
    
    public final int tick(int time) {
        return time;
    }
}
