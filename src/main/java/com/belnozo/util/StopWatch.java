package com.belnozo.util;

public class StopWatch
{
    // internal members
    private long _marker;
    private long _partial;

    // public constructor
    public StopWatch()
    {
        reset();
    }

    // resets the stopwatch
    public void reset()
    {
        // Both references start together, so the first partial() returns the same value as
        // ticks().
        _partial = _marker = System.currentTimeMillis();
    }

    // get the number of ticks since the last partial reading
    public long partial()
    {
        long ticks = System.currentTimeMillis();
        long delta = ticks - _partial;
        // Moving the partial reference makes successive partial() calls return back-to-back
        // intervals, while ticks() keeps measuring from reset().
        _partial = ticks;
        return delta;
    }

    // get the number of ticks
    public long ticks()
    {
        return System.currentTimeMillis() - _marker;
    }

    // determines if the number of elapsed ticks exceeded the timeout
    public boolean elapsed(long timeout)
    {
        // Strictly greater, so elapsed(0) stays false within the starting millisecond.
        return ticks() > timeout;
    }

    // blocks the caller until the timeout elapsed
    public static boolean waitFor(long timeout)
    {
        StopWatch watch = new StopWatch();

        try
        {
            while (!watch.elapsed(timeout))
            {
                // Polling every 100 ms means the wait can end up to about 100 ms after timeout; an
                // interrupt returns false.
                Thread.sleep(100);
            }

            return true;
        }
        catch (InterruptedException e)
        {
            return false;
        }
    }
}
