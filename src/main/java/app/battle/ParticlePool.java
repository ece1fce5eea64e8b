/*
 * Keeps a fixed pool of 64 particles in which state -1 marks a free slot and each spawn takes the
 * first free one. setBounds must run first, because it allocates every Particle and stores a
 * widened copy of the area bounds. Per frame, cullParticles frees particles outside the area and
 * steps the rest through their updater, collideParticles handles terrain hits, updateParticles
 * handles hits on a target, and checkCamera draws what is visible. On impact a particle is
 * replaced by its sub-models through spawnModel.
 */
package app.battle;

import com.jblend.graphics.j3d.Vector3D;
import app.render.GameContext;
import app.render.Renderer3D;

public final class ParticlePool
{
  private static final int CAPACITY = 64;

  Particle[] particles;
  Vec6 bounds;

  // A particle whose state is -1 is a free slot.
  private Particle findFreeSlot()
  {
    // Scans from slot 0; null means all 64 are in use, which the spawners report as false.
    for(int i = 0; i < CAPACITY; i++)
      if(particles[i].state == -1)
      {
        return particles[i];
      }
    return null;
  }

  /**
   * scratchIndex receives isVisible's output, which is not read afterwards; tmpVelocity and
   * tmpOffset are scratch for collision and sub-model spawns.
   */
  final int[] scratchIndex = new int[3];
  Vector3D tmpVelocity;
  Vector3D tmpOffset;
  GameContext renderer;

  /**
   * particles holds only nulls until setBounds fills it.
   */
  public ParticlePool(GameContext renderer)
  {
    this.tmpVelocity = new Vector3D();
    this.tmpOffset = new Vector3D();
    this.particles = new Particle[CAPACITY];
    this.bounds = new Vec6();
    this.renderer = renderer;
  }

	/**
	 * Replaces every slot with a new free particle, so calling it again drops all live ones; it
	 * always returns true.
	 */
	public final boolean setBounds(Vec6 source)
	{
		for(int i = 0; i < CAPACITY; i++)
    {
      this.particles[i] = new Particle();
      this.particles[i].state = -1;
    }

		// cullParticles reads these under other names: x must lie in [y0, x0] and z in [x1, z0].
		// For example, source y0 -50000 and x0 50000 give an x range of -60000 to 60000.
		this.bounds.x0 = source.x0 + 10000;
		this.bounds.y0 = source.y0 - 10000;
		this.bounds.z0 = source.z0 + 10000;
		this.bounds.x1 = source.x1 - 10000;
		this.bounds.y1 = source.y1;
		this.bounds.z1 = source.z1;
		return true;
	}

	/**
	 * The emitter's lifetime is reloaded from its state only when a slot was found. A full pool
	 * leaves the emitter untouched.
	 */
	public final boolean spawnFromEmitter(ActorSlot emitter, int startX, int startY, byte state, Vector3D velocity, Vector3D acceleration, Entity owner)
	{
		Particle particle = null;
    if((particle = this.findFreeSlot()) == null)
    {
      return false;
    }

    particle.startX = startX;
		particle.startY = startY;
		particle.state = state;
		// The main model's scale seeds the particle's scale; spin, kind and maxAge come from the
		// emitter state.
		particle.position.x = emitter.state.mainModel.scale.x;
		particle.position.y = emitter.state.mainModel.scale.y;
		particle.position.z = emitter.state.mainModel.scale.z;
		particle.velocity.x = velocity.x;
		particle.velocity.y = velocity.y;
		particle.velocity.z = velocity.z;
		particle.acceleration.x = acceleration.x;
		particle.acceleration.y = acceleration.y;
		particle.acceleration.z = acceleration.z;
		particle.spin.x = emitter.state.velocity.x;
		particle.spin.y = emitter.state.velocity.y;
		particle.spin.z = emitter.state.velocity.z;
    particle.kind = emitter.state.damage;
    particle.age = 0;
    particle.maxAge = emitter.state.countA;
		particle.owner = owner;
		particle.model = emitter.state.mainModel;
		particle.trailModel = emitter.state.innerModel;
    particle.subModels = emitter.state.parts;
		emitter.lifetime = emitter.state.delay;
    return true;
	}

	/**
	 * Unlike spawnFromEmitter, spin, kind, maxAge, owner, trailModel and subModels are cleared, so
	 * a particle spawned here has no sub-models.
	 */
	public final boolean spawnModel(ObjectModel model, int startX, int startY, byte state, Vector3D velocity, Vector3D acceleration)
	{
		Particle particle = null;
    if((particle = this.findFreeSlot()) == null)
    {
      return false;
    }

    particle.startX = startX;
		particle.startY = startY;
		particle.state = state;
		particle.position.x = model.scale.x;
		particle.position.y = model.scale.y;
		particle.position.z = model.scale.z;
		particle.velocity.x = velocity.x;
		particle.velocity.y = velocity.y;
		particle.velocity.z = velocity.z;
		particle.acceleration.x = acceleration.x;
		particle.acceleration.y = acceleration.y;
		particle.acceleration.z = acceleration.z;
		particle.spin.x = 0;
		particle.spin.y = 0;
		particle.spin.z = 0;
		particle.kind = 0;
    particle.age = 0;
    particle.maxAge = 0;
    particle.owner = null;
    particle.model = model;
    particle.trailModel = null;
    particle.subModels = null;
    return true;
	}

	final void cullParticles(ShapeGroup shapes)
	{
		for(int i = 0; i < CAPACITY; i++)
		{
			// The bounds test runs before the updater, so a particle that leaves the area is freed
			// without a final update.
			switch(this.particles[i].state)
			{
			case -1:
				break;
			default:
        if(this.particles[i].velocity.x >= this.bounds.y0 && this.particles[i].velocity.x <= this.bounds.x0
        && this.particles[i].velocity.z >= this.bounds.x1 && this.particles[i].velocity.z <= this.bounds.z0)
        {
          // The updater gets the pool, and anything it spawns into later free slots is visited in
          // this same pass.
          this.particles[i].model.updater.update(this.renderer.renderer, this.particles[i], this);
        }
        else
        {
          this.particles[i].state = (byte) -1;
        } 
        break;
			}
		}

	}

	final void checkCamera(CameraRig camera)
	{
		for(int i = 0; i < CAPACITY; i++)
		{
			switch(this.particles[i].state)
			{
			case -1:
				break;
			default:
				// model.offset.z serves as the visibility radius.
				if(camera.isVisible(this.scratchIndex, this.particles[i].velocity, this.particles[i].model.offset.z))
				{
					this.particles[i].model.drawer.render(this.renderer.renderer, camera, this.particles[i]);
				}
				break;
			}
		}
	}

	final void updateParticles(Entity source, Entity target, Settings stats)
	{
		for(int i = 0; i < CAPACITY; i++)
		{
			// Only state 1 particles can hit a target; other live states are skipped here.
			switch(this.particles[i].state)
			{
				case 1:
					// index is tested first, so applyHit is never called for models with index 0
					// or below.
					if(this.particles[i].model.index > 0 && target.applyHit(this.particles[i]))
					{
						if(source != null)
						{
							if(!target.isCollidable())
							{
								source.markExploded();
							}
							if(target.getState() == 0)
							{
								source.markSmoking();
							}
							if(source.getPhase() == 2 && stats != null)
							{
								// startY 0, 1 or 2 increments the matching bestSlots entry while
								// source is in phase 2; any other value, such as the 100 and 101
								// used by effects, counts nothing.
								switch(this.particles[i].startY)
								{
									case 0:
										stats.bestSlots[0]++;
										break;

									case 1:
										stats.bestSlots[1]++;
										break;

									case 2:
										stats.bestSlots[2]++;
										break;

								}
							}
						}
						// Each sub-model spawns at the impact point with rotation (0, 90°, 0) and
						// the parent's startX and startY; once the pool is full the rest are
						// dropped.
						for(int k = 0; k < this.particles[i].subModels.length; k++)
						{
							this.tmpVelocity.x = 0;
							this.tmpVelocity.y = Renderer3D.degreesToAngle(90);
							this.tmpVelocity.z = 0;
							this.spawnModel(this.particles[i].subModels[k], this.particles[i].startX, this.particles[i].startY, (byte) 0, this.particles[i].velocity, this.tmpVelocity);
						}
						// Freed only after the spawns, so no child can take this slot.
						this.particles[i].state = -1;
					}
					break;

			}
		}
	}

	final void collideParticles(TerrainPatch terrain)
	{
		for(int i = 0; i < CAPACITY; i++)
		{
			switch(this.particles[i].state)
			{
			case -1:
				break;
			default:
				if(this.particles[i].model.index > 0)
				{
					// The point is passed as a copy, so the particle's own world point is not
					// handed to collideSphere.
					this.tmpVelocity.x = this.particles[i].velocity.x;
					this.tmpVelocity.y = this.particles[i].velocity.y;
					this.tmpVelocity.z = this.particles[i].velocity.z;
					this.tmpOffset.x = 0;
					this.tmpOffset.y = 0;
					this.tmpOffset.z = this.particles[i].velocity.z;
					// Any positive result counts as a terrain hit, and the sub-models then spawn
					// with the particle's own acceleration as rotation.
					if(terrain.collideSphere(this.tmpVelocity, this.particles[i].acceleration, this.tmpOffset, this.particles[i].model.offset, true) > 0)
					{
						for(int k = 0; k < this.particles[i].subModels.length; k++)
						{
							this.spawnModel(this.particles[i].subModels[k], this.particles[i].startX, this.particles[i].startY, (byte) 0, this.particles[i].velocity, this.particles[i].acceleration);
						}
						this.particles[i].state = -1;
						// Returning here ends the pass, so at most one particle per call is
						// resolved by terrain.
						return;
					}
				}
				break;
			}
		}
	}
}
