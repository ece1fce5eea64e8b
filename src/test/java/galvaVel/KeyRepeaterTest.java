/*
 * Drives KeyRepeater one tick per frame with the J-Phone key bit masks: select 0x10000 and down
 * 0x8000. isPressed(key, false) asks for a press that is fresh on this tick. isPressed(key, true)
 * asks for a key held more than 20 ticks. lockAll makes held keys count as not pressed until a
 * release is seen while unlocked.
 */
package galvaVel;

import static org.junit.Assert.*;

import org.junit.Test;

public class KeyRepeaterTest {
    static final int SELECT = 0x10000, DOWN = 0x8000;

    @Test public void firstPressThenRepeatOnlyPastLimit() {
        KeyRepeater k = new KeyRepeater();
        k.tick(SELECT);
        assertTrue(k.isPressed(SELECT, false));
        assertFalse(k.isPressed(DOWN, true));
        for (int i = 2; i <= 20; i++) k.tick(SELECT);
        assertFalse(k.isPressed(SELECT, true)); // 20 ticks held: not past limit 20
        k.tick(SELECT);
        assertTrue(k.isPressed(SELECT, true));
        // The fresh press is reported only on the first tick of a hold.
        assertFalse(k.isPressed(SELECT, false));
        k.tick(0);
        // A tick with no bits ends the hold, so the repeat count starts again.
        assertFalse(k.isPressed(SELECT, true));
        k.tick(DOWN | SELECT); // two keys at once count as both
        assertTrue(k.isPressed(DOWN, false) && k.isPressed(SELECT, false));
    }

    @Test public void lockedKeyIgnoredUntilReleased() {
        KeyRepeater k = new KeyRepeater();
        k.tick(DOWN);
        k.tick(DOWN);
        k.lockAll();
        for (int i = 0; i < 30; i++) k.tick(DOWN);
        assertFalse(k.isPressed(DOWN, true));
        // With locked set, this empty tick is not taken as the release, so the lock from lockAll
        // is still in place afterwards.
        k.locked = true;
        k.tick(0);
        k.locked = false;
        k.tick(DOWN); // no release was seen while locked
        assertFalse(k.isPressed(DOWN, false));
        k.tick(0);
        k.tick(DOWN);
        assertTrue(k.isPressed(DOWN, false));
    }
}
