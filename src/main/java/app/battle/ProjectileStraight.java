/*
 * Fires from an actor slot whose cooldown has run out and whose kind is positive, unless it is
 * mirrored while baseOnly is set. The muzzle point is the slot position turned by hitDir and added
 * to hitPos. The aim either predicts the target's position or follows hitDir with x negated, and
 * any hit resets the cooldown to the state's delay.
 */
package app.battle;

import app.render.GameContext;
import com.jblend.graphics.j3d.Vector3D;

final class ProjectileStraight extends Collider2 {
	Vector3D offset = new Vector3D();
	Vector3D offset2 = new Vector3D();

	public final int handleCollision(ActorSlot actor, GameContext context, byte layer, byte slotIndex, ParticlePool particles, Entity target, Vector3D hitPos, Vector3D hitDir, boolean aim, boolean baseOnly, int reduce) {
		int hits = 0;
		if (actor.state.mirrored && baseOnly) return hits;
		if (actor.lifetime <= 0 && actor.kind > 0) {
			Geometry3D.addOffset(offset, actor.state.position, hitPos, hitDir);
			if (aim) {
				Geometry3D.computeAimPoint(offset2, context.renderer, target, offset, hitDir,
						actor.state.damage, reduce);
			} else {
				offset2.x = -hitDir.x;
				offset2.y = hitDir.y;
				offset2.z = hitDir.z;
			}
			if ((hits += resolveCollision(actor, layer, slotIndex, offset, offset2, particles,
					target)) > 0) {
				actor.lifetime = actor.state.delay;
			}
		}
		return hits;
	}
}
