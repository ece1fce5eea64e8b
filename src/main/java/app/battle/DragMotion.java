/*
 * Advances one steered particle per call. It ages the particle, marks it expired at its lifespan,
 * and after three frames turns its heading (particle.acceleration) toward a live owner. It then
 * moves particle.velocity, which buildTransform treats as the particle's position, by a step
 * rotated from that heading, and periodically spawns a trail copy. Any exception ends the update
 * silently.
 */
package app.battle;

import app.render.MathUtil;
import app.render.Renderer3D;
import com.jblend.graphics.j3d.AffineTrans;
import com.jblend.graphics.j3d.Util3D;
import com.jblend.graphics.j3d.Vector3D;

final class DragMotion extends Updater
{
    @Override
    public final void update(Renderer3D renderer, Particle particle, ParticlePool pool)
    {
        try
        {
            particle.age++;
            if (particle.age >= particle.model.lifespan)
            {
                // state is set to -1 but the rest of this update still runs, so an expired
                // particle moves once more and may spawn one last trail.
                particle.state = -1;
            }

            // after a few frames, turn the particle toward its owner's position
            if (particle.owner != null && particle.owner.getState() == 1 && particle.age >= 3)
            {
                particle.owner.copyPositionTo(offset);
                Geometry3D.buildTransform(transform, particle.velocity, particle.acceleration, offset);
                Geometry3D.computeAngles(localPoint, renderer, transform);
                int limitY = particle.spin.y;
                int limitX = particle.spin.x;
                // The offset is scaled down by 100, so the slowdown zone below 20 covers roughly
                // 2000 units.
                int tx = transform.m03 / 100;
                int ty = transform.m13 / 100;
                int tz = transform.m23 / 100;
                int distance;
                if ((distance = Util3D.sqrt(tx * tx + ty * ty + tz * tz)) < 20)
                {
                    // close to the owner: reduce the turn limits
                    tx = limitY >> 1;
                    ty = limitX >> 1;
                    // Inside the zone each limit falls linearly from full at distance 20 to half
                    // at 0. With limitY 40 and distance 10, tx is 20 and limitY becomes 20 +
                    // 20*10/20 = 30.
                    limitY = tx + tx * distance / 20;
                    limitX = ty + ty * distance / 20;
                }

                // Each axis turns by the angle to the owner, clamped to plus or minus its limit
                // per frame; x is applied with the opposite sign to y.
                if (localPoint.y > limitY)
                {
                    particle.acceleration.y += limitY;
                }
                else if (localPoint.y < -limitY)
                {
                    particle.acceleration.y -= limitY;
                }
                else
                {
                    particle.acceleration.y += localPoint.y;
                }

                if (localPoint.x > limitX)
                {
                    particle.acceleration.x -= limitX;
                }
                else if (localPoint.x < -limitX)
                {
                    particle.acceleration.x += limitX;
                }
                else
                {
                    particle.acceleration.x -= localPoint.x;
                }

                particle.acceleration.y = MathUtil.wrap(particle.acceleration.y, 0, 4096);
                particle.acceleration.x = MathUtil.wrap(particle.acceleration.x, 0, 4096);
            }

            Geometry3D.rotateOffset(step, particle.acceleration, particle.kind);
            particle.velocity.x -= step.x;
            particle.velocity.y -= step.y;
            particle.velocity.z -= step.z;
            // A trail model spawns whenever age is a multiple of maxAge. A maxAge of 0 throws
            // here; the catch absorbs it and the spawn is skipped.
            if (particle.age % particle.maxAge == 0)
            {
                pool.spawnModel(
                    particle.trailModel, particle.startX, particle.startY, (byte)1, particle.velocity, particle.acceleration
                );
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * These scratch objects belong to this updater and are reused for every particle it updates.
     */
    protected AffineTrans transform = new AffineTrans();
    Vector3D offset = new Vector3D();
    Vector3D localPoint = new Vector3D();
    Vector3D step = new Vector3D();
}
