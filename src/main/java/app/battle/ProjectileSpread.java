/*
 * Fires like the straight variant, but with random yaw and pitch jitter. The slot fires only when
 * its cooldown has run out and its kind is positive, unless it is mirrored while baseOnly is set.
 * A positive hit count from resolveCollision resets lifetime to the state's delay.
 */
package app.battle;

import app.render.GameContext;
import app.render.MathUtil;
import app.render.Renderer3D;
import com.jblend.graphics.j3d.Vector3D;

final class ProjectileSpread extends Collider2 {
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
			// Random spread on both axes
			offset2.x += Renderer3D.degreesToAngle(MathUtil.nextRandomByte() %
					actor.state.variant >> 1);
			offset2.y += Renderer3D.degreesToAngle(MathUtil.nextRandomByte() %
					actor.state.variant >> 1);
			if ((hits += resolveCollision(actor, layer, slotIndex, offset, offset2,
					particles, target)) > 0) {
				actor.lifetime = actor.state.delay;
			}
		}
		return hits;
	}
}
