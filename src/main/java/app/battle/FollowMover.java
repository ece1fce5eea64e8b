/*
 * Ages a particle, marking it state -1 at its model's lifespan. It then moves the velocity by
 * rotateOffset of its angles and kind: x and z subtract the offset, while y adds it.
 */
package app.battle;

import app.render.Renderer3D;
import com.jblend.graphics.j3d.Vector3D;

final class FollowMover extends Updater
{

    Vector3D drift = new Vector3D();

    public final void update(Renderer3D renderer, Particle particle, ParticlePool pool) {
        particle.age++;
        if (particle.age >= particle.model.lifespan) {
            particle.state = -1;
        }
        Geometry3D.rotateOffset(drift, particle.acceleration, particle.kind);
        particle.velocity.x -= drift.x;
        particle.velocity.y += drift.y;
        particle.velocity.z -= drift.z;
    }
}
