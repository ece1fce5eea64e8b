/*
 * Draws one particle as a textured mesh rotated by its angles, with the model's own indices. The
 * final matrix is view times setTranslation(velocity) times setScale(position) times
 * rotationY(acceleration.y) times rotationX(acceleration.x).
 */
package app.battle;

import app.render.Renderer3D;
import com.jblend.graphics.j3d.AffineTrans;

final class RotatingDrawer extends Renderer {
    AffineTrans yaw = new AffineTrans();
    AffineTrans pitch = new AffineTrans();
    AffineTrans combined = new AffineTrans();
    
    
    public final void render(Renderer3D renderer, CameraRig camera, Particle particle) {
        Renderer3D.setScale(yaw, particle.position.x, particle.position.y, particle.position.z);
        Renderer3D.setTranslation(pitch, particle.velocity.x, particle.velocity.y, particle.velocity.z);
        combined.multiply(pitch, yaw);
        // The three AffineTrans fields are reused as scratch, so each product has to be stored
        // before its inputs are refilled.
        Renderer3D.setRotationY(yaw, particle.acceleration.y);
        pitch.multiply(combined, yaw);
        Renderer3D.setRotationX(yaw, particle.acceleration.x);
        combined.multiply(pitch, yaw);
        yaw.multiply(camera.getViewTransform(), combined);
        renderer.drawTexturedMesh(yaw, particle.model.textures[0], particle.model.sortKey, 1, particle.model.indices, null, particle.model.colors);
    }
}
