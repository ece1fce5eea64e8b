/*
 * Shared template for spawned particles. ParticleMotion reads lifespan, drift, velocity and
 * gravity. The pool uses index > 0 to allow hits and terrain tests, offset for visibility and
 * collision size, scale as the starting scale, and updater and drawer per particle.
 */
package app.battle;

import com.jblend.graphics.j3d.Figure;
import com.jblend.graphics.j3d.Texture;
import com.jblend.graphics.j3d.Vector3D;

final class ObjectModel
{
	int index;
	int lifespan;
	Vector3D offset;
	short flags;
	Figure figure;
	int[] indices;
	int[] colors;
	Texture[] textures;
	Updater updater;
	Renderer drawer;
	Vector3D scale;
	int drift;
	int gravity;
	Vector3D velocity;
  int sortKey;

	ObjectModel()
	{
    this.index = 0;
    this.lifespan = 0;
    this.offset = new Vector3D();
    this.flags = 0;
    this.figure = null;
    this.indices = null;
    this.colors = null;
    this.textures = new Texture[1];
    this.updater = null;
    this.drawer = null;
    this.scale = new Vector3D();
    this.drift = 0;
    this.gravity = 0;
    this.velocity = new Vector3D();
    this.sortKey = 0;
  }
}
