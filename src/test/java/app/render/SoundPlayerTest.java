/*
 * Tests SoundPlayer's per-track phrase requests over the stub tracks, where only an endless play
 * (loop 0) stays playing. It checks the order of priority rules: a null slot is refused, and a
 * lower priority is refused while the track plays. An equal priority replaces the phrase and stops
 * the track. A request for the same phrase id keeps the old slot and its priority. A stopped track
 * accepts any priority. The third request argument links track 1 to another track as its subject.
 */
package app.render;

import static org.junit.Assert.*;

import org.junit.Test;

import com.j_phone.amuse.Phrase;
import com.j_phone.system.DeviceControl;

public class SoundPlayerTest {
    /**
     * Builds a slot with an empty phrase. The same-phrase rule goes by phraseId: a new slot with
     * id 2 counts as b.
     */
    static SoundSlot slot(int id) {
        SoundSlot s = new SoundSlot();
        s.phraseId = id;
        s.phrase = new Phrase(new byte[0]);
        return s;
    }

    @Test public void priorityAndSamePhraseRules() {
        SoundPlayer p = new SoundPlayer();
        p.attachDevice(DeviceControl.getDefaultDeviceControl());
        SoundSlot a = slot(1), b = slot(2);
        assertFalse(p.requestPhrase(0, null, -1, 0));
        assertTrue(p.requestPhraseAndPlay(0, a, -1, 5, 0, true)); // loop 0 plays on
        assertFalse(p.requestPhrase(0, b, -1, 4)); // lower priority while playing
        assertSame(a, p.m_trackStates[0].phraseSlot);
        assertTrue(p.m_phraseTracks[0].isPlaying());
        assertTrue(p.requestPhrase(0, b, -1, 5)); // equal priority replaces and stops
        assertSame(b, p.m_trackStates[0].phraseSlot);
        assertFalse(p.m_phraseTracks[0].isPlaying());
        // Restarts b as an endless play, so the next request meets a playing track.
        p.playTrack(0, 0, false);
        assertTrue(p.requestPhrase(0, slot(2), -1, 9)); // same phrase: kept, priority unchanged
        assertSame(b, p.m_trackStates[0].phraseSlot);
        assertEquals(5, p.m_trackStates[0].priority);
        assertTrue(p.m_phraseTracks[0].isPlaying());
        p.stopAll();
        assertTrue(p.requestPhrase(0, a, -1, 0)); // a stopped track takes any priority
        // With 0 as the third argument, track 1 is made subject to track 0. Asking again with 4
        // leaves it with no subject.
        assertTrue(p.requestPhrase(1, b, 0, 0));
        assertSame(p.m_phraseTracks[0], get(p.m_phraseTracks[1], "subject"));
        assertTrue(p.requestPhrase(1, a, 4, 0));
        assertNull(get(p.m_phraseTracks[1], "subject"));
    }

    /**
     * Reads a private field of the stub track through reflection. Any reflection failure becomes
     * an AssertionError, so the test fails instead of throwing a checked exception.
     */
    static Object get(Object o, String f) {
        try {
            java.lang.reflect.Field x = o.getClass().getDeclaredField(f);
            x.setAccessible(true);
            return x.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
