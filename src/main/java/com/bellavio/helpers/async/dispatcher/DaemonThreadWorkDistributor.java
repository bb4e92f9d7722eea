/*
 * Runs each worker on a new daemon thread and passes its result, exception or cancellation back
 * through the owning dispatcher. With a positive secondsUntilAsync the caller blocks up to that
 * long, and a result arriving in time goes to onDone on the calling thread; otherwise the worker
 * dispatches it later. Interim values from a worker are batched and flushed on the dispatcher.
 */
package com.bellavio.helpers.async.dispatcher;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.Stopwatch;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

class DaemonThreadWorkDistributor implements WorkDistributor {
    private final Dispatcher dispatcher;

    DaemonThreadWorkDistributor(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * @return An action that cancels the worker if it has not completed.
     */
    @Override
    public <T> Runnable runWorker(Supplier<T> work, Consumer<T> onDone, Consumer<T> handleCancelled, String activity, float secondsUntilAsync) {
        // Disposed once the exception, the early result or the dispatched result has been handled.
        IDisposable keepAliveToken = dispatcher.createKeepAliveToken();

        boolean tryEarlyResult = secondsUntilAsync > 0;
        Mutable<T> earlyResult = new Mutable<>();
        // Guarded by earlyResult's monitor: true while the caller may still wait, and the side
        // that first sets it false decides who delivers the result.
        MutableBool earlyResultRelevant = new MutableBool(tryEarlyResult);
        MutableBool cancelled = new MutableBool(false);

        long sw_work = Stopwatch.start();
        Thread thread = Misc.startDaemonThread(activity == null ? "Async Worker" : activity, () -> {
            T result;
            try {
                result = work.get();
            } catch (Exception e) {
                dispatcher.dispatch(() -> {
                    try {
                        dispatcher.handleUnhandledException(e);
                    } finally {
                        keepAliveToken.dispose();
                    }
                });
                return;
            }
            if (tryEarlyResult) {
                synchronized (earlyResult) {
                    //If the waiting thread has already given up, the result is dispatched as usual
                    if (earlyResultRelevant.Value) {
                        earlyResult.Value = result;
                        earlyResultRelevant.Value = false;
                        earlyResult.notifyAll();
                        Log.Developer.spam((activity == null ? "Async work" : activity) + " finished EARLY in " + Stopwatch.getMillis(sw_work) + " ms");
                        //onDone-handling is left to the waiting thread
                        return;
                    }
                }
            }
            // Runs on the dispatcher: onDone gets the result unless the cancel action already ran,
            // in which case handleCancelled gets it if one was given.
            dispatcher.dispatch(() -> {
                try {
                    if (!cancelled.Value) {
                        Log.Developer.spam((activity == null ? "Async work" : activity) + " finished in " + Stopwatch.getMillis(sw_work) + " ms");
                        onDone.accept(result);
                    } else {
                        if (handleCancelled != null)
                            handleCancelled.accept(result);
                    }
                } finally {
                    keepAliveToken.dispose();
                }
            });
        });

        if (tryEarlyResult) {
            synchronized (earlyResult) {
                try {
                    if (earlyResultRelevant.Value) {
                        // Example: secondsUntilAsync 0.25 waits at most 250 ms; wait can also end
                        // on notifyAll, so the flag is checked again below.
                        earlyResult.wait((long) (1000 * secondsUntilAsync));
                    }
                    if (!earlyResultRelevant.Value) {
                        try {
                            onDone.accept(earlyResult.Value);
                        } finally {
                            keepAliveToken.dispose();
                        }
                        // onDone has already run on this thread, so the returned cancel action
                        // only throws.
                        return () -> {
                            throw new IllegalStateException("already completed");
                        };
                    }
                    // Timed out: clearing the flag makes the worker dispatch its result itself
                    // instead of storing it.
                    earlyResultRelevant.Value = false;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        // A second call throws; the first marks the worker cancelled, so its result goes to
        // handleCancelled, and interrupts the thread.
        return () -> {
            if (cancelled.Value)
                throw new IllegalStateException("already cancelled");
            cancelled.Value = true;
            thread.interrupt();
        };
    }

    @Override
    public <T, V> Runnable runWorkerWithInterimResults(Function<Consumer<V>, T> work, Consumer<List<V>> onInterimResult, Consumer<T> onDone, String activity, float secondsUntilAsync) {
        // Only the first value after a flush schedules a dispatch, which takes the whole list
        // under the lock and passes it to onInterimResult; three values published before that
        // dispatch runs arrive as one list of three.
        Consumer<V> publisher = new Consumer<V>() {
            final Object lock = new Object();
            List<V> asyncList = new ArrayList<>();
            boolean pushed = false;

            public void accept(V elem) {
                synchronized (lock) {
                    asyncList.add(elem);
                    if (pushed) return;
                    pushed = true;
                }
                dispatcher.dispatch(() -> {
                    List<V> workingList;
                    synchronized (lock) {
                        workingList = asyncList;
                        asyncList = new ArrayList<>();
                        pushed = false;
                    }
                    onInterimResult.accept(workingList);
                });
            }
        };
        // The four-argument runWorker passes no cancellation handler.
        return dispatcher.runWorker(() -> work.apply(publisher), onDone, activity, secondsUntilAsync);
    }
}
