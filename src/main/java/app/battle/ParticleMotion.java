/*
 * Ages the particle and frees it at the model's lifespan. It grows the scale by drift, moves the
 * world point by the model velocity plus random x and z jitter, and adds gravity to
 * acceleration.z.
 */
package app.battle;

import app.render.MathUtil;
import app.render.Renderer3D;

final class ParticleMotion extends Updater
{
	public final void update(Renderer3D renderer, Particle particle, ParticlePool pool)
	{
    particle.age++;
    if(particle.age >= particle.model.lifespan)
    {
      // The step still completes after freeing; the slot is simply skipped from then on.
      particle.state = (byte) -1;
    }
    particle.position.x += particle.model.drift;
    particle.position.y += particle.model.drift;
    particle.position.z += particle.model.drift;
    particle.velocity.x += particle.model.velocity.x;
    particle.velocity.y += particle.model.velocity.y;
    particle.velocity.z += particle.model.velocity.z;
    particle.acceleration.z += particle.model.gravity;
    particle.velocity.x += MathUtil.nextRandomByte() % 12 - 6;
    particle.velocity.z += MathUtil.nextRandomByte() % 12 - 6;
	}
}
