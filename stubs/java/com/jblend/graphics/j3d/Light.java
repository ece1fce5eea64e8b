// Stand-in for the handset's JBlend 3D API: a directional plus ambient light. Values are only
// kept.
package com.jblend.graphics.j3d;

public class Light {
    Vector3D direction = new Vector3D();
    int dirIntensity, ambIntensity;

    public Light() {
    }

    public Light(Vector3D direction, int dirIntensity, int ambIntensity) {
        this.direction = direction;
        this.dirIntensity = dirIntensity;
        this.ambIntensity = ambIntensity;
    }

    public void setDirection(Vector3D direction) {
        this.direction = direction;
    }

    public void setDirIntensity(int intensity) {
        dirIntensity = intensity;
    }

    public void setAmbIntensity(int intensity) {
        ambIntensity = intensity;
    }
}
