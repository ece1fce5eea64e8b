// Stand-in for the handset's JBlend 3D API: the 3D drawing side of the handset's Graphics
// (implemented by jphonehost.JPhoneGraphics, where these calls draw nothing).
package com.jblend.graphics.j3d;

public interface Graphics3D {
    void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect);

    void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
                          int command, int numPrimitives, int[] vertexCoords, int[] normals,
                          int[] textureCoords, int[] colors);

    void flush();
}
