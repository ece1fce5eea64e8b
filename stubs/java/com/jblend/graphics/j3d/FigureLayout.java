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

    public void setPerspective(int angle, int near, int far) {
        this.angle = angle;
        this.near = near;
        this.far = far;
    }

    public void setParallelSize(int width, int height) {
        parallelWidth = width;
        parallelHeight = height;
    }
}
