/*
 * Base battle actor holding motion, bounds, pose snapshots and a status whose kind field serves as
 * hit points. A particle hit passes through applyHit, which walks the particle's path in steps,
 * then sweepHit, which asks the world bounds' owner to collide, then computeDamage. When hit
 * points reach zero while state is 1, state drops to 0 and a countdown starts from the behavior's
 * slot count. updateFrame then calls updateBehavior, which spawns the behavior's effect each frame
 * until the countdown ends and state becomes -1.
 */
package app.battle;

import app.render.GameContext;
import app.render.Renderer3D;
import app.render.SoundSlot;
import com.jblend.graphics.j3d.AffineTrans;
import com.jblend.graphics.j3d.Vector3D;

class Entity
{
    public Entity(GameContext stage)
    {
        this.stage = stage;
    }

    /**
     * Returns the entity to a fresh, alive state: state 1, kind 1, bounds and poses zeroed, both
     * bounds owned by Hub.getPrimary(), scale 4096 per axis and damage multipliers 1. Always
     * returns true.
     */
    public final boolean reset()
    {
        state.phase = 1;
        state.state = 1;
        state.kind = 1;
        heightOffset = 0;
        ammo = 0;
        state.timer = 0;
        age = 0;
        interval = 0;
        localBounds.normal.x = 0;
        localBounds.normal.y = 0;
        localBounds.normal.z = 0;
        localBounds.extent.x = 0;
        localBounds.extent.y = 0;
        localBounds.extent.z = 0;
        localBounds.owner = Hub.getPrimary();
        worldBounds.normal.x = 0;
        worldBounds.normal.y = 0;
        worldBounds.normal.z = 0;
        worldBounds.extent.x = 0;
        worldBounds.extent.y = 0;
        worldBounds.extent.z = 0;
        worldBounds.owner = Hub.getPrimary();
        prevState.x0 = 0;
        prevState.y0 = 0;
        prevState.z0 = 0;
        prevState.x1 = 0;
        prevState.y1 = 0;
        prevState.z1 = 0;
        prevValid = false;
        nextState.x0 = 0;
        nextState.y0 = 0;
        nextState.z0 = 0;
        nextState.x1 = 0;
        nextState.y1 = 0;
        nextState.z1 = 0;
        nextValid = false;
        motion.position.set(0, 0, 0);
        motion.target.set(0, 0, 0);
        motion.scale.set(4096, 4096, 4096);
        motion.up.set(0, 0, 0);
        motion.velocity.set(0, 0, 0);
        bodyDamage = 1;
        shellDamage = 1;
        resetFlags();
        return true;
    }

    public final void setState(int value)
    {
        state.state = value;
    }

    public final int getState()
    {
        return state.state;
    }

    public final int getInterval()
    {
        return interval;
    }

    public final void markDestroyed()
    {
        state.destroyed = true;
    }

    public final void markExploded()
    {
        state.exploded = true;
    }

    public final void markSmoking()
    {
        state.smoking = true;
    }

    public final boolean isDestroyed()
    {
        return state.destroyed;
    }

    public final boolean isCollidable()
    {
        return collidable;
    }

    public final int getKind()
    {
        return state.kind;
    }

    public void setKind(int kind)
    {
        state.kind = kind;
    }

    public final void copyPositionTo(Vector3D out)
    {
        out.x = motion.position.x;
        // The point is raised by heightOffset, so particles steering toward this entity aim that
        // far above its base position.
        out.y = motion.position.y + heightOffset;
        out.z = motion.position.z;
    }

    public final int getHeightOffset()
    {
        return heightOffset;
    }

    public final int getPhase()
    {
        return state.phase;
    }

    public final int getAge()
    {
        return age;
    }

    public void resetFlags()
    {
        state.destroyed = false;
        state.exploded = false;
        state.smoking = false;
        state.damaged = false;
    }

    /**
     * When isWithinBox passes, it rotates rayStart about X by extent.x and then about Y by
     * extent.y into hitTemp, sets hitPoint to this entity's raised position, and hands both to the
     * owner's collide; otherwise it returns 0. In applyHit, direction is the stepping point and
     * extent holds the particle's angles.
     */
    public int sweepHit(Vector3D direction, Vector3D extent, Vector3D rayStart, Vector3D rayEnd)
    {
        int result = 0;
        if (Geometry3D.isWithinBox(motion.position, worldBounds.extent, direction, rayEnd))
        {
            Renderer3D.setRotationX(tmpTrans, extent.x);
            hitPoint = tmpTrans.transPoint(rayStart);
            Renderer3D.setRotationY(tmpTrans, extent.y);
            hitTemp = tmpTrans.transPoint(hitPoint);
            copyPositionTo(hitPoint);
            result = worldBounds.owner.collide(stage.renderer, worldBounds, hitPoint, direction, hitTemp, rayEnd);
        }

        return result;
    }

    public boolean onCollide(TerrainPatch collider)
    {
        return false;
    }

    /**
     * Walks the particle's position along its heading in segments of the model's offset.z, kind /
     * offset.z + 1 times; kind 250 with offset.z 100 gives 3 tests. offset.z must be nonzero. The
     * first hit ends the walk and returns true.
     */
    public final boolean applyHit(Particle particle)
    {
        scratchA.x = particle.velocity.x;
        scratchA.y = particle.velocity.y;
        scratchA.z = particle.velocity.z;
        scratchB.x = 0;
        scratchB.y = 0;
        scratchB.z = particle.model.offset.z;
        Geometry3D.rotateOffset(scratchC, particle.acceleration, particle.model.offset.z);
        // test the particle's path in steps of its model length
        int steps = particle.kind / particle.model.offset.z + 1;

        for (int step = 0; step < steps; ++step)
        {
            if (sweepHit(scratchA, particle.acceleration, scratchB, particle.model.offset) != 0)
            {
                // Damage is subtracted even while already dying. Only the first drop to 0 or below
                // while state is 1 starts the countdown; any other hit plays the hit sound unless
                // particle.startY is 2.
                state.kind -= computeDamage(particle);
                if (state.kind <= 0 && state.state == 1)
                {
                    state.kind = 0;
                    state.state = 0;
                    state.timer = behavior.getSlotCount();
                }
                else if (particle.startY != 2)
                {
                    stage.sound.requestPhraseAndPlay(3, hitSound, -1, 0, 1, true);
                }

                return true;
            }

            scratchA.x += scratchC.x;
            scratchA.y -= scratchC.y;
            scratchA.z += scratchC.z;
        }

        return false;
    }

    /**
     * flags 0 scales the model index by bodyDamage and flags 1 by shellDamage, each divided by 64;
     * any other flag deals 0. For example, index 128 with multiplier 1 deals 2. damaged is set in
     * every case, even for zero damage.
     */
    int computeDamage(Particle particle)
    {
        state.damaged = true;
        if (particle.model.flags == 0)
        {
            return particle.model.index * bodyDamage / 64;
        }
        else
        {
            return 1 == particle.model.flags ? particle.model.index * shellDamage / 64 : 0;
        }
    }

    public int tick(int value)
    {
        return value;
    }

    public void updateFrame(ParticlePool particlePool, Settings settings, ShapeGroup shapeGroup, boolean freeze)
    {
        if (updateBehavior(particlePool))
        {
            return;
        }
    }

    /**
     * While state is 0, each frame spawns the behavior with the current timer and then decrements
     * it. State turns -1 on the frame that spawns with timer 0, so a slot count of 3 spawns four
     * times: 3, 2, 1, 0. Returning true tells updateFrame the frame is consumed.
     */
    protected boolean updateBehavior(ParticlePool particlePool)
    {
        if (state.state == 0)
        {
            behavior.spawn(stage, particlePool, layer, motion.position, motion.target, state.timer, interval / 6);
            if (state.timer <= 0)
            {
                state.state = -1;
            }

            --state.timer;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Composes translation × scale × rotY × rotX. Points are rotated about X first (by target.x
     * plus angleOffset), then about Y, then scaled and moved to motion.position raised by yOffset.
     * Uses the shared static temporaries.
     */
    public final void buildTransform(AffineTrans trans, int angleOffset, int yOffset)
    {
        Renderer3D.setRotationX(tmpTrans, motion.target.x + angleOffset);
        Renderer3D.setRotationY(tmpTransA, motion.target.y);
        tmpTransB.multiply(tmpTransA, tmpTrans);
        Renderer3D.setScale(tmpTrans, motion.scale.x, motion.scale.y, motion.scale.z);
        tmpTransA.multiply(tmpTrans, tmpTransB);
        Renderer3D.setTranslation(tmpTrans, motion.position.x, motion.position.y + yOffset, motion.position.z);
        trans.multiply(tmpTrans, tmpTransA);
    }

    public void handleEvent(CameraRig event)
    {
    }

    /**
     * Copies each component, so the entity keeps no reference to the caller's Vec6 objects.
     */
    public final void setPoses(Vec6 prev, boolean prevEnabled, Vec6 next, boolean nextEnabled)
    {
        prevValid = prevEnabled;
        prevState.x0 = prev.x0;
        prevState.y0 = prev.y0;
        prevState.z0 = prev.z0;
        prevState.x1 = prev.x1;
        prevState.y1 = prev.y1;
        prevState.z1 = prev.z1;
        nextValid = nextEnabled;
        nextState.x0 = next.x0;
        nextState.y0 = next.y0;
        nextState.z0 = next.z0;
        nextState.x1 = next.x1;
        nextState.y1 = next.y1;
        nextState.z1 = next.z1;
    }

    protected GameContext stage = null;
    protected byte layer;
    protected EntityStatus state = new EntityStatus();
    protected int age;
    protected int heightOffset;
    protected int ammo;
    protected int bodyDamage;
    protected int shellDamage;
    protected int interval;
    protected boolean collidable;
    protected Contact localBounds = new Contact();
    protected Contact worldBounds = new Contact();
    protected Launcher behavior = null;
    protected SoundSlot hitSound = null;
    protected boolean prevValid = true;
    protected boolean nextValid = true;
    protected Vec6 prevState = new Vec6();
    protected Vec6 nextState = new Vec6();
    public Camera motion = new Camera();
    /**
     * This static scratch state is shared by every Entity, so each call to sweepHit, applyHit or
     * buildTransform overwrites values left by another.
     */
    protected static Vector3D scratchA = new Vector3D();
    protected static Vector3D scratchB = new Vector3D();
    protected static Vector3D scratchC = new Vector3D();
    protected static Vector3D hitPoint = new Vector3D();
    protected static Vector3D hitTemp = new Vector3D();
    protected static AffineTrans tmpTrans = new AffineTrans();
    protected static AffineTrans tmpTransA = new AffineTrans();
    protected static AffineTrans tmpTransB = new AffineTrans();
    protected static AffineTrans tmpTransC = new AffineTrans();
}
