/*
 * Steps one particle per call. The particle ages and is flagged finished with state −1 once its
 * age reaches the model lifespan. Its velocity gains the rotateOffset thrust for its acceleration
 * angles, and a trail model spawns whenever age is a multiple of maxAge, which must be nonzero.
 */
package app.battle;

import app.render.Renderer3D;
import com.jblend.graphics.j3d.Vector3D;

final class Movement extends Updater {
	Vector3D offset = new Vector3D();

	public final void update(Renderer3D g3d, Particle particle, ParticlePool pool) {
		particle.age += 1;
		if (particle.age >= particle.model.lifespan) {
			particle.state = -1;
		}
		Geometry3D.rotateOffset(offset, particle.acceleration, particle.kind);
		particle.velocity.x -= offset.x;
		particle.velocity.y += offset.y;
		particle.velocity.z -= offset.z;
		if (particle.age % particle.maxAge == 0)
			pool.spawnModel(particle.trailModel,
					particle.startX, particle.startY, (byte) 0, particle.velocity, particle.acceleration);
	}
}
