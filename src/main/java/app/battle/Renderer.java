/*
 * Base for particle drawers; each draws one particle for a camera.
 */
package app.battle;

import app.render.Renderer3D;

abstract class Renderer {
  public abstract void render(Renderer3D g3d, CameraRig camera, Particle particle);
}
