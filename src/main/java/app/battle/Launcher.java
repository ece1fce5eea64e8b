/*
 * Abstract destruction effect. Entity reads getSlotCount as the length of its dying countdown and
 * calls spawn once per frame of it, passing the remaining tick and interval/6. baseRotation is a
 * 90-degree turn about Y.
 */
package app.battle;

import app.render.GameContext;
import app.render.Renderer3D;
import app.render.SoundSlot;
import com.jblend.graphics.j3d.Vector3D;

abstract class Launcher
{
    public abstract int getSlotCount();

    public abstract void spawn(GameContext stage, ParticlePool particlePool, int layer, Vector3D position, Vector3D angles, int tick, int intensity);

    SoundSlot sound = null;
    ObjectModel[] parts = null;
    final Vector3D localPosition = new Vector3D();
    final Vector3D worldPosition = new Vector3D();
    final Vector3D baseRotation = new Vector3D(0, Renderer3D.degreesToAngle(90), 0);
}
