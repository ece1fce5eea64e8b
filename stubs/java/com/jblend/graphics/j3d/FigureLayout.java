// Stand-in for the handset's JBlend 3D API: the projection and placement settings for a
// render call. Values are only kept.
package com.jblend.graphics.j3d;

public class FigureLayout {
    AffineTrans trans;
    int centerX, centerY, angle, near, far, parallelWidth, parallelHeight;

    public void setAffineTrans(AffineTrans trans) {
        this.trans = trans;
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }

    public void setParallelSize(int width, int height) {
        parallelWidth = width;
        parallelHeight = height;
    }
}
