// Stand-in for the J-Phone browser connection (opened as "url://..."; served by
// org.microemu.cldc.url.Connection).
package com.j_phone.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface BrowserConnection extends Connection {
    void connect() throws IOException;
}
