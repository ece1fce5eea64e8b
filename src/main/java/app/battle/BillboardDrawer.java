/*
 * Draws one particle as a textured mesh. A matrix from setScale with the particle's position is
 * combined with one from setTranslation with its velocity, then multiplied by the camera's view
 * transform. The result is drawn with the model's first texture.
 */
package app.battle;

import app.render.Renderer3D;
import com.jblend.graphics.j3d.AffineTrans;

final class BillboardDrawer extends Renderer {
    final int[] indices = new int[3];
    AffineTrans translate = new AffineTrans();
    AffineTrans rotate = new AffineTrans();
    AffineTrans combined = new AffineTrans();
    
    public final void render(Renderer3D renderer, CameraRig camera, Particle particle) 
    {
        Renderer3D.setScale(translate, particle.position.x, particle.position.y, particle.position.z);
        Renderer3D.setTranslation(rotate, particle.velocity.x, particle.velocity.y, particle.velocity.z);
        combined.multiply(rotate, translate);
        // The view transform is applied last, so the model matrix ends up in camera space;
        // translate is reused to hold that final matrix.
        translate.multiply(camera.getViewTransform(), combined);
        // The model's colors array is shared, so the third entry is swapped for this particle's
        // acceleration.z and restored after the draw.
        int depth = particle.model.colors[2];
        particle.model.colors[2] = particle.acceleration.z;
        renderer.drawTexturedMesh(translate, particle.model.textures[0], particle.model.sortKey, 1, indices, null, particle.model.colors);
        particle.model.colors[2] = depth;
    }
}
