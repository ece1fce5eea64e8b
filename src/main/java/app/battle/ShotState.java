/*
 * Shot record; ChaseStage reuses health as its phase and position as speed factors.
 */
package app.battle;

import com.jblend.graphics.j3d.Vector3D;

final class ShotState
{
    boolean active = false;
    byte kind = 0;
    int ticks = 0;
    int health = 0;
    int level = 0;
    int count = 0;
    Vector3D position = new Vector3D();
}
