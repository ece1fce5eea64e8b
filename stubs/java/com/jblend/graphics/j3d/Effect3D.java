// Stand-in for the handset's JBlend 3D API: the light and shading settings for a render call.
// Values are only kept.
package com.jblend.graphics.j3d;

public class Effect3D {
    Light light;
    int shading;
    boolean transparency;
    Texture toonTable;

    public Effect3D() {
    }

    public Effect3D(Light light, int shading, boolean transparency, Texture toonTable) {
        this.light = light;
        this.shading = shading;
        this.transparency = transparency;
        this.toonTable = toonTable;
    }
}
