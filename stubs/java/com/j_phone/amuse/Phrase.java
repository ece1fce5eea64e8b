// Stand-in for the J-Phone sound API: a phrase (.spf data). Any bytes are accepted and kept;
// no audio is produced here.
package com.j_phone.amuse;

public class Phrase {
    byte[] data;

    public Phrase(byte[] data) {
        this.data = data;
    }
}
