/*
 * A pursuing enemy vehicle that cycles through steps. tick is idle in shot.health 0 and chases in
 * state 1. While chasing, subPhase moves by distance or by 100-tick holds: 0 to 1 to 2 to 3 to 4,
 * then back to 1. Steps 0 and 2 drive forward with count 131072, step 4 drives back with -131072,
 * and steps 1 and 3 stop and zero shot.level. shot.level gains count on every chasing tick that
 * gets past the bounds check and is wrapped into 0 to 3997696.
 */
package app.battle;

import com.jblend.graphics.j3d.Texture;
import com.jblend.graphics.j3d.Util3D;

import app.render.AssetLoader;
import app.render.GameContext;
import app.render.MathUtil;

final class TrackActor extends Vehicle {
    /**
     * Counts ticks during the holds in subPhase 1 and 3. A hold ends at 100.
     */
    int     phase;
    /**
     * Starts at 0 as a field default. loadStage does not set it, so only tick changes it.
     */
    int     subPhase;

    TrackActor(GameContext ctx) {

        super(ctx);
    }

    final void loadStage(Context ctx, byte[] data, int index, Texture texture, Entity parent, int mode, int action) {
        try {
            super.load(2, 4106, data, index, parent);
            ModelFactory f = new ModelFactory();
            parts[0].state.position.x = 0;
            parts[0].state.position.y = 200;
            parts[0].state.position.z = 300;
            parts[0].state.flags = 1;
            parts[0].state.angle = 0;
            parts[0].state.variant = 0;
            f.initUnitPart(parts[0], ModelFactory.getIdleController());
            parts[0].model = ModelFactory.getFormationA();

            parts[1].state.position.x = 0;
            parts[1].state.position.y = 200;
            parts[1].state.position.z = 300;
            parts[1].state.flags = 0;
            parts[1].state.angle = 0;
            parts[1].state.variant = 4;
            f.buildLancerStance(parts[1]);

            parts[1].model = ModelFactory.getFormationB();
            System.gc();

            loadParts(2, data, index);

            heightOffset = 200;
            ammo = 600;

            // Distances are in units of 800, so 8000/interval is 10 and 3000/interval is 3.
            interval = 800;

            localBounds.normal.x = 0;
            localBounds.normal.y = 0;
            localBounds.normal.z = 0;
            // The box is 600 tall but 400 wide on x and z, matching heightOffset 200.
            localBounds.extent.x = 400;
            localBounds.extent.y = 600;
            localBounds.extent.z = 400;
            worldBounds.normal.x = 0;
            worldBounds.normal.y = 0;
            worldBounds.normal.z = 0;
            worldBounds.extent.x = 400;
            worldBounds.extent.y = 600;
            worldBounds.extent.z = 400;
            shot.position.x = 0;
            shot.position.y = 0;
            shot.position.z = 0;
            shot.health = 0;
            this.phase    = 0;
            selectPart(1);

            // Unlike ChaseActor, this actor also loads an action table into actions.
            actions = new AssetLoader().getActionTable(7006);
            System.gc();

            behavior = new BurstEffect(600);
            return;
        } catch (Exception e) {
        }
    }

    public final int tick(int dt) {
        try {
            resetVelocity();
            // The value 0 means idle and 1 means chasing, the same as in ChaseActor.
            switch (shot.health) {
                case 0:
                    shot.active = false;
                    shot.position.z = 0;

                    // Stays idle only while aimAt succeeds and state.pursuing is not set.
                    if (aimAt(20000, track.motion.position) && !state.pursuing)
                        break;

                    shot.health = 1;
                    state.phase       = 4;
                    shot.position.z = 1;
                    break;

                case 1:
                    Geometry3D.buildTransform(transform, motion.position, motion.target, track.motion.position);

                    // Leaving bounds resets shot.health but not subPhase, so the next chase
                    // resumes at the step it left.
                    if (!Geometry3D.computeAngles(motion.up, stage.renderer, transform)) {
                        shot.health    = 0;
                        state.phase       = 5;
                        shot.position.z = 0;
                        break;
                    }
                    int x = transform.m03 / interval;
                    int y = transform.m13 / interval;
                    int z = transform.m23 / interval;
                    // Example: a translation of (2400, 0, 3200) divided by 800 gives (3, 0, 4).
                    // The distance is 5, which is below 10, so subPhase 0 ends, but it is not
                    // below 3.
                    int distance = Util3D.sqrt(x * x + y * y + z * z);

                    // approach, hold, close in, hold, back off
                    switch (subPhase) {
                        case 0:
                            shot.count = 131072;
                            shot.position.z = 1;
                            if (distance < 8000/interval) {
                                phase  = 0;
                                subPhase = 1;
                            }
                            break;

                        case 1:
                            shot.level = 0;
                            shot.count    = 0;
                            shot.position.z = 0;
                            // Part 0 is shown only during this first hold.
                            this.phase++;
                            if (this.phase >= 100) {
                                subPhase = 2;
                                phase  = 0;
                            }
                            selectPart(0);

                            if (state.pursuing)
                                shot.active = true;

                            break;

                        case 2:
                            shot.count = 131072;
                            shot.position.z = 1;
                            // By integer division 3000/800 is 3, so this step ends at distance 2
                            // or less.
                            if (distance < 3000/interval) {
                                phase  = 0;
                                subPhase = 3;
                            }
                            selectPart(1);
                            break;

                        case 3:
                            shot.level = 0;
                            shot.count    = 0;
                            shot.position.z = 0;
                            phase++;
                            if (phase >= 100) {
                                subPhase = 4;
                                phase  = 0;
                            }
                            selectPart(1);

                            if (state.pursuing)
                                shot.active = true;

                            break;

                        case 4:
                            // Leaving this step goes back to hold 1, not to step 0, so later
                            // cycles skip the first approach.
                            shot.count = -131072;
                            shot.position.z = -1;
                            if (distance > 8000 / interval) {
                                phase  = 0;
                                subPhase = 1;
                            }
                            selectPart(1);

                            if (state.pursuing)
                                shot.active = true;

                            break;
                    }
                    motion.velocity.x  = this.brake * shot.position.x;
                    motion.velocity.z  = this.thrust * shot.position.z;
                    motion.velocity.y -= 10;
                    motion.velocity.y  = MathUtil.max(motion.velocity.y, -300);
                    // Example: at 131072 per tick, level first exceeds 3997696 on the 31st tick
                    // (4063232), and wrap is then applied.
                    shot.level += shot.count;
                    shot.level  = MathUtil.wrap(shot.level, 0, 3997696);
            }
        } catch (Exception e) {
        }
        return dt;
    }
}
