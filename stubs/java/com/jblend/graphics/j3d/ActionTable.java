// Stand-in for the handset's JBlend 3D API: a motion table read from an .mtra resource. Any
// content is accepted (the bytes are only kept). The project calls no count/frame member, so
// none is provided and no animation is computed.
package com.jblend.graphics.j3d;

import java.io.IOException;

public class ActionTable {
    byte[] data;

    public ActionTable(String name) throws IOException {
        data = Figure.read(name);
    }
}
