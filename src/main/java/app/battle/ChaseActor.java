/*
 * A pursuing enemy vehicle. loadStage sets up two parts and the bounds, and tick runs a two-state
 * machine keyed on shot.health. In state 0 it waits while aimAt at range 20000 succeeds and
 * state.pursuing is off; otherwise it enters state 1 with drive 1. State 1 measures the distance
 * from the relative transform, picks part 0 or 1, stops once close, and after that sets drive -1
 * every 150 ticks. A failed computeAngles sends it back to state 0. shot.position.z holds the
 * drive sign that tick multiplies by thrust.
 */
package app.battle;

import com.jblend.graphics.j3d.Texture;
import com.jblend.graphics.j3d.Util3D;

import app.render.GameContext;
import app.render.MathUtil;

final class ChaseActor extends Vehicle {
    /**
     * Counts the ticks since the actor got close. At 150 it sets drive -1 and starts again from 0.
     */
    int     phase;
    /**
     * Set once the distance drops below 3000/interval. Only loadStage clears it, so the
     * approach-and-stop step happens once per load.
     */
    boolean reached;

    ChaseActor(GameContext ctx) {
        super(ctx);
    }

    final void loadStage(Context ctx, byte[] data, int index, Texture texture, Entity parent, int mode, int action) {
        try {
            // Parts 0 and 1 are set up between super.load and loadParts, so their settings are in
            // place before the rest of the record is read.
            super.load(2, 4101, data, index, parent);
            ModelFactory f = new ModelFactory();
            parts[0].state.position.x = 0;
            parts[0].state.position.y = 150;
            parts[0].state.position.z = 0;
            parts[0].state.flags = 1;
            parts[0].state.angle = -90;
            parts[0].state.variant = 0;
            f.initUnitPart(parts[0], ModelFactory.getAttackController());
            parts[0].model = ModelFactory.getFormationA();

            parts[1].state.position.x = 0;
            parts[1].state.position.y = 150;
            parts[1].state.position.z = 0;
            parts[1].state.flags = 0;
            parts[1].state.angle = 0;
            parts[1].state.variant = 4;
            f.buildLancerStance(parts[1]);
            parts[1].model = ModelFactory.getFormationB();
            System.gc();

            loadParts(2, data, index);

            heightOffset = 0;
            ammo = 200;
            // tick divides the transform translation by interval, so every distance threshold is in
            // units of 400.
            interval = 400;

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
            shot.position.x = 0;
            shot.position.y = 0;
            shot.position.z = 0;
            shot.health = 0;
            this.phase    = 0;
            this.reached  = false;
            // Starts on part 1, the part used when near or when state.pursuing is off.
            selectPart(1);

            behavior = new BurstEffect(600);

        } catch (Exception e) {
        }
    }

    public final int tick(int dt) {
        try {
            // Velocity is reset at the start of every tick. A tick that breaks early keeps that
            // reset velocity.
            resetVelocity();
            // The value 0 means idle and 1 means chasing. Only tick and loadStage change it.
            switch (shot.health) {
                case 0:
                    shot.active = false;
                    shot.position.z = 0;

                    // Stays idle only while aimAt succeeds and state.pursuing is not set.
                    // Otherwise it switches to chasing with phase 4.
                    if (aimAt(20000, track.motion.position) && !state.pursuing)
                        break;

                    shot.health = 1;
                    state.phase       = 4;
                    shot.position.z = 1;
                    break;

                case 1:
                    Geometry3D.buildTransform(transform, motion.position, motion.target, track.motion.position);

                    // Once the target leaves the stage box, the actor drops back to idle with phase
                    // 5.
                    if (!Geometry3D.computeAngles(motion.up, stage.renderer, transform)) {
                        shot.health    = 0;
                        state.phase       = 5;
                        shot.position.z = 0;
                        break;
                    }
                    int x = transform.m03 / interval;
                    int y = transform.m13 / interval;
                    int z = transform.m23 / interval;
                    // Worked example: a translation of (3600, 0, 4800) divided by 400 gives (9, 0,
                    // 12). The sum of squares is 225, giving a distance of 15, which is not above
                    // 15, so part 1 is chosen.
                    int distance = Util3D.sqrt(x * x + y * y + z * z);

                    // 6000/400 = 15 units. Part 0 is used only when farther than that and
                    // state.pursuing is set.
                    if ((distance > 6000/interval) && state.pursuing) {
                        selectPart(0);
                    } else {
                        selectPart(1);
                    }

                    if (state.pursuing) {
                        shot.active = true;
                    }

                    if (!this.reached) {
                        // By integer division 3000/400 is 7. Breaking here skips the velocity
                        // lines below for this tick.
                        if (distance < 3000/interval) {
                            shot.position.z = 0;
                            phase    = 0;
                            this.reached = true;
                            break;
                        }

                    } else {
                        // Until phase first reaches 150, the drive stays 0 from the reach step.
                        // From then on it is set to -1 every 150 ticks.
                        this.phase++;
                        if (this.phase >= 150) {
                            shot.position.z = -1;
                            this.phase = 0;
                        }
                    }
                    // The drive signs in shot.position scale brake and thrust into velocity.
                    motion.velocity.x  = this.brake * shot.position.x;
                    motion.velocity.z  = this.thrust * shot.position.z;
                    // Downward speed grows by 10 per tick and is capped at -300.
                    motion.velocity.y -= 10;
                    motion.velocity.y  = MathUtil.max(motion.velocity.y, -300);
            }
        } catch (Exception e) {
        }
        // dt is returned unchanged.
        return dt;
    }
}
