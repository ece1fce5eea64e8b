// Stand-in for the handset's JBlend 3D API: fixed-point sin, cos (4096 angle units a turn,
// results scaled so 4096 = 1.0) and integer square root.
package com.jblend.graphics.j3d;

public class Util3D {
    public static int sin(int a) {
        return (int) Math.round(Math.sin(a * Math.PI / 2048) * 4096);
    }

    public static int cos(int a) {
        return (int) Math.round(Math.cos(a * Math.PI / 2048) * 4096);
    }

    // Floor of the square root. The argument is read as unsigned, so a sum of squares that
    // overflowed past 2^31 still gives its root.
    public static int sqrt(int n) {
        return (int) Math.sqrt(n & 0xFFFFFFFFL);
    }
}
