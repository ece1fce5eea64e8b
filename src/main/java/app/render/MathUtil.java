package app.render;

import java.util.Random;

public final class MathUtil
{
    /** Shared random source. */
    protected static Random random = new Random();

    public static int min(int a, int b)
    {
        return (a > b) ? b : a;
    }

    public static int max(int a, int b)
    {
        return (a < b) ? b : a;
    }

    /** Shifts v down by (hi - lo) once it reaches hi, or up by hi when it is below lo. */
    public static int wrap(int v, int lo, int hi)
    {
        if (v >= hi)
        {
            v += lo - hi;
        }
        else if (v < lo)
        {
            v += hi;
        }
        return v;
    }

    /**
     * Integer.MIN_VALUE stays negative, because its negation overflows.
     */
    public static int abs(int a)
    {
        return a < 0 ? -a : a;
    }

    /**
     * b0 becomes the lowest byte, so (1, 2, 3, 4) gives 0x04030201.
     */
    public static int packBytes(int b0, int b1, int b2, int b3)
    {
        return (b0 & 0xFF) | ((b1 & 0xFF) << 8)
             | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 24);
    }

    /**
     * A hi byte of 0x80 or more gives a negative short.
     */
    public static short packShort(int lo, int hi)
    {
        return (short) ((lo & 0xFF) | ((hi & 0xFF) << 8));
    }

    /**
     * Keeps only the low 8 bits, giving 0..255.
     */
    public static char toChar(int value)
    {
        return (char) (value & 0xFF);
    }

    /** Returns a uniformly random signed byte (-128..127). */
    public static byte nextRandomByte()
    {
        return (byte) (random.nextInt() & 0xFF);
    }
}
