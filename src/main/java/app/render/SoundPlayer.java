/*
 * Drives four PhrasePlayer tracks, each paired by index with a TrackState holding its priority and
 * its current SoundSlot. attachDevice must run first, since it fills both per-track arrays and
 * stores the DeviceControl. requestPhrase decides whether a slot may replace what a track holds
 * and loads it; playTrack then starts the track. releaseDevice calls setDeviceActive(4, false)
 * only while m_lockCount is above zero.
 */
package app.render;

import com.j_phone.amuse.PhrasePlayer;
import com.j_phone.amuse.PhraseTrack;
import com.j_phone.system.DeviceControl;

public final class SoundPlayer
{
    TrackState[]   m_trackStates  = new TrackState[4];
    PhrasePlayer   m_player       = PhrasePlayer.getPlayer();
    PhraseTrack[]  m_phraseTracks = new PhraseTrack[4];
    DeviceControl  m_devControl   = null;
    int            m_lockCount    = 0;

    public final void attachDevice(DeviceControl devControl)
    {
        m_devControl = devControl;
        for (int i = 0; i < m_phraseTracks.length; ++i)
        {
            m_trackStates[i] = new TrackState();
            m_trackStates[i].phraseSlot.phraseId = -1;
            m_phraseTracks[i] = m_player.getTrack();
        }
    }

    /**
     * Refuses a null slot, and refuses while the track plays at a higher stored priority; equal
     * priority may replace it, so with 5 playing a request at 3 fails and one at 5 proceeds.
     */
    public final boolean requestPhrase(int trackNo, SoundSlot phraseSlot, int subjectTrackNo, int priority)
    {
        if (phraseSlot == null)
        {
            return false;
        }
        if (m_phraseTracks[trackNo].isPlaying())
        {
            if (m_trackStates[trackNo].priority > priority)
            {
                return false;
            }
        }
        // A matching phrase id counts as success without touching the track, even when it is not
        // playing; a slot with id -1 on a fresh track matches this way.
        if (m_trackStates[trackNo].phraseSlot.phraseId == phraseSlot.phraseId)
        {
            return true;
        }
        m_trackStates[trackNo].priority = priority;
        m_trackStates[trackNo].phraseSlot = phraseSlot;
        // The old phrase is stopped and removed before the new one is set.
        if (m_phraseTracks[trackNo].isPlaying())
        {
            m_phraseTracks[trackNo].stop();
        }
        m_phraseTracks[trackNo].removePhrase();
        m_phraseTracks[trackNo].setPhrase(m_trackStates[trackNo].phraseSlot.phrase);

        PhraseTrack subjectTrack;
        // Only indexes 0..3 link to another track; any other value, such as -1, clears the link.
        if (subjectTrackNo >= 0 && subjectTrackNo < 4)
        {
            subjectTrack = m_phraseTracks[subjectTrackNo];
            m_phraseTracks[trackNo].setSubjectTo(subjectTrack);
        }
        else
        {
            m_phraseTracks[trackNo].setSubjectTo(null);
        }
        return true;
    }

    /**
     * With restart the track is stopped before play(loop) is called.
     */
    public final void playTrack(int trackNo, int loop, boolean restart)
    {
        if (restart)
        {
            m_phraseTracks[trackNo].stop();
        }
        m_phraseTracks[trackNo].play(loop);
    }

    /**
     * Plays whenever requestPhrase accepts, including the case where the id already matched.
     */
    public final boolean requestPhraseAndPlay(int trackNo, SoundSlot phraseSlot, int subjectTrackNo, int priority, int loop, boolean restart)
    {
        if (!requestPhrase(trackNo, phraseSlot, subjectTrackNo, priority))
        {
            return false;
        }
        playTrack(trackNo, loop, restart);
        return true;
    }

    private void stopTrack(int trackNo)
    {
        if (m_phraseTracks[trackNo].isPlaying())
        {
            m_phraseTracks[trackNo].stop();
        }
    }

    public final void stopAll()
    {
        for (int i = 0; i < m_phraseTracks.length; ++i)
        {
            stopTrack(i);
        }
    }

    public final void setTrackVolume(int trackNo, int volume)
    {
        m_phraseTracks[trackNo].setVolume(volume);
    }

    public final void releaseDevice()
    {
        // Decrements only above zero, so the count never goes negative.
        if (m_lockCount > 0)
        {
            m_devControl.setDeviceActive(4, false);
            --m_lockCount;
        }
    }
}
