/*
 * The base type for collision tests. Each collide call checks a point against a Contact and
 * returns an int code.
 */
package app.battle;

import com.jblend.graphics.j3d.Vector3D;

import app.render.Renderer3D;

abstract class Collider {
    public abstract int collide(Renderer3D renderer, Contact contact, Vector3D point, Vector3D target, Vector3D v, Vector3D r);
}
