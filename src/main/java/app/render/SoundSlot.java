/*
 * Pairs a phrase with an id, which stay -1 and null until assigned.
 */
package app.render;

import com.j_phone.amuse.Phrase;

public final class SoundSlot
{
    public int    phraseId = -1;
    public Phrase phrase   = null;
}
