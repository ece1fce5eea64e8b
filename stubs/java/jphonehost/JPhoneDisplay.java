// Handset glue for MicroEmulator: a display whose paint hands the Canvas a JPhoneGraphics
// (a Graphics that is also a Graphics3D), as the J-Phone handset does.
package jphonehost;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class JPhoneDisplay extends J2SEDeviceDisplay {
    /**
     * The handset shows a new frame at most every 150 ms: the mission clock counts 15 hundredths
     * of a second a frame. GameCanvas's loop waits for each paint, so this paces the game too.
     * The system property jphone.frameMs changes it (the tests set 0).
     */
    static final long FRAME_MS = Long.getLong("jphone.frameMs", 150).longValue();
    private long lastPaint;

    public JPhoneDisplay(EmulatorContext context) {
        super(context);
    }

    public void paintDisplayable(Graphics g, int x, int y, int width, int height) {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        if (ma == null) return;
        DisplayAccess da = ma.getDisplayAccess();
        if (da == null) return;
        Displayable current = da.getCurrent();
        if (current == null) return;

        long wait = lastPaint + FRAME_MS - System.currentTimeMillis();
        if (wait > 0) {
            try { Thread.sleep(wait); } catch (InterruptedException e) { }
        }
        lastPaint = System.currentTimeMillis();
        g.setColor(new java.awt.Color(getForegroundColor().getRGB()));
        Shape oldClip = g.getClip();
        java.awt.Font oldFont = g.getFont();
        Rectangle p = getDisplayPaintable();
        int dx = da.isFullScreenMode() ? 0 : p.x, dy = da.isFullScreenMode() ? 0 : p.y;
        g.translate(dx, dy);
        g.setClip(x, y, width, height);
        da.paint(new JPhoneGraphics((Graphics2D) g, getDisplayImage()));
        g.setFont(oldFont);
        g.translate(-dx, -dy);
        g.setClip(oldClip);
    }
}
