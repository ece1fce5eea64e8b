/*
 * Abstract per-frame particle step; DragMotion implements it to age and steer particles.
 */
package app.battle;

import app.render.Renderer3D;

abstract class Updater
{
    public abstract void update(Renderer3D renderer, Particle particle, ParticlePool particlePool);
}
