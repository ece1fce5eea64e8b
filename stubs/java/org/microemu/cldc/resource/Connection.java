// Stand-in for the handset's "resource:" connection: MicroEmulator's Connector looks up
// org.microemu.cldc.<scheme>.Connection; this one serves resource:///path from the classpath.
package org.microemu.cldc.resource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, InputConnection {
    private String path;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        String p = name.substring(name.indexOf(':') + 1);
        while (p.startsWith("//")) p = p.substring(1);
        if (!p.startsWith("/")) p = "/" + p;
        if (getClass().getResource(p) == null) throw new ConnectionNotFoundException(name);
        Connection c = new Connection();
        c.path = p;
        return c;
    }

    public InputStream openInputStream() throws IOException {
        return getClass().getResourceAsStream(path);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public void close() {
    }
}
