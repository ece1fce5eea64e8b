package app.battle;

import com.jblend.graphics.j3d.Vector3D;

import app.render.GameContext;
import app.render.Renderer3D;

final class BannerController extends Collider2 {
    Vector3D tmpDirection = new Vector3D();
    Vector3D tmpOffset = new Vector3D();
    Vector3D tmpResult = new Vector3D();

    /**
     * Same gating as SwordController, but the part offset is tested twice and the results summed.
     */
    public final int handleCollision(ActorSlot slot, GameContext stage, byte layer, byte slotIndex, ParticlePool particles, Entity target, Vector3D pos1, Vector3D pos2, boolean lockOn, boolean baseOnly, int reduce) {
        if (slot.state.mirrored && baseOnly)
            return 0;

        int result = 0;

        // Only slots with lifetime at or below 0, a positive kind and lockOn set are tested.
        if (slot.lifetime <= 0 && slot.kind > 0 && lockOn) {
            tmpDirection.x = Renderer3D.degreesToAngle(slot.state.angle);
            tmpDirection.y = pos2.y;
            tmpDirection.z = pos2.z;
            tmpOffset.y = slot.state.position.y;
            tmpOffset.z = slot.state.position.z;
            tmpOffset.x = slot.state.position.x;

            // test both the offset and its mirror across x
            Geometry3D.addOffset(tmpResult, tmpOffset, pos1, pos2);
            result = resolveCollision(slot, layer, slotIndex, tmpResult, tmpDirection, particles, target);
            // Only x flips. y and z keep the first pass values, so the second test is the
            // left-right mirror.
            tmpOffset.x = -slot.state.position.x;

            Geometry3D.addOffset(tmpResult, tmpOffset, pos1, pos2);
            result += resolveCollision(slot, layer, slotIndex, tmpResult, tmpDirection, particles, target);
            // A hit on either side sets lifetime once, from state.delay.
            if (result > 0) {
                slot.lifetime = slot.state.delay;
            }
        }
        return result;
    }
}
