// Stand-in for the handset's JBlend 3D API: a model read from an .mbac resource. Any content
// is accepted (the bytes are only kept); the renderer stand-in draws nothing.
package com.jblend.graphics.j3d;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Figure {
    byte[] data;
    ActionTable action;
    int actionNo, frame;
    Texture[] textures;

    public Figure(String name) throws IOException {
        data = read(name);
    }

    public void setPosture(ActionTable act, int actionNo, int frame) {
        this.action = act;
        this.actionNo = actionNo;
        this.frame = frame;
    }

    public void setTexture(Texture[] textures) {
        this.textures = textures;
    }

    // Reads a resource from the classpath root; IOException when it is missing.
    static byte[] read(String name) throws IOException {
        InputStream in = Figure.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        if (in == null) throw new IOException("resource not found: " + name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
