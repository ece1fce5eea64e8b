// Stand-in for the handset's JBlend 3D API: a fixed-point 3D vector (4096 = 1.0).
package com.jblend.graphics.j3d;

public class Vector3D {
    public int x, y, z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        set(x, y, z);
    }

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
