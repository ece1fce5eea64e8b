/*
 * Holds camera vectors. scale starts at 4096 on each axis and every other vector starts at zero.
 */
package app.battle;

import com.jblend.graphics.j3d.Vector3D;

public final class Camera {
    public Vector3D position = new Vector3D(0, 0, 0);
    public Vector3D target = new Vector3D(0, 0, 0);
    public Vector3D scale = new Vector3D(4096, 4096, 4096);
    public Vector3D up = new Vector3D(0, 0, 0);
    public Vector3D velocity = new Vector3D(0, 0, 0);
}
