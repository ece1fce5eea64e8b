/*
 * Vehicle subclass; tick returns the given time without change.
 */
package app.battle;

import app.render.GameContext;

final class LinearMotion extends Vehicle {
    LinearMotion(GameContext ctx) {
        super(ctx);
    }
    
    public final int tick(int time) {
        return time;
    }
}
