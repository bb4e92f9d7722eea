package com.bellavio.helpers.async.dispatcher;

/**
 * Runs every dispatched task immediately on the calling thread while holding the lock.
 * The calling thread's interrupt flag is cleared while the task runs and restored afterwards.
 */
public class LockingDispatcher extends SimpleDispatcher {

    public LockingDispatcher() {
        this(new Object());
    }

    public LockingDispatcher(Object lock) {
        super(lock);
    }

    @Override
    protected void dispatchImpl(Runnable run) {
        synchronized (_lock) {
            if (hasEnded()) throw new IllegalStateException("Already ended");
            // Clears the flag so interruptible calls in the task don't fail because of the
            // caller's interrupt.
            boolean wasInterrupted = Thread.interrupted();
            Dispatcher old = threadDispatcher.get();
            threadDispatcher.set(this);
            try {
                run.run();
            } finally {
                // Restores any outer dispatcher for nested dispatches, even if run throws.
                threadDispatcher.set(old);
                if (wasInterrupted) Thread.currentThread().interrupt();
            }
        }
    }
}
