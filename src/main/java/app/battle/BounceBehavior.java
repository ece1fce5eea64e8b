package app.battle;

import com.jblend.graphics.j3d.AffineTrans;
import com.jblend.graphics.j3d.Vector3D;

final class BounceBehavior extends HitTester {
    AffineTrans local = new AffineTrans();
    
    /**
     * A hit is a target outside the outer rectangle but not inside the inner one. In both, y0..x0
     * bounds x and x1..z0 bounds z.
     */
    public final void testHit(Camera camera, Vector3D input, int stepX, int stepZ, Vec6 outer, Vec6 inner) {
        boolean hit = false;
        if(camera.target.x < outer.y0 || camera.target.x > outer.x0 || camera.target.z < outer.x1 || camera.target.z > outer.z0) {
            hit = true;
        }
        if(camera.target.x >= inner.y0 && camera.target.x <= inner.x0 && camera.target.z >= inner.x1 && camera.target.z <= inner.z0) 
        {
            hit = false;
        }
        if(hit) 
        {
            // On a hit, up.x and up.z get stepX and stepZ with a sign taken from the relative
            // transform's translation, or 0 when it is exactly 0.
            Geometry3D.buildTransform(local, camera.target, camera.position, input);
            if(local.m03 < 0) 
            {
                camera.up.x = stepX;
            }
            else if(local.m03 > 0) 
            {
                camera.up.x = -stepX;
            }
            else 
            {
                camera.up.x = 0;
            }
            if(local.m23 < 0) 
            {
                camera.up.z = -stepZ;
            }
            else if(local.m23 > 0) 
            {
                camera.up.z = stepZ;
            }
            else 
            {
                camera.up.z = 0;
            }
        }
    }
}
