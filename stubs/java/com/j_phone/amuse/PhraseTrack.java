// Stand-in for the J-Phone sound API: one track of the phrase player. The track state is kept
// but no audio is produced, so a play with a loop count is over at once; an endless play
// (loop 0) counts as playing until stop().
package com.j_phone.amuse;

public class PhraseTrack {
    Phrase phrase;
    PhraseTrack subject;
    int volume = 100;
    boolean playing;

    public void setPhrase(Phrase phrase) {
        this.phrase = phrase;
    }

    public void removePhrase() {
        phrase = null;
        playing = false;
    }

    public void setSubjectTo(PhraseTrack track) {
        subject = track;
    }

    public void play(int loop) {
        playing = loop == 0;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
