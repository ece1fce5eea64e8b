/*
 * Draws one particle's figure with the matrix View × translate(velocity) × scale(position) ×
 * rotY(acceleration.y) × rotX(90° - acceleration.x). The three AffineTrans fields are reused
 * scratch, so rotation and translation hold other products between steps.
 */
package app.battle;

import com.jblend.graphics.j3d.AffineTrans;
import app.render.Renderer3D;

final class ModelDrawer extends Renderer
{
	AffineTrans rotation = new AffineTrans();
	AffineTrans translation = new AffineTrans();
	AffineTrans combined = new AffineTrans();

	public final void render(Renderer3D renderer, CameraRig camera, Particle particle)
	{
		Renderer3D.setScale(this.rotation, particle.position.x, particle.position.y, particle.position.z);
		Renderer3D.setTranslation(this.translation, particle.velocity.x, particle.velocity.y, particle.velocity.z);
		this.combined.multiply(this.translation, this.rotation);
		Renderer3D.setRotationY(this.rotation, particle.acceleration.y);
		this.translation.multiply(this.combined, this.rotation);
		Renderer3D.setRotationX(this.rotation, -(particle.acceleration.x - Renderer3D.degreesToAngle(90)));
		this.combined.multiply(this.translation, this.rotation);
		this.rotation.multiply(camera.getViewTransform(), this.combined);
		renderer.drawFigure(this.rotation, particle.model.figure, null, particle.model.textures, 0);
  }
}
