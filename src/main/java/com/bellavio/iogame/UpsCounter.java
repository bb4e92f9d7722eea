package com.bellavio.iogame;

import com.bellavio.helpers.Stopwatch;

/** A basic counter that counts units per second, where x units can be passed into {@link #count} */
public class UpsCounter
{
    private long sw_startOfSecond = getStartOfSecond(Stopwatch.start());
    private long unitsLastSecond;
    private long unitsThisSecond;

    public UpsCounter()
    {
    }

    public long count() {
        return count(1);
    }
    /**
     * Returns the total of the last complete one-second window, not the running count.
     */
    public long count(long units)
    {
        if (isNextCycle())
        {
            unitsLastSecond = unitsThisSecond;
            unitsThisSecond = 0;
        }
        unitsThisSecond += units;
        return unitsLastSecond;
    }

    public long set(long units)
    {
        if (isNextCycle())
        {
            // For cumulative totals: the units gained since the last window are the new total
            // minus the previous one.
            unitsLastSecond = units - unitsThisSecond;
            unitsThisSecond = units;
        }
        return unitsLastSecond;
    }

    private boolean isNextCycle()
    {
        long sw_now = Stopwatch.start();
        // The window is one second in nanoseconds, measured from a whole-second boundary, not from
        // the first call.
        if (sw_now - sw_startOfSecond < Stopwatch.NanosInSecond)
            return false;
        // Get ready for the next second
        sw_startOfSecond = getStartOfSecond(sw_now);
        return true;
    }

    /**
     * Floors to a multiple of one second; for example 2.5e9 gives 2e9 and -0.5e9 gives -1e9, since
     * plain division rounds toward zero.
     */
    private static long getStartOfSecond(long sw)
    {
        long sw_startOfSecond = sw / Stopwatch.NanosInSecond;
        if (sw < 0 && sw % Stopwatch.NanosInSecond != 0)
            sw_startOfSecond--; // round down correctly with long division
        sw_startOfSecond *= Stopwatch.NanosInSecond;
        return sw_startOfSecond;
    }
}
