package app.battle;

import com.jblend.graphics.j3d.Vector3D;

/**
 * A model placed on a terrain cell, with its position, rotation and collision box.
 */
final class Prop
{
    ModelSlot model = null;
    Vector3D position = new Vector3D();
    Vector3D rotation = new Vector3D();
    Contact state = new Contact();
}
