// Stand-in for the J-Phone device control. getDeviceState(3) reports the keys held on the
// emulator's keyboard in the J-Phone bit layout: digits 0-9 bits 0-9, up 0x1000, left 0x2000,
// right 0x4000, down 0x8000, select 0x10000, soft key 1 0x20000, soft key 2 0x40000. The held
// keys are seen by wrapping MicroEmulator's DisplayAccess once. setDeviceActive has nothing to
// switch here (no backlight or sound device) and does nothing.
package com.j_phone.system;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.DisplayableUI;

public class DeviceControl {
    private static final DeviceControl instance = new DeviceControl();
    private static volatile int held;

    public static DeviceControl getDefaultDeviceControl() {
        return instance;
    }

    public void setDeviceActive(int device, boolean on) {
    }

    public int getDeviceState(int device) {
        if (device != 3) return 0;
        hook();
        return held;
    }

    private static void hook() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        if (ma == null || ma.getDisplayAccess() == null || ma.getDisplayAccess() instanceof KeyTap) return;
        ma.setDisplayAccess(new KeyTap(ma.getDisplayAccess()));
    }

    // MIDP key code (MicroEmulator's codes; soft keys -6/-7 as set in jphone-device.xml) to bit.
    static int bit(int code) {
        if (code >= '0' && code <= '9') return 1 << (code - '0');
        switch (code) {
            case -1: return 0x1000;
            case -3: return 0x2000;
            case -4: return 0x4000;
            case -2: return 0x8000;
            case -5: return 0x10000;
            case -6: return 0x20000;
            case -7: return 0x40000;
            default: return 0;
        }
    }

    private static final class KeyTap implements DisplayAccess {
        private final DisplayAccess d;

        KeyTap(DisplayAccess d) { this.d = d; }

        public void keyPressed(int k) { held |= bit(k); d.keyPressed(k); }
        public void keyRepeated(int k) { held |= bit(k); d.keyRepeated(k); }
        public void keyReleased(int k) { held &= ~bit(k); d.keyReleased(k); }
        public void commandAction(Command c, Displayable s) { d.commandAction(c, s); }
        public Display getDisplay() { return d.getDisplay(); }
        public void pointerPressed(int x, int y) { d.pointerPressed(x, y); }
        public void pointerReleased(int x, int y) { d.pointerReleased(x, y); }
        public void pointerDragged(int x, int y) { d.pointerDragged(x, y); }
        public void paint(Graphics g) { d.paint(g); }
        public boolean isFullScreenMode() { return d.isFullScreenMode(); }
        public void serviceRepaints() { d.serviceRepaints(); }
        public Displayable getCurrent() { return d.getCurrent(); }
        public DisplayableUI getCurrentUI() { return d.getCurrentUI(); }
        public void setCurrent(Displayable s) { d.setCurrent(s); }
        public void sizeChanged() { d.sizeChanged(); }
        public void repaint() { d.repaint(); }
        public void clean() { d.clean(); }
    }
}
