/*
 * Holds a track's priority, starting at 0, and the slot it last accepted.
 */
package app.render;

final class TrackState
{
    public int       priority   = 0;
    public SoundSlot phraseSlot = new SoundSlot();
}
