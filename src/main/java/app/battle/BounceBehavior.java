/*
 * Sets a camera's horizontal velocity when the camera leaves an area. For both rectangles the Vec6
 * fields serve as an x range y0..x0 and a z range x1..z0. A hit means x or z lies strictly outside
 * the outer range and the point is not inside the inclusive inner range. Without a hit the
 * velocity is left unchanged.
 */
package app.battle;

import com.jblend.graphics.j3d.AffineTrans;
import com.jblend.graphics.j3d.Vector3D;

final class BounceBehavior extends HitTester {
    AffineTrans local = new AffineTrans();
    
    public final void testHit(Camera camera, Vector3D input, int stepX, int stepZ, Vec6 outer, Vec6 inner) {
        boolean hit = false;
        if(camera.position.x < outer.y0 || camera.position.x > outer.x0 || camera.position.z < outer.x1 || camera.position.z > outer.z0) {
            hit = true;
        }
        if(camera.position.x >= inner.y0 && camera.position.x <= inner.x0 && camera.position.z >= inner.x1 && camera.position.z <= inner.z0) 
        {
            hit = false;
        }
        if(hit) 
        {
            // On a hit, velocity.x and velocity.z get stepX and stepZ with a sign taken from the relative
            // transform's translation, or 0 when it is exactly 0.
            Geometry3D.buildTransform(local, camera.position, camera.target, input);
            if(local.m03 < 0) 
            {
                camera.velocity.x = stepX;
            }
            else if(local.m03 > 0) 
            {
                camera.velocity.x = -stepX;
            }
            else 
            {
                camera.velocity.x = 0;
            }
            if(local.m23 < 0) 
            {
                camera.velocity.z = -stepZ;
            }
            else if(local.m23 > 0) 
            {
                camera.velocity.z = stepZ;
            }
            else 
            {
                camera.velocity.z = 0;
            }
        }
    }
}
