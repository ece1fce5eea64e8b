/*
 * Drives a one-part vehicle that chases the tracked entity through a two-phase loop stored in
 * shot.health. Phase 0 holds still until aimAt fails or the vehicle is damaged. Phase 1 steers
 * toward the target, chooses forward, hold or reverse by distance, matches height within a band,
 * and picks a new sideways factor every 20 ticks. It drops back to phase 0 when the angles toward
 * the target can't be computed.
 */
package app.battle;

import app.render.GameContext;
import com.jblend.graphics.j3d.Texture;
import com.jblend.graphics.j3d.Util3D;
import com.jblend.graphics.j3d.Vector3D;

final class ChaseStage extends Vehicle
{
    int phaseTicks;

    ChaseStage(GameContext stage)
    {
        super(stage);
    }

    @Override
    final void loadStage(Context request, byte[] data, int dataOffset, Texture texture, Entity owner, int option, int flags)
    {
        super.load(1, 4109, data, dataOffset, owner);
        ModelFactory factory = new ModelFactory();
        parts[0].state.position.x = 0;
        parts[0].state.position.y = 0;
        parts[0].state.position.z = 0;
        parts[0].state.flags = 0;
        parts[0].state.angle = 0;
        parts[0].state.variant = 4;
        factory.buildSwordStance(parts[0]);
        parts[0].model = ModelFactory.getFormationC();
        loadParts(1, data, dataOffset);
        heightOffset = 200;
        ammo = 200;
        interval = 400;
        localBounds.normal.x = 0;
        localBounds.normal.y = 0;
        localBounds.normal.z = 0;
        localBounds.extent.x = 200;
        localBounds.extent.y = 200;
        localBounds.extent.z = 200;
        worldBounds.normal.x = 0;
        worldBounds.normal.y = 0;
        worldBounds.normal.z = 0;
        worldBounds.extent.x = 200;
        worldBounds.extent.y = 200;
        worldBounds.extent.z = 200;
        // shot.health 0 starts the vehicle in the holding phase.
        shot.health = 0;
        selectPart(0);
        behavior = new BurstEffect(600);
        System.gc();
        phaseTicks = 0;
    }

    @Override
    public final int tick(int value)
    {
        resetVelocity();
        switch (shot.health)
        {
            case 0:
                shot.active = false;
                shot.position.z = 0;
                if (!aimAt(20000, track.motion.position) || state.damaged)
                {
                    // Entering phase 1 also restarts phaseTicks, so the first sideways change
                    // comes 20 ticks later.
                    shot.health = 1;
                    phaseTicks = 0;
                }
                break;
            case 1:
                Geometry3D.buildTransform(transform, motion.position, motion.target, track.motion.position);
                if (!Geometry3D.computeAngles(motion.up, stage.renderer, transform))
                {
                    shot.health = 0;
                    shot.position.z = 0;
                    // Returning here skips the speed writes, so motion.velocity keeps what
                    // resetVelocity left for this tick.
                    return value;
                }

                // Offsets are divided by interval before squaring, which keeps the squared sum
                // small; the thresholds are scaled the same way. interval is 400 from loadStage
                // and must stay nonzero.
                int dx = transform.m03 / interval;
                int dy = transform.m13 / interval;
                int dz = transform.m23 / interval;
                int distance;
                // approach when far, hold at mid range, back off when too close
                if ((distance = Util3D.sqrt(dx * dx + dy * dy + dz * dz)) > 5000 / interval)
                {
                    shot.position.z = 1;
                }

                // With interval 400 the thresholds are 5000/400 = 12 and 2000/400 = 5. Distance 13
                // gives 1, 8 gives 0 and 4 gives -1; exactly 12 leaves the previous value
                // unchanged.
                if (distance < 5000 / interval)
                {
                    shot.position.z = 0;
                }

                if (distance < 2000 / interval)
                {
                    shot.position.z = -1;
                }

                Vector3D velocity;
                int turn;
                // Outside a 1500-unit height band the actor climbs or descends at maxTurn. Every
                // branch writes motion.velocity.y.
                if (track.motion.position.y + 1500 < motion.position.y)
                {
                    velocity = motion.velocity;
                    turn = -maxTurn;
                }
                else if (track.motion.position.y - 1500 > motion.position.y)
                {
                    velocity = motion.velocity;
                    turn = maxTurn;
                }
                else
                {
                    velocity = motion.velocity;
                    turn = 0;
                }

                velocity.y = turn;

                // On every 20th tick of phase 1 the sideways factor is redrawn from
                // compareRandom(120, 240); between draws the same factor is reused.
                if (++phaseTicks >= 20)
                {
                    shot.position.x = compareRandom(120, 240);
                    phaseTicks = 0;
                }

                if (state.pursuing)
                {
                    shot.active = true;
                }

                // Horizontal speed is written after y, so all three components of motion.velocity are
                // set each tick in phase 1.
                motion.velocity.x = brake * shot.position.x;
                // shot.position.z only ever holds -1, 0 or 1 here, so forward speed is -thrust, 0
                // or thrust.
                motion.velocity.z = thrust * shot.position.z;
        }

        return value;
    }
}
