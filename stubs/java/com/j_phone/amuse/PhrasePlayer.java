// Stand-in for the J-Phone sound API: the phrase player that hands out tracks. No audio.
package com.j_phone.amuse;

public class PhrasePlayer {
    private static final PhrasePlayer player = new PhrasePlayer();

    public static PhrasePlayer getPlayer() {
        return player;
    }

    public PhraseTrack getTrack() {
        return new PhraseTrack();
    }
}
