/*
 * Mutable bag of render flags, frame counters, a playback range with looping, speed settings, six
 * bounds ints and a position. Besides the array and vector, only visible and lastIndex get
 * explicit initial values.
 */
package app.battle;

import com.jblend.graphics.j3d.Vector3D;

final class RenderState
{
    boolean enabled;
    boolean visible = false;
    boolean dirty;
    boolean locked;
    boolean paused;
    boolean hidden;
    boolean active;
    boolean ready;
    boolean done;
    int frameCount;
    int frameIndex;
    int frameLength;
    byte mode;
    int startFrame;
    int endFrame;
    boolean looping;
    int speed;
    int accel;
    int maxSpeed;
    int[] bounds = new int[6];
    int lastIndex = 0;
    Vector3D position = new Vector3D();
}
