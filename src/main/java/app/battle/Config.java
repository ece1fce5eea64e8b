/*
 * Holds one shared field-of-view constant: 60 degrees converted to renderer angle units.
 */
package app.battle;

import app.render.Renderer3D;

public final class Config
{
    public static final int fieldOfView = Renderer3D.degreesToAngle(60);
}
