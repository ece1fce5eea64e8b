package app.battle;

import app.render.Renderer3D;

final class PivotController extends Updater {
    public final void update(Renderer3D r, Particle p, ParticlePool sys) {
        // Reaching the model lifespan marks the particle with state -1. Drift and gravity still
        // apply on that same update.
        p.age++;
        if (p.age >= p.model.lifespan) {
            p.state = -1;
        }
        p.position.x += p.model.drift;
        p.position.y += p.model.drift;
        p.position.z += p.model.drift;
        p.acceleration.z += p.model.gravity;
    }
}
