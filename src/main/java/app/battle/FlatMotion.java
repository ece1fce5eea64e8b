/*
 * A Vehicle variant whose tick hands back its time argument.
 */
package app.battle;

import app.render.GameContext;

final class FlatMotion extends Vehicle {
    FlatMotion(GameContext ctx) {
        super(ctx);
    }
    
    public final int tick(int time) {
        return time;
    }
}
