/*
 * Mutable state for one pool slot, free when state is -1. velocity holds the world point used for
 * bounds, visibility and collision, position holds the scale, and acceleration holds the rotation
 * angles.
 */
package app.battle;

import com.jblend.graphics.j3d.Vector3D;

public final class Particle
{
	int startX;
	int startY;
	byte state;
	Vector3D position;
	Vector3D velocity;
	Vector3D acceleration;
	Vector3D spin;
	int kind;
	int age;
	int maxAge;
	Entity owner;
	ObjectModel model;
	ObjectModel trailModel;
  ObjectModel[] subModels;

	public Particle()
	{
		this.position = new Vector3D();
		this.velocity = new Vector3D();
		this.acceleration = new Vector3D();
    this.spin = new Vector3D();
    this.owner = null;
		this.model = null;
		this.trailModel = null;
    this.subModels = null;
  }
}
