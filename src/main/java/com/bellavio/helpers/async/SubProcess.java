package com.bellavio.helpers.async;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.dispatcher.Dispatcher;

/**
 * A worker thread bound to the dispatcher of the thread that created it. It runs from
 * {@link #start} until {@link #end()} is called or its work returns.
 */
public abstract class SubProcess {
    protected final Dispatcher _dispatcher;
    private Thread _thread;
    private volatile boolean _running;
    private volatile Object _run;

    protected SubProcess() {
        _dispatcher = Dispatcher.getForCurrentThread();
    }

    protected void start(String threadName, Runnable work) {
        if (_running)
            throw new IllegalStateException("Already running");
        // A fresh token per start: if this was ended and started again, the old work's finally
        // finds another _run and leaves the new run alone.
        final Object run = new Object();
        _run = run;
        _running = true;
        _thread = Misc.startDaemonThread(threadName, () -> {
            try {
                work.run();
            } finally {
                // onEnd then runs on the dispatcher, not on the worker thread, and only if end()
                // wasn't called first.
                if (_running)
                    post(() -> {
                        if (_run == run)
                            onEnd();
                    });
            }
        });
    }

    public boolean isRunning() {
        return _running;
    }

    /**
     * Runs the action on the owner's dispatcher, unless this has ended by then.
     */
    protected void post(Runnable action) {
        _dispatcher.dispatch(() -> {
            if (_running)
                action.run();
        });
    }

    /**
     * Interrupts the thread and ends this; throws if it isn't running.
     */
    public void end() {
        if (!_running)
            throw new IllegalStateException("Not running");
        // The interrupt only asks the work to stop; it may still run after this returns, but its
        // posts are dropped.
        _thread.interrupt();
        onEnd();
    }

    /**
     * Marks this as ended; called once by end() or when the work returns, and safe to call again.
     */
    protected void onEnd() {
        _running = false;
    }
}
