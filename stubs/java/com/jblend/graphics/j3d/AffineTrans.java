// Stand-in for the handset's JBlend 3D API: a 3x4 fixed-point affine matrix (4096 = 1.0 in
// m00..m22; m03, m13, m23 are the translation in model units). A new matrix is the identity.
package com.jblend.graphics.j3d;

public class AffineTrans {
    public int m00 = 4096, m01, m02, m03;
    public int m10, m11 = 4096, m12, m13;
    public int m20, m21, m22 = 4096, m23;

    // this = a * b (b is applied first). a or b may be this.
    public void multiply(AffineTrans a, AffineTrans b) {
        int r00 = mul(a.m00, a.m01, a.m02, b.m00, b.m10, b.m20);
        int r01 = mul(a.m00, a.m01, a.m02, b.m01, b.m11, b.m21);
        int r02 = mul(a.m00, a.m01, a.m02, b.m02, b.m12, b.m22);
        int r03 = mul(a.m00, a.m01, a.m02, b.m03, b.m13, b.m23) + a.m03;
        int r10 = mul(a.m10, a.m11, a.m12, b.m00, b.m10, b.m20);
        int r11 = mul(a.m10, a.m11, a.m12, b.m01, b.m11, b.m21);
        int r12 = mul(a.m10, a.m11, a.m12, b.m02, b.m12, b.m22);
        int r13 = mul(a.m10, a.m11, a.m12, b.m03, b.m13, b.m23) + a.m13;
        int r20 = mul(a.m20, a.m21, a.m22, b.m00, b.m10, b.m20);
        int r21 = mul(a.m20, a.m21, a.m22, b.m01, b.m11, b.m21);
        int r22 = mul(a.m20, a.m21, a.m22, b.m02, b.m12, b.m22);
        int r23 = mul(a.m20, a.m21, a.m22, b.m03, b.m13, b.m23) + a.m23;
        m00 = r00; m01 = r01; m02 = r02; m03 = r03;
        m10 = r10; m11 = r11; m12 = r12; m13 = r13;
        m20 = r20; m21 = r21; m22 = r22; m23 = r23;
    }

    // Sets the 3x3 part to a rotation about X; the translation column is left as it is.
    public void rotationX(int a) {
        int s = Util3D.sin(a), c = Util3D.cos(a);
        m00 = 4096; m01 = 0; m02 = 0;
        m10 = 0;    m11 = c; m12 = -s;
        m20 = 0;    m21 = s; m22 = c;
    }

    public void rotationY(int a) {
        int s = Util3D.sin(a), c = Util3D.cos(a);
        m00 = c;  m01 = 0;    m02 = s;
        m10 = 0;  m11 = 4096; m12 = 0;
        m20 = -s; m21 = 0;    m22 = c;
    }

    public void rotationZ(int a) {
        int s = Util3D.sin(a), c = Util3D.cos(a);
        m00 = c; m01 = -s; m02 = 0;
        m10 = s; m11 = c;  m12 = 0;
        m20 = 0; m21 = 0;  m22 = 4096;
    }

    // Returns a new vector: this applied to the point v.
    public Vector3D transPoint(Vector3D v) {
        return new Vector3D(mul(m00, m01, m02, v.x, v.y, v.z) + m03,
                            mul(m10, m11, m12, v.x, v.y, v.z) + m13,
                            mul(m20, m21, m22, v.x, v.y, v.z) + m23);
    }

    private static int mul(int r0, int r1, int r2, int c0, int c1, int c2) {
        return (int) (((long) r0 * c0 + (long) r1 * c1 + (long) r2 * c2) >> 12);
    }
}
