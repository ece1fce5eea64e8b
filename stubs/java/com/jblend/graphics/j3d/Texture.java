// Stand-in for the handset's JBlend 3D API: a texture read from a .bmp resource. Any content
// is accepted (the bytes are only kept); the renderer stand-in draws nothing.
package com.jblend.graphics.j3d;

import java.io.IOException;

public class Texture {
    byte[] data;
    boolean forModel;

    public Texture(String name, boolean forModel) throws IOException {
        data = Figure.read(name);
        this.forModel = forModel;
    }
}
