/*
 * Steers a particle each frame. When an owner exists and reports state 1, the owner's position and
 * the particle's velocity and acceleration give a relative transform and angles. acceleration.y
 * and acceleration.x then turn toward those angles by at most the spin rates, and by less when
 * close. Every particle then has a step from rotateOffset subtracted from its velocity, and a
 * trail model is spawned every maxAge frames.
 */
package app.battle;

import app.render.MathUtil;
import app.render.Renderer3D;
import com.jblend.graphics.j3d.AffineTrans;
import com.jblend.graphics.j3d.Util3D;
import com.jblend.graphics.j3d.Vector3D;

final class ChaseMover extends Updater {

    protected AffineTrans rotation = new AffineTrans();
    /**
     * Scratch holding the owner's position, not the particle's velocity.
     */
    Vector3D velocity = new Vector3D();
    Vector3D offset = new Vector3D();
    Vector3D delta = new Vector3D();
    
    
    public final void update(Renderer3D renderer, Particle particle, ParticlePool pool) 
    {
        try {
            particle.age++;

            // Expiry only marks state -1; the rest of this update still runs.
            if (particle.age >= particle.model.lifespan)
                particle.state = -1;

            if (particle.owner != null && particle.owner.getState() == 1) 
            {
                particle.owner.copyPositionTo(velocity);
                Geometry3D.buildTransform(rotation, particle.velocity, particle.acceleration, velocity);
                Geometry3D.computeAngles(offset, renderer, rotation);

                int turnY = particle.spin.y;
                int turnX = particle.spin.x;
                // Translation of the relative transform, divided by 100 before squaring; e.g.
                // 3000, 4000, 0 give 30, 40, 0 and dist 50.
                int dx = rotation.m03 / 100;
                int dy = rotation.m13 / 100;
                int dz = rotation.m23 / 100;

                int dist = Util3D.sqrt(dx * dx + dy * dy + dz * dz);
                // close to the target the turn rate is scaled down with distance
                if (dist < 20)
                {
                    int halfY = turnY >> 1;
                    int halfX = turnX >> 1;

                    // The rate runs from half at distance 0 to nearly full at 19: with spin.y 64
                    // and dist 10, halfY 32 gives 32 + 320/20 = 48.
                    turnY = halfY + (halfY * dist) / 20;
                    turnX = halfX + (halfX * dist) / 20;
                }

                // Each angle moves by the whole remaining offset when it is within the rate,
                // otherwise by exactly the rate; x is applied with the opposite sign to y, and
                // both are then passed through MathUtil.wrap with bounds 0 and 4096.
                if (offset.y > turnY)
                    particle.acceleration.y += turnY;
                else if (offset.y < -turnY)
                    particle.acceleration.y -= turnY;
                else
                    particle.acceleration.y += offset.y;

                if (offset.x > turnX)
                    particle.acceleration.x -= turnX;
                else if (offset.x < -turnX)
                    particle.acceleration.x += turnX;
                else
                    particle.acceleration.x -= offset.x;

                particle.acceleration.y = MathUtil.wrap(particle.acceleration.y, 0, 4096);
                particle.acceleration.x = MathUtil.wrap(particle.acceleration.x, 0, 4096);
            }
            // This runs with or without an owner: the step from the current angles and kind is
            // subtracted from velocity on all three axes.
            Geometry3D.rotateOffset(delta, particle.acceleration, particle.kind);

            particle.velocity.x -= delta.x;
            particle.velocity.y -= delta.y;
            particle.velocity.z -= delta.z;
            // With maxAge 4, trails spawn at ages 4, 8, 12 and so on. The catch also swallows the
            // ArithmeticException a maxAge of 0 raises, which skips the spawn.
            if (particle.age % particle.maxAge == 0) {
                pool.spawnModel(particle.trailModel, particle.startX, particle.startY, (byte) 1, particle.velocity, particle.acceleration);
            }
        } catch (Exception _ex) {
        }
    }
    
}
