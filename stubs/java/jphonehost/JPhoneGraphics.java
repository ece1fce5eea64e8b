// Stand-in for the handset's Graphics, which is also a JBlend Graphics3D: MicroEmulator's
// display graphics plus the Graphics3D calls. A 3D renderer is not rebuilt, so they draw nothing.
package jphonehost;

import java.awt.Graphics2D;

import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDisplayGraphics;

import com.jblend.graphics.j3d.Effect3D;
import com.jblend.graphics.j3d.Figure;
import com.jblend.graphics.j3d.FigureLayout;
import com.jblend.graphics.j3d.Graphics3D;
import com.jblend.graphics.j3d.Texture;

public class JPhoneGraphics extends J2SEDisplayGraphics implements Graphics3D {
    public JPhoneGraphics(Graphics2D g, MutableImage image) {
        super(g, image);
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
                                 int command, int numPrimitives, int[] vertexCoords, int[] normals,
                                 int[] textureCoords, int[] colors) {
    }

    public void flush() {
    }
}
