/*
 * Tests two parts of Renderer3D: an angle lookup that the asserts treat as a fixed-point arc sine,
 * and number and counter drawing into the renderer's image queue. Each test object sets up one
 * renderer with fixed view numbers and eleven image cells. The x offset of each cell encodes a
 * digit. shown() reads the queue back in id order and decodes each x offset to a character. It
 * then empties the queue, so each assert sees only the last draw call.
 */
package app.render;

import static org.junit.Assert.*;

import org.junit.Test;

public class Renderer3DTest {
    Renderer3D r = new Renderer3D();
    ImageCell[] cells = new ImageCell[11];
    {
        r.setupView(null, 240, 260, 512, 28671, 10);
        // Cell i has x = i * 10, so shown() turns x / 10 back into the digit, and x 100 becomes
        // the colon.
        for (int i = 0; i < 11; i++) cells[i] = new ImageCell(i * 10, 0); // cell 10 is ':'
    }

    /** The queued digit images, left to right, then clears the queue. */
    String shown() {
        ImageCache q = r.m_drawer.front.imageCache;
        StringBuilder s = new StringBuilder();
        // Each pass picks the smallest id above the last one taken, so the entries come out in
        // increasing id order.
        for (int x = -1000, n = 0; n < q.size; n++) {
            int next = Integer.MAX_VALUE, at = -1;
            for (int i = 0; i < q.size; i++) if (q.ids[i] > x && q.ids[i] < next) { next = q.ids[i]; at = i; }
            x = next;
            s.append(q.params[at].x == 100 ? ':' : (char) ('0' + q.params[at].x / 10));
        }
        // Setting size to 0 empties the queue, so the next draw starts from nothing.
        q.size = 0;
        return s.toString();
    }

    @Test public void lookupAngleIsArcSine() {
        // The input is scaled so 4096 = 1.0, and the output so 1024 = 90 degrees. Inputs up to 30
        // still give 0 and 31 gives 5, and the sign follows the input.
        assertEquals(0, r.lookupAngle(0));
        assertEquals(0, r.lookupAngle(30));
        assertEquals(5, r.lookupAngle(31));
        assertEquals(-5, r.lookupAngle(-31));
        assertEquals(341, r.lookupAngle(2048), 6); // 30 degrees
        assertEquals(512, r.lookupAngle(2896), 6); // 45 degrees
        assertEquals(1024, r.lookupAngle(4096));
        // An input beyond -4096 is clamped to -90 degrees.
        assertEquals(-1024, r.lookupAngle(-5000));
    }

    @Test public void numbersAndCounterDrawDigitCells() {
        // 999 is the ceiling. Padding fills with zeros up to its three digits, so 42 gives "042".
        // 1234 clamps to "999", and -5 clamps to "0".
        r.drawNumberPadded(100, 0, null, cells, 8, 8, 42, 999, true);
        assertEquals("042", shown());
        r.drawNumberPadded(100, 0, null, cells, 8, 8, 42, 999, false);
        assertEquals("42", shown());
        r.drawNumberPadded(100, 0, null, cells, 8, 8, 1234, 999, false);
        assertEquals("999", shown());
        r.drawNumberPadded(100, 0, null, cells, 8, 8, -5, 999, false);
        assertEquals("0", shown());
        // 12345 hundredths are 123.45 s, which is 2 min 3 s 45, giving "02:03:45". 599999 gives
        // the top value, 99 minutes, 59 seconds and 99 hundredths.
        r.drawCounter(0, 0, null, cells, 8, 8, 12345); // centiseconds
        assertEquals("02:03:45", shown());
        r.drawCounter(0, 0, null, cells, 8, 8, 599999);
        assertEquals("99:59:99", shown());
    }
}
