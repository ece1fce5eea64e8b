/*
 * Wraps the JBlend 3D API for one canvas: setupView fixes the screen size, centres a perspective
 * and a parallel layout on it, and binds a new light into the Effect3D. The draw methods only
 * forward their arguments to m_drawer; render() calls its swapBuffers, and paint() passes the
 * graphics, both layouts and the effect to its render. Static helpers fill AffineTrans matrices in
 * a fixed point where 4096 is one unit. The digit drawers cut cells from one image through a
 * single static scratch Rect.
 */
package app.render;

import com.jblend.graphics.j3d.ActionTable;
import com.jblend.graphics.j3d.AffineTrans;
import com.jblend.graphics.j3d.Effect3D;
import com.jblend.graphics.j3d.Figure;
import com.jblend.graphics.j3d.FigureLayout;
import com.jblend.graphics.j3d.Light;
import com.jblend.graphics.j3d.Texture;
import com.jblend.graphics.j3d.Vector3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer3D
{
    {
        new AffineTrans();
    }
    FigureLayout m_layoutPersp       = new FigureLayout();
    FigureLayout m_layoutParallel    = new FigureLayout();
    Effect3D     m_effect            = new Effect3D();
    /**
     * setupView replaces this light and builds m_effect around the new one, so setLightDirection
     * and setAmbientLight reach paint only when they are called after setupView.
     */
    Light        m_light             = new Light();
    DoubleBufferedEffect m_drawer    = new DoubleBufferedEffect();
    int          m_width             = 0;
    int          m_height            = 0;
    /**
     * Ascending table ending at 4096 that lookupAngle scans; its 164 entries set the step 4096 /
     * 656 between the angles it returns.
     */
    int[] m_rotTable = {
        31, 69, 107, 138, 176, 214, 245, 283, 320, 351, 389, 426, 458, 495, 533, 570,
        601, 638, 675, 706, 744, 781, 811, 848, 885, 916, 953, 989, 1020, 1056, 1092, 1129,
        1159, 1195, 1231, 1261, 1297, 1332, 1362, 1398, 1433, 1462, 1498, 1533, 1567, 1596, 1631, 1666,
        1694, 1729, 1763, 1791, 1825, 1858, 1886, 1920, 1953, 1981, 2013, 2046, 2079, 2106, 2138, 2170,
        2197, 2228, 2260, 2286, 2317, 2348, 2374, 2405, 2435, 2460, 2490, 2520, 2550, 2574, 2603, 2632,
        2656, 2685, 2713, 2737, 2765, 2792, 2815, 2843, 2870, 2896, 2918, 2945, 2971, 2992, 3018, 3043,
        3064, 3089, 3114, 3134, 3158, 3182, 3202, 3225, 3248, 3271, 3290, 3312, 3334, 3352, 3374, 3395,
        3413, 3433, 3454, 3471, 3490, 3510, 3526, 3545, 3564, 3582, 3597, 3615, 3633, 3647, 3664, 3681,
        3695, 3711, 3727, 3739, 3755, 3770, 3784, 3796, 3810, 3824, 3835, 3848, 3861, 3871, 3883, 3895,
        3905, 3916, 3927, 3936, 3946, 3956, 3965, 3973, 3982, 3991, 3998, 4006, 4014, 4020, 4027, 4034,
        4039, 4045, 4051, 4055, 4060, 4065, 4070, 4073, 4077, 4080, 4083, 4086, 4088, 4090, 4092, 4093,
        4094, 4095, 4096, 4096
    };

    Canvas  m_canvas;
    /**
     * Two soft-key slots, so which must be 0 or 1 in setSoftKey and clearSoftKey.
     */
    Command[] m_comSoft = new Command[2];
    /** Shared source rectangle reused by the drawing helpers. */
    private static Rect s_tmpRect = new Rect();

    /**
     * Converts to the 4096-per-turn unit with truncating division, e.g. 90 gives 368640 / 360 =
     * 1024 and 45 gives 512.
     */
    public static final int degreesToAngle(int degrees)
    {
        return ((degrees * 4096) / 360);
    }

    /**
     * Same unit from thousandths of a turn: 250 gives 1024000 / 1000 = 1024, a quarter turn.
     */
    public static final int permilleToAngle(int permille)
    {
        return ((permille * 4096) / 1000);
    }

    /**
     * Joins the components by addition with no masking, so each must be 0..255 to stay in its own
     * byte; 255, 128, 0 gives 0xFF8000.
     */
    public static final int packRgb(int r, int g, int b)
    {
        return (r << 16) + (g << 8) + b;
    }

    /**
     * Stores the canvas that the soft-key methods dereference, sizes both layouts, runs
     * m_drawer.init and returns true on its only path.
     */
    public final boolean setupView(Canvas canvas, int width, int height, int near, int far, int angle)
    {
        m_canvas = canvas;
        m_width  = width;
        m_height = height;
        // Halving by shift rounds odd sizes down, e.g. a 240 by 320 screen puts the centre at 120,
        // 160.
        m_layoutPersp.setCenter(width >> 1, height >> 1);
        m_layoutPersp.setPerspective(near, far, angle);
        m_layoutParallel.setCenter(width >> 1, height >> 1);
        m_layoutParallel.setParallelSize(m_width, m_height);
        // The light points along +y with length 4096, the same unit as the matrices, and gets 4096
        // and 0 for its two intensities.
        Vector3D dir = new Vector3D(0, 4096, 0);
        m_light = new Light(dir, 4096, 0);
        // Rebuilding the effect here is what ties later light changes to paint.
        m_effect = new Effect3D(m_light, 0, true, null);
        m_drawer.init();
        return true;
    }

    public final int getWidth()
    {
        return m_width;
    }

    public final int getHeight()
    {
        return m_height;
    }

    /**
     * Only hands the figure, its world matrix, actions, textures and tag to m_drawer;
     * setFigureTransform passes a tag and matrix to m_drawer.setPrimitiveTransform.
     */
    public final void drawFigure(AffineTrans matrixWorld, Figure figure, ActionTable actionTable, Texture[] textures, int tag)
    {
        m_drawer.addFigure(matrixWorld, figure, actionTable, textures, tag);
    }

    public final void drawTexturedMesh(AffineTrans matrixWorld, Texture texture, int txc, int mode, int[] indices, int[] coords, int[] primitives)
    {
        m_drawer.addPrimitives(matrixWorld, texture, txc, mode, indices, coords, primitives);
    }

    public final void drawTexture(int layer, Texture texture, int command, int capacity)
    {
        m_drawer.allocPrimitiveLayer(layer, texture, command, capacity);
    }

    public final void drawTextureFlipped(int layer, Texture texture, int command, int capacity)
    {
        m_drawer.allocTexturedLayer(layer, texture, command, capacity);
    }

    public final void setFigureTransform(int tag, AffineTrans matrixWorld)
    {
        m_drawer.setPrimitiveTransform(tag, matrixWorld);
    }

    public final void drawShaded(int color, Vector3D vec, int[] vertices, int[] primitives, Rect rect)
    {
        m_drawer.addTexturedQuad(color, vec, vertices, primitives, rect);
    }

    public final void drawPrimitives(int color, int[] vertices, int[] primitives)
    {
        m_drawer.addTriangle(color, vertices, primitives);
    }

    public final void drawLine(int layer, int x1, int y1, int x2, int y2, int[] color)
    {
        m_drawer.addPointSprite(layer, x1, y1, x2, y2, color);
    }

    public final void drawSpan(int z, int dx, int dy, int u0, int v0, int u1, int v1, int u2, int v2)
    {
        m_drawer.addSprite(z, dx, dy, u0, v0, u1, v1, u2, v2);
    }

    public final void drawImage(int x, int y, Image image, Rect rect)
    {
        m_drawer.addOverlayImage(x, y, image, rect);
    }

    public final void drawImageMirrored(int x, int y, Image image, Rect rect)
    {
        m_drawer.addImage(x, y, image, rect);
    }

    public final void drawText(int x, int y, String text, int color)
    {
        m_drawer.addText(x, y, text, color);
    }

    /**
     * Covers the whole view from 0,0 using the size stored by setupView, through the overlay fill
     * rather than the addFillRect that drawEntity uses; the static Rect is overwritten by the next
     * helper call.
     */
    public final void drawLayer(int color)
    {
        Rect rcLayer = s_tmpRect;
        rcLayer.x = 0;
        rcLayer.y = 0;
        rcLayer.width = m_width;
        rcLayer.height = m_height;
        m_drawer.addOverlayFillRect(rcLayer, color);
    }

    public final void drawEntity(Rect rcEntity, int color)
    {
        m_drawer.addFillRect(rcEntity, color);
    }

    /**
     * Same fill as drawEntity but through addOverlayFillRect, the call drawLayer also uses.
     */
    public final void drawEntityLate(Rect rcEntity, int color)
    {
        m_drawer.addOverlayFillRect(rcEntity, color);
    }

    /**
     * x is the right edge: each digit moves x left by width before it is drawn, so the cells end
     * at the original x.
     */
    public final void drawNumberPadded(int x, int y, Image image, ImageCell[] imageCells, int width, int height, int number, int max, boolean pad)
    {
        // Clamps to 0..max; with a negative max the second check runs after the first and ends at
        // 0.
        if (number > max)
        {
            number = max;
        }
        if (number < 0)
        {
            number = 0;
        }
        // Width and height are set once, while x and y of the shared Rect change for every digit.
        Rect rSrc = s_tmpRect;
        rSrc.width = width;
        rSrc.height = height;
        // The do-while draws a single cell 0 when number is 0. max shrinks along with number so it
        // counts the positions left for padding, e.g. 42 with max 999 draws 2 then 4 and leaves
        // max at 9.
        do
        {
            int offset = number % 10;
            number /= 10;
            max /= 10;
            x -= width;
            rSrc.x = imageCells[offset].srcX;
            rSrc.y = imageCells[offset].srcY;
            m_drawer.addImage(x, y, image, rSrc);
        }
        while (number != 0);
        // Without pad the number uses only as many cells as it has digits.
        if (!pad)
        {
            return;
        }
        // Fills the remaining positions with cell 0; for 42 and max 999 this adds one 0, giving
        // 042 in three cells.
        while (max != 0)
        {
            max /= 10;
            x -= width;
            rSrc.x = imageCells[0].srcX;
            rSrc.y = imageCells[0].srcY;
            m_drawer.addImage(x, y, image, rSrc);
        }
    }

    /** Draws number as a clock-style counter from right to left, using cell 10 as the separator. */
    public final void drawCounter(int x, int y, Image image, ImageCell[] imageCells, int width, int height, int number)
    {
        // Needs number >= 0, because a negative remainder would index imageCells below 0, and
        // needs cells 0 to 10.
        Rect rSrc = s_tmpRect;
        // Starts at the rightmost of eight cells and steps left, so the counter spans x to x + 8 *
        // width.
        x += width * 7;
        // Mixed radix from the right: two base-10 digits, separator, a base-10 then a base-6
        // digit, separator, two base-10 digits; 12345 draws 0 2 : 0 3 : 4 5.
        int digit = number % 10;
        number /= 10;
        rSrc.x = imageCells[digit].srcX;
        rSrc.y = imageCells[digit].srcY;
        rSrc.width = width;
        rSrc.height = height;
        m_drawer.addImage(x, y, image, rSrc);
        x -= width;

        digit = number % 10;
        number /= 10;
        rSrc.x = imageCells[digit].srcX;
        rSrc.y = imageCells[digit].srcY;
        m_drawer.addImage(x, y, image, rSrc);
        x -= width;

        rSrc.x = imageCells[10].srcX;
        rSrc.y = imageCells[10].srcY;
        m_drawer.addImage(x, y, image, rSrc);
        x -= width;

        digit = number % 10;
        number /= 10;
        rSrc.x = imageCells[digit].srcX;
        rSrc.y = imageCells[digit].srcY;
        m_drawer.addImage(x, y, image, rSrc);
        x -= width;

        // Base 6 lets this digit and the one to its right count 0..59 before carrying into the
        // left group.
        digit = number % 6;
        number /= 6;
        rSrc.x = imageCells[digit].srcX;
        rSrc.y = imageCells[digit].srcY;
        m_drawer.addImage(x, y, image, rSrc);
        x -= width;

        rSrc.x = imageCells[10].srcX;
        rSrc.y = imageCells[10].srcY;
        m_drawer.addImage(x, y, image, rSrc);
        x -= width;

        digit = number % 10;
        number /= 10;
        rSrc.x = imageCells[digit].srcX;
        rSrc.y = imageCells[digit].srcY;
        m_drawer.addImage(x, y, image, rSrc);
        x -= width;

        // No division follows, so anything above the top two digits is dropped; a top group of 123
        // shows 23.
        digit = number % 10;
        rSrc.x = imageCells[digit].srcX;
        rSrc.y = imageCells[digit].srcY;
        m_drawer.addImage(x, y, image, rSrc);
    }

    public final void render()
    {
        m_drawer.swapBuffers();
    }

    /**
     * The layouts and effect passed here are the ones configured in setupView.
     */
    public final void paint(Graphics graphics)
    {
        m_drawer.render(graphics, m_layoutPersp, m_layoutParallel, m_effect);
    }

    /**
     * Builds a pure translation: 4096 on the diagonal is the unit, so there is no rotation or
     * scale, and x, y, z go in the last column.
     */
    public static void setTranslation(AffineTrans matrix, int x, int y, int z)
    {
        matrix.m00 = 4096;
        matrix.m01 = 0;
        matrix.m02 = 0;
        matrix.m03 = x;
        matrix.m10 = 0;
        matrix.m11 = 4096;
        matrix.m12 = 0;
        matrix.m13 = y;
        matrix.m20 = 0;
        matrix.m21 = 0;
        matrix.m22 = 4096;
        matrix.m23 = z;
    }

    /**
     * Zeroes the translation column, then lets AffineTrans.rotationX fill the rotation for an
     * angle in the degreesToAngle unit; the Y and Z versions follow the same steps.
     */
    public static void setRotationX(AffineTrans matrix, int angle)
    {
        matrix.m03 = 0;
        matrix.m13 = 0;
        matrix.m23 = 0;
        matrix.rotationX(angle);
    }

    public static void setRotationY(AffineTrans matrix, int angle)
    {
        matrix.m03 = 0;
        matrix.m13 = 0;
        matrix.m23 = 0;
        matrix.rotationY(angle);
    }

    public static void setRotationZ(AffineTrans matrix, int angle)
    {
        matrix.m03 = 0;
        matrix.m13 = 0;
        matrix.m23 = 0;
        matrix.rotationZ(angle);
    }

    /**
     * 4096 on the diagonal leaves an axis unchanged, so 8192, 4096, 4096 doubles x only; the
     * translation is cleared.
     */
    public static void setScale(AffineTrans matrix, int x, int y, int z)
    {
        matrix.m00 = x;
        matrix.m01 = 0;
        matrix.m02 = 0;
        matrix.m03 = 0;
        matrix.m10 = 0;
        matrix.m11 = y;
        matrix.m12 = 0;
        matrix.m13 = 0;
        matrix.m20 = 0;
        matrix.m21 = 0;
        matrix.m22 = z;
        matrix.m23 = 0;
    }

    public static void setIdentity(AffineTrans matrix)
    {
        matrix.m00 = 4096;
        matrix.m01 = 0;
        matrix.m02 = 0;
        matrix.m03 = 0;
        matrix.m10 = 0;
        matrix.m11 = 4096;
        matrix.m12 = 0;
        matrix.m13 = 0;
        matrix.m20 = 0;
        matrix.m21 = 0;
        matrix.m22 = 4096;
        matrix.m23 = 0;
    }

    /** Finds the angle whose table entry first exceeds |value|; a quarter turn when none does. */
    public final int lookupAngle(int value)
    {
        // Zero takes the else branch but still returns 0, since 0 < 31 at index 0.
        if (value > 0)
        {
            // Finds the first entry above value and scales its index by 4096 / (164 * 4); 100
            // first falls below 107 at index 2, giving 8192 / 656 = 12.
            for (int idx = 0; idx < m_rotTable.length; ++idx)
            {
                if (value < m_rotTable[idx])
                {
                    return (4096 * idx) / (m_rotTable.length << 2);
                }
            }
            // Values of 4096 or more exceed no entry and get a fixed 1024, just above the largest
            // scanned result of 4096 * 163 / 656 = 1017.
            return degreesToAngle(270) / 3;
        }
        else
        {
            for (int idx = 0; idx < m_rotTable.length; ++idx)
            {
                if (-value < m_rotTable[idx])
                {
                    // The negation comes before the division, but Java truncates toward zero, so
                    // the magnitude matches the positive branch; -100 returns -12.
                    return -(4096 * idx) / (m_rotTable.length << 2);
                }
            }
            // Mirrors the positive cap, giving -1024.
            return -(degreesToAngle(360) / 4);
        }
    }

    /**
     * Changes m_light in place; after setupView this is the light inside m_effect, so the next
     * paint uses it.
     */
    public final void setLightDirection(Vector3D direction, int intensity)
    {
        m_light.setDirection(direction);
        m_light.setDirIntensity(intensity);
    }

    public final void setAmbientLight(int intensity)
    {
        m_light.setAmbIntensity(intensity);
    }

    /**
     * A null label leaves the slot unchanged; otherwise any earlier command in the slot is removed
     * from the canvas before a new SCREEN command with priority 0 is added.
     */
    public final void setSoftKey(int which, String label)
    {
        if (label != null)
        {
            if (m_comSoft[which] != null)
            {
                m_canvas.removeCommand(m_comSoft[which]);
            }
            m_comSoft[which] = new Command(label, Command.SCREEN, 0);
            if (m_comSoft != null)
            {
                m_canvas.addCommand(m_comSoft[which]);
            }
        }
    }

    /**
     * Removes the command from the canvas but keeps it in m_comSoft, so a later setSoftKey removes
     * it again before adding its replacement.
     */
    public final void clearSoftKey(int which)
    {
        if (m_comSoft[which] != null)
        {
            m_canvas.removeCommand(m_comSoft[which]);
        }
    }
}
