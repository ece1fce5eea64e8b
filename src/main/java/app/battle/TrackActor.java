package app.battle;

import com.jblend.graphics.j3d.Texture;
import com.jblend.graphics.j3d.Util3D;

import app.render.AssetLoader;
import app.render.GameContext;
import app.render.MathUtil;

/**
 * Two-part actor that cycles approach, hold, close in, hold, back off while its target stays
 * inside the stage bounds.
 */
final class TrackActor extends Vehicle {
    int     phase;
    int     subPhase;

    TrackActor(GameContext ctx) {

        super(ctx);
    }

    final void setup(Context ctx, byte[] data, int index, Texture texture, Entity parent, int mode, int action) {
        try {
            // Same setup order as ChaseActor: base load, both parts, then loadParts. Both parts
            // sit at offset (0, 200, 300).
            super.load(2, 4106, data, index, parent);
            UnitModelFactory f = new UnitModelFactory();
            parts[0].state.interval.x = 0;
            parts[0].state.interval.y = 200;
            parts[0].state.interval.z = 300;
            parts[0].state.facing = 1;
            parts[0].state.worldBounds = 0;
            parts[0].state.behavior = 0;
            f.initUnitPart(parts[0], UnitModelFactory.frontLayout());
            parts[0].model = UnitModelFactory.firstPartModel();

            parts[1].state.interval.x = 0;
            parts[1].state.interval.y = 200;
            parts[1].state.interval.z = 300;
            parts[1].state.facing = 0;
            parts[1].state.worldBounds = 0;
            parts[1].state.behavior = 4;
            f.buildLancerStance(parts[1]);

            parts[1].model = UnitModelFactory.secondPartModel();
            System.gc();

            loadParts(2, data, index);

            minRange  = 200;
            maxRange  = 600;

            // tick divides translation by 800, so thresholds become 8000/800 = 10 and 3000/800 = 3
            // units.
            scale = 800;

            localBounds.normal.x = 0;
            localBounds.normal.y = 0;
            localBounds.normal.z = 0;
            localBounds.extent.x = 400;
            localBounds.extent.y = 600;
            localBounds.extent.z = 400;
            worldBounds.normal.x = 0;
            worldBounds.normal.y = 0;
            worldBounds.normal.z = 0;
            worldBounds.extent.x = 400;
            worldBounds.extent.y = 600;
            worldBounds.extent.z = 400;
            motion2.dir.x = 0;
            motion2.dir.y = 0;
            motion2.dir.z = 0;
            motion2.state = 0;
            this.phase    = 0;
            selectPart(1);

            // Collects garbage after the action table is loaded, before the effect is created.
            actions = new AssetLoader().getActionTable(7006);
            System.gc();

            behavior = new BurstEffect(600);
            return;
        } catch (Exception e) {
        }
    }

    /**
     * State 0 waits and aims. State 1 runs the subPhase cycle. Any exception ends the tick, and dt
     * is returned unchanged.
     */
    public final int tick(int dt) {
        try {
            resetVelocity();
            switch (motion2.state) {
                case 0:
                    motion2.shooting = false;
                    motion2.dir.z = 0;

                    // Stays idle only while aimAt succeeds and state.position is not set.
                    if (aimAt(20000, track.motion.position) && !state.position)
                        break;

                    motion2.state = 1;
                    state.mode        = 4;
                    motion2.dir.z = 1;
                    break;

                case 1:
                    Geometry3D.buildTransform(transform, motion.position, motion.rotation, track.motion.position);

                    // Leaving bounds resets motion2.state but not subPhase, so the next chase
                    // resumes at the step it left.
                    if (!Geometry3D.isWithinBox(motion.extent, stage.bounds, transform)) {
                        motion2.state    = 0;
                        state.mode        = 5;
                        motion2.dir.z = 0;
                        break;
                    }
                    // Dividing by 800 before squaring keeps x*x + y*y + z*z in int range.
                    int x = transform.m03 / scale;
                    int y = transform.m13 / scale;
                    int z = transform.m23 / scale;
                    int distance = Util3D.sqrt(x * x + y * y + z * z);

                    // approach, hold, close in, hold, back off
                    switch (subPhase) {
                        case 0:
                            // Accel is added to velocity at the end of every tick, 131072 per tick
                            // here.
                            motion2.accel = 131072;
                            motion2.dir.z = 1;
                            // Within 10 units, the actor switches to the first hold.
                            if (distance < 8000/scale) {
                                phase  = 0;
                                subPhase = 1;
                            }
                            break;

                        case 1:
                            // Velocity and accel are zeroed so the hold stops at once.
                            motion2.velocity = 0;
                            motion2.accel    = 0;
                            motion2.dir.z = 0;
                            this.phase++;
                            // After 100 ticks of holding, the actor closes in.
                            if (this.phase >= 100) {
                                subPhase = 2;
                                phase  = 0;
                            }
                            // Only the first hold uses part 0. The other steps use part 1.
                            selectPart(0);

                            if (state.speed)
                                motion2.shooting = true;

                            break;

                        case 2:
                            motion2.accel = 131072;
                            motion2.dir.z = 1;
                            // Within 3 units (3000/800 after integer division), the actor holds
                            // again.
                            if (distance < 3000/scale) {
                                phase  = 0;
                                subPhase = 3;
                            }
                            break;

                        case 3:
                            motion2.velocity = 0;
                            motion2.accel    = 0;
                            motion2.dir.z = 0;
                            phase++;
                            if (phase >= 100) {
                                subPhase = 4;
                                phase  = 0;
                            }
                            selectPart(1);

                            if (state.speed)
                                motion2.shooting = true;

                            break;

                        case 4:
                            // Reverses accel and direction. Beyond 10 units it returns to hold 1,
                            // not approach 0, so after the first pass the cycle runs 1, 2, 3, 4.
                            motion2.accel = -131072;
                            motion2.dir.z = -1;
                            if (distance > 8000 / scale) {
                                phase  = 0;
                                subPhase = 1;
                            }
                            selectPart(1);

                            if (state.speed)
                                motion2.shooting = true;

                            break;
                    }
                    motion.target.x  = this.brake * motion2.dir.x;
                    motion.target.z  = this.thrust * motion2.dir.z;
                    motion.target.y -= 10;
                    motion.target.y  = MathUtil.max(motion.target.y, -300);
                    // Velocity takes this tick's accel and is passed through MathUtil.wrap with
                    // bounds 0 and 3997696.
                    motion2.velocity += motion2.accel;
                    motion2.velocity  = MathUtil.wrap(motion2.velocity, 0, 3997696);
            }
        } catch (Exception e) {
        }
        return dt;
    }
}
