package com.bellavio.helpers.async;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Stopwatch;
import com.bellavio.helpers.async.dispatcher.Dispatcher;

/**
 * Calls onTick at a fixed rate on the dispatcher of the thread that starts it. A tick that comes
 * late shortens the wait for the next one, so the rate holds on average; once the schedule lags
 * more than {@link #AutoSyncSeconds} behind, the missed ticks are dropped and it starts anew.
 */
public final class Ticker {
    public double AutoSyncSeconds = 1;

    private final String _name;
    private final Runnable _onTick;
    private double _ticksPerSecond;
    private double _secondsUntilNextTick;
    private Dispatcher _dispatcher;
    private IDisposable _pending;
    private boolean _running;
    private long _nextTick;

    public Ticker(String name, double ticksPerSecond, Runnable onTick) {
        _name = name;
        _onTick = onTick;
        // The first tick comes one period after start.
        setTicksPerSecond(ticksPerSecond, 1 / ticksPerSecond);
    }

    /**
     * Sets the rate; the next tick comes after secondsUntilNextTick (also the first one after
     * start).
     */
    public void setTicksPerSecond(double ticksPerSecond, double secondsUntilNextTick) {
        _ticksPerSecond = ticksPerSecond;
        _secondsUntilNextTick = secondsUntilNextTick;
        // Only a pending tick is moved. Inside onTick nothing is pending, so the already computed
        // next tick stays and the new rate applies after it.
        if (_pending != null) {
            _pending.dispose();
            scheduleFromNow();
        }
    }

    public void start() {
        // A second start does nothing; the dispatcher is that of the starting thread.
        if (_running)
            return;
        _running = true;
        _dispatcher = Dispatcher.getForCurrentThread();
        scheduleFromNow();
    }

    /**
     * Stops ticking; may be called from within onTick.
     */
    public void stop() {
        _running = false;
        if (_pending != null) {
            _pending.dispose();
            _pending = null;
        }
    }

    private void scheduleFromNow() {
        _nextTick = System.nanoTime() + (long) (_secondsUntilNextTick * Stopwatch.NanosInSecond);
        schedule();
    }

    private void schedule() {
        // A due time in the past gives a delay of 0, so late ticks follow at once.
        _pending = _dispatcher.delay(Math.max(0, (_nextTick - System.nanoTime()) / 1e9), this::tick);
    }

    private void tick() {
        // Null while onTick runs, so stop or setTicksPerSecond called from there has nothing to
        // dispose.
        _pending = null;
        // A delay that still fires after stop does nothing.
        if (!_running)
            return;
        long now = System.nanoTime();
        // Comparing the difference stays correct across nanoTime overflow. E.g. at 60 ticks/s with
        // AutoSyncSeconds 1, a 0.5 s stall runs the 30 missed ticks back to back; a 1.5 s stall
        // drops them and the next comes 1/60 s after now.
        if (now - _nextTick > AutoSyncSeconds * Stopwatch.NanosInSecond)
            _nextTick = now;
        _nextTick += (long) (Stopwatch.NanosInSecond / _ticksPerSecond);
        _onTick.run();
        // onTick may have stopped this, or stopped and started it, which has already scheduled.
        if (_running && _pending == null)
            schedule();
    }

    @Override
    public String toString() {
        return _name + " (" + _ticksPerSecond + " ticks/s)";
    }
}
