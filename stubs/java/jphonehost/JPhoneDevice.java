// Handset glue for MicroEmulator: the device named in jphone-device.xml; it supplies the
// JPhoneDisplay.
package jphonehost;

import org.microemu.device.DeviceDisplay;
import org.microemu.device.j2se.J2SEDevice;

public class JPhoneDevice extends J2SEDevice {
    private JPhoneDisplay display;

    public DeviceDisplay getDeviceDisplay() {
        if (display == null) display = new JPhoneDisplay(getEmulatorContext());
        return display;
    }
}
