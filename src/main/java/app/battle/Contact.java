/*
 * A collision shape made of normal and extent vectors plus the Collider that tests it.
 */
package app.battle;

import com.jblend.graphics.j3d.Vector3D;

final class Contact {
    public Vector3D normal = new Vector3D(0, 0, 0);
    public Vector3D extent = new Vector3D(0, 0, 0);
    public Collider owner = null;
}
