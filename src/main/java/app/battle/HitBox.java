/*
 * Holds an Entity, a frame number, min and max corner vectors and a visible flag. Both corners
 * start as null.
 */
package app.battle;

import com.jblend.graphics.j3d.Vector3D;

final class HitBox {
    Entity  texture = null;
    int         frame;
    Vector3D    minCorner;
    Vector3D    maxCorner;
    boolean     visible;

    HitBox() {
    }
}
