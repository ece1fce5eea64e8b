// Stand-in for the handset's "url:" browser connection: MicroEmulator's Connector looks up
// org.microemu.cldc.<scheme>.Connection. There is no browser on this host, so connect() fails.
package org.microemu.cldc.url;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.j_phone.io.BrowserConnection;

public class Connection implements ConnectionImplementation, BrowserConnection {
    private String url;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection c = new Connection();
        c.url = name;
        return c;
    }

    public void connect() throws IOException {
        throw new IOException("no browser on this host: " + url);
    }

    public void close() {
    }
}
