/*
 * Base hit-test hook; its testHit does nothing unless a subclass overrides it.
 */
package app.battle;

import com.jblend.graphics.j3d.Vector3D;

class HitTester
{
    public void testHit(Camera camera, Vector3D direction, int extent, int radius, Vec6 rayStart, Vec6 rayEnd)
    {
    }
}
