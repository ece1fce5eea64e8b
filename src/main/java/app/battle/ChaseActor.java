package app.battle;

import com.jblend.graphics.j3d.Texture;
import com.jblend.graphics.j3d.Util3D;

import app.render.GameContext;
import app.render.MathUtil;

/**
 * Two-part actor that closes on its track target, stops, then backs away every 150 ticks while the
 * target stays inside the stage bounds.
 */
final class ChaseActor extends Vehicle {
    int     phase;
    boolean reached;

    ChaseActor(GameContext ctx) {
        super(ctx);
    }

    final void setup(Context ctx, byte[] data, int index, Texture texture, Entity parent, int mode, int action) {
        try {
            // Both parts are configured after the base load, then loadParts reads data again at
            // the same index.
            super.load(2, 4101, data, index, parent);
            UnitModelFactory f = new UnitModelFactory();
            parts[0].state.interval.x = 0;
            parts[0].state.interval.y = 150;
            parts[0].state.interval.z = 0;
            parts[0].state.facing = 1;
            parts[0].state.worldBounds = -90;
            parts[0].state.behavior = 0;
            f.initUnitPart(parts[0], UnitModelFactory.sideLayout());
            parts[0].model = UnitModelFactory.firstPartModel();

            parts[1].state.interval.x = 0;
            parts[1].state.interval.y = 150;
            parts[1].state.interval.z = 0;
            parts[1].state.facing = 0;
            parts[1].state.worldBounds = 0;
            parts[1].state.behavior = 4;
            f.buildLancerStance(parts[1]);
            parts[1].model = UnitModelFactory.secondPartModel();
            // Collects garbage left by model building before the part data is loaded.
            System.gc();

            loadParts(2, data, index);

            minRange  = 0;
            maxRange  = 200;
            // tick divides the transform translation by scale, so every distance threshold is in
            // units of 400.
            scale = 400;

            localBounds.normal.x = 0;
            localBounds.normal.y = 0;
            localBounds.normal.z = 0;
            localBounds.extent.x = 400;
            localBounds.extent.y = 400;
            localBounds.extent.z = 400;
            worldBounds.normal.x = 0;
            worldBounds.normal.y = 0;
            worldBounds.normal.z = 0;
            worldBounds.extent.x = 400;
            worldBounds.extent.y = 400;
            worldBounds.extent.z = 400;
            motion2.dir.x = 0;
            motion2.dir.y = 0;
            motion2.dir.z = 0;
            motion2.state = 0;
            this.phase    = 0;
            this.reached  = false;
            // Starts on part 1, the part used when near or when state.speed is off.
            selectPart(1);

            behavior = new BurstEffect(600);

        } catch (Exception e) {
        }
    }

    /**
     * State 0 waits and aims. State 1 chases. Any exception ends the tick, and dt is returned
     * unchanged.
     */
    public final int tick(int dt) {
        try {
            resetVelocity();
            switch (motion2.state) {
                case 0:
                    motion2.shooting = false;
                    motion2.dir.z = 0;

                    // Stays idle only while aimAt succeeds and state.position is not set.
                    // Otherwise it switches to chasing with mode 4.
                    if (aimAt(20000, track.motion.position) && !state.position)
                        break;

                    motion2.state = 1;
                    state.mode        = 4;
                    motion2.dir.z = 1;
                    break;

                case 1:
                    Geometry3D.buildTransform(transform, motion.position, motion.rotation, track.motion.position);

                    // Once the target leaves the stage box, the actor drops back to idle with mode
                    // 5.
                    if (!Geometry3D.isWithinBox(motion.extent, stage.bounds, transform)) {
                        motion2.state    = 0;
                        state.mode        = 5;
                        motion2.dir.z = 0;
                        break;
                    }
                    // Dividing before squaring keeps the sum in int range. Example: 400000/400 =
                    // 1000, squared 1,000,000. The raw 400000 squared would overflow.
                    int x = transform.m03 / scale;
                    int y = transform.m13 / scale;
                    int z = transform.m23 / scale;
                    int distance = Util3D.sqrt(x * x + y * y + z * z);

                    // 6000/400 = 15 units. Part 0 is used only when farther than that and
                    // state.speed is set.
                    if ((distance > 6000/scale) && state.speed) {
                        selectPart(0);
                    } else {
                        selectPart(1);
                    }

                    if (state.speed) {
                        motion2.shooting = true;
                    }

                    if (!this.reached) {
                        // 3000/400 = 7 units after integer division. Reaching it stops forward
                        // motion and starts the counter.
                        if (distance < 3000/scale) {
                            motion2.dir.z = 0;
                            phase    = 0;
                            this.reached = true;
                            break;
                        }

                    } else {
                        // reached is never cleared in this class. From then on, every 150 ticks
                        // dir.z is set to -1 and the count restarts.
                        this.phase++;
                        if (this.phase >= 150) {
                            motion2.dir.z = -1;
                            this.phase = 0;
                        }
                    }
                    motion.target.x  = this.brake * motion2.dir.x;
                    motion.target.z  = this.thrust * motion2.dir.z;
                    // Downward target speed grows by 10 per tick and is capped at -300.
                    motion.target.y -= 10;
                    motion.target.y  = MathUtil.max(motion.target.y, -300);
            }
        } catch (Exception e) {
        }
        return dt;
    }
}
