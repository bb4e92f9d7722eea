/*
 * Measures elapsed time from System.nanoTime readings. start returns a reading, and the other
 * methods subtract it from a later one and convert the difference to milliseconds, seconds or a
 * Duration.
 */
package com.bellavio.helpers;

import java.time.Duration;

public final class Stopwatch
{
    public final static long NanosInSecond = 1000L * 1000L * 1000L;
    public final static long NanosInMillisecond = 1000L * 1000L;

    private Stopwatch()
    {
    }

    public static long start()
    {
        return System.nanoTime();
    }

    public static long getMillis(long start)
    {
        return getMillis(start, start());
    }

    public static long getMillis(long start, long now)
    {
        return toMillis(now - start);
    }

    public static long toMillis(long durationNanos)
    {
        // Integer division truncates, so 2,999,999 ns gives 2 ms.
        return durationNanos / NanosInMillisecond;
    }

    public static long getNanos(long start)
    {
        return start() - start;
    }

    public static Duration getDuration(long start)
    {
        return Duration.ofNanos(start() - start);
    }

    public static Duration getDuration(long start, long now)
    {
        return Duration.ofNanos(now - start);
    }

    public static double getSeconds(long start)
    {
        return getSeconds(start, start());
    }

    public static double getSeconds(long start, long now)
    {
        return toSeconds(now - start);
    }

    public static double toSeconds(long durationNanos)
    {
        // Keeps the fraction, so 1,500,000,000 ns gives 1.5.
        return durationNanos / (double)NanosInSecond;
    }

    public static long fromSeconds(double seconds)
    {
        // The cast truncates toward zero, so 0.0000000019 s gives 1 ns.
        return (long)(seconds * NanosInSecond);
    }
}
