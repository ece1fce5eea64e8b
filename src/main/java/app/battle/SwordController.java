package app.battle;

import com.jblend.graphics.j3d.Vector3D;

import app.render.GameContext;
import app.render.Renderer3D;

final class SwordController extends Collider2 {
    Vector3D tmpDirection = new Vector3D();
    Vector3D tmpOffset = new Vector3D();

    public final int handleCollision(ActorSlot actor, GameContext stage, byte layer, byte slotIndex, ParticlePool particleSystem, Entity target, Vector3D parentOrigin, Vector3D motionState, boolean lockOn, boolean baseOnly, int reduce) {
        // With baseOnly set, a mirrored slot is never tested.
        if (actor.state.mirrored && baseOnly)
            return 0;

        int result = 0;

        // Only slots with lifetime at or below 0, a positive kind and lockOn set are tested.
        if (actor.lifetime <= 0 && actor.kind > 0 && lockOn) {
            tmpDirection.x = Renderer3D.degreesToAngle(actor.state.angle);
            tmpDirection.y = motionState.y;
            tmpDirection.z = motionState.z;

            Geometry3D.addOffset(tmpOffset, actor.state.position, parentOrigin, motionState);
            result = resolveCollision(actor, layer, slotIndex, tmpOffset, tmpDirection, particleSystem, target);
            if (result > 0) {
                // After a hit, lifetime becomes state.delay, so the slot is skipped while lifetime
                // stays positive.
                actor.lifetime = actor.state.delay;
            }
        }
        return result;
    }
}
