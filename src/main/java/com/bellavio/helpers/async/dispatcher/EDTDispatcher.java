/*
 * Dispatcher bound to the Swing event dispatch thread: batches are drained via
 * SwingUtilities.invokeLater, and delays and repeats use Swing timers whose callbacks run on that
 * thread. initialize creates the single instance and records it as the event thread's dispatcher.
 */
package com.bellavio.helpers.async.dispatcher;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.Pair;

import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class EDTDispatcher extends BufferedDispatcher {
    private static EDTDispatcher instance;

    public static EDTDispatcher initialize() {
        EDTDispatcher dispatcher;
        synchronized (EDTDispatcher.class) {
            // A second initialize throws, so only one instance exists.
            if (instance != null)
                throw new IllegalStateException("EDTDispatcher already initialized");
            dispatcher = new EDTDispatcher();
            instance = dispatcher;
        }
        // Called from another thread, the registration is dispatched and takes effect when the
        // first batch runs on the event thread.
        if(SwingUtilities.isEventDispatchThread())
            dispatcher.initializeInEDT();
        else
            dispatcher.dispatch(dispatcher::initializeInEDT);
        return dispatcher;
    }

    private void initializeInEDT() {
        threadDispatcher.set(this);
    }

    @Override
    public void setUnhandledExceptionHandler(Consumer<Throwable> handler) {
        super.setUnhandledExceptionHandler(handler);
        // Also installs the handler as the calling thread's uncaught exception handler.
        setCurrentThreadUnhandledExceptionHandler(handler);
    }

    private EDTDispatcher() {
    }

    @Override
    protected void startDispatching(Runnable dispatchMe) {
        SwingUtilities.invokeLater(dispatchMe);
    }

    private Pair<Timer, IDisposable> createTimer(double timeInSeconds, Runnable onDone) {
        MutableBool active = new MutableBool(true);
        Timer timer = new Timer(Misc.secondsToMillis(timeInSeconds), evt -> {
            // After dispose, a tick that was already queued does nothing; otherwise the thread's
            // dispatcher is set before onDone runs under runSafe.
            if (active.Value) {
                threadDispatcher.set(EDTDispatcher.this);
                runSafe(onDone);
            }
        });
        return new Pair<>(timer, () -> {
            active.Value = false;
            timer.stop();
        });
    }

    @Override
    public IDisposable delay(double timeInSeconds, Runnable runner) {
        Pair<Timer, IDisposable> pair = createTimer(timeInSeconds, runner);
        pair.V1.setRepeats(false);
        pair.V1.start();
        return pair.V2;
    }

    @Override
    public IDisposable repeat(double secondsBetween, Runnable runner) {
        Pair<Timer, IDisposable> pair = createTimer(secondsBetween, runner);
        // Here the runner fires at once and then every secondsBetween seconds until disposed,
        // whereas the base repeat waits secondsBetween before the first run.
        pair.V1.setInitialDelay(0);
        pair.V1.start();
        return pair.V2;
    }
}
