/*
 * Base for collision handlers. resolveCollision tries to spawn the slot's emitter effect; only on
 * success does it use up one slot.kind, possibly spawn the body model with adjusted angles, and
 * return 1.
 */
package app.battle;

import app.render.GameContext;
import app.render.Renderer3D;
import com.jblend.graphics.j3d.Vector3D;

abstract class Collider2
{
    Vector3D cachedOutput = new Vector3D();

    public final int resolveCollision(ActorSlot slot, int layer, int slotIndex, Vector3D origin, Vector3D angles, ParticlePool pool, Entity target) {
        if (pool.spawnFromEmitter(slot, layer, slotIndex, (byte) 1, origin, angles, target)) {
            slot.kind--;
            // x becomes 90 degrees minus angles.x in Renderer3D angle units; e.g. angles.x equal
            // to degreesToAngle(90) gives 0. The field is reused on every call.
            this.cachedOutput.x = -(angles.x - Renderer3D.degreesToAngle(90));
            this.cachedOutput.y = angles.y;
            this.cachedOutput.z = angles.z;
            if(slot.state.bodyModel != null) {
                pool.spawnModel(slot.state.bodyModel, layer, slotIndex, (byte) 0, origin, cachedOutput);
            }
            return 1;
        } 
        else 
        {
            return 0;
        }
    }
    
    public abstract int handleCollision(ActorSlot slot, GameContext stage, byte layer, byte slotIndex, ParticlePool pool, Entity target, Vector3D origin, Vector3D angles, boolean lockOn, boolean baseOnly, int reduce);

}
