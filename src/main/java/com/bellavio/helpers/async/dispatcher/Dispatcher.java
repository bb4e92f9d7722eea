package com.bellavio.helpers.async.dispatcher;

import com.bellavio.helpers.Blocker;
import com.bellavio.helpers.DisposableWrapper;
import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.VWaiter;
import com.bellavio.helpers.Waiter;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.TaskBase;
import com.bellavio.helpers.async.TaskSource;
import com.bellavio.helpers.async.TaskSourceBase;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.async.VTaskSource;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Runs work on one logical thread and routes its exceptions; subclasses decide how dispatched
 * runnables execute.
 */
public abstract class Dispatcher {
    /**
     * Attention! If you replace this value, make sure to wait for the Dispatcher to dispatch before
     * using it in a different thread - DaemonThreads are immediately created so
     * a Happens-before relationship is required to ensure that the DaemonThreads
     * use the correct value.
     */
    protected WorkDistributor _workDistributor;
    private Consumer<Throwable> _unhandledExceptionHandler;
    /**
     * Not synchronized; tokens should be created and disposed on the dispatcher's thread.
     */
    protected int _numKeepAliveTokens = 0;

    protected Dispatcher() {
        this._workDistributor = new DaemonThreadWorkDistributor(this);
    }

    /**
     * Only works on threads where a dispatcher set itself in threadDispatcher, i.e. while it is
     * running or after initialization.
     */
    public static Dispatcher getForCurrentThread() {
        Dispatcher dispatcher = threadDispatcher.get();
        if (dispatcher == null)
            throw new IllegalStateException("No dispatcher set for this thread");
        return dispatcher;
    }

    protected static final ThreadLocal<Dispatcher> threadDispatcher = new ThreadLocal<>();

    /**
     * Runs the parameter on this dispatcher. Exceptions it throws are passed to handleUnhandledException.
     */
    public void dispatch(Runnable run) {
        dispatchImpl(() -> runSafe(run));
    }

    protected abstract void dispatchImpl(Runnable run);

    /**
     * Passes the exception to the handler set on this dispatcher. Without one, it goes to the
     * current thread's uncaught exception handler, then to the default one, and is printed if neither is set.
     */
    public void handleUnhandledException(Throwable e) {
        if (_unhandledExceptionHandler != null)
            _unhandledExceptionHandler.accept(e);
        else {
            Thread myThread = Thread.currentThread();
            Thread.UncaughtExceptionHandler handler = myThread.getUncaughtExceptionHandler();
            if (handler == null)
                handler = Thread.getDefaultUncaughtExceptionHandler();
            if (handler == null)
                e.printStackTrace();
            else
                handler.uncaughtException(myThread, e);
        }
    }

    protected void runSafe(Runnable run) {
        try {
            run.run();
        } catch (Throwable t) {
            handleUnhandledException(t);
        }
    }

    public abstract IDisposable delay(double timeInSeconds, Runnable runner);

    /**
     * Calls doAndRepeat immediately, and again after the number of seconds it returns.
     *
     * @param doAndRepeat Returns the seconds until the next call.
     *                    If the amount of time is 'null', the repetition ends.
     */
    public IDisposable repeat(Supplier<Double> doAndRepeat) {
        DisposableWrapper wrapper = new DisposableWrapper();
        MutableBool stopped = new MutableBool(false);
        new Runnable() {
            @Override
            public void run() {
                wrapper.Object = null;
                Double time = doAndRepeat.get();
                // The callback still runs once after stop; stopping only prevents scheduling the
                // next call.
                if (time == null || stopped.Value) return;
                // Reschedules itself, so each interval is measured from the end of the previous
                // call.
                wrapper.Object = delay(time, this);
            }
        }.run();

        return () -> {
            stopped.Value = true;
            wrapper.dispose(); //a bit dangerous without locks, but you should never call dispose WITHIN the run-call anyway
        };
    }

    /**
     * Calls the runner every 'secondsBetween' seconds.
     * The runner is called for the first time after 'secondsBetween' seconds.
     */
    public IDisposable repeat(double secondsBetween, Runnable runner) {
        // The first call of the inner repeat is skipped so the runner first runs after
        // secondsBetween.
        MutableBool stopped = new MutableBool(false);
        MutableBool firstRun = new MutableBool(true);

        repeat(() -> {
            if (stopped.Value) return null;
            if (firstRun.Value) firstRun.Value = false;
            else runner.run();
            return secondsBetween;
        });

        // Stopping takes effect at the next tick, which then ends the repetition by returning
        // null.
        return () -> stopped.Value = true;
    }

    public VWaiter dispatchCreateWaiter(Runnable action) {
        return dispatchCreateWaiter(x -> {
            try {
                action.run();
            } finally {
                x.run();
            }
        });
    }

    public VWaiter dispatchCreateWaiter(Consumer<Runnable> action) {
        Blocker blocker = new Blocker();
        // The continuation may be called only once; a second call throws.
        Runnable invokeWhenDone = new Runnable() {
            boolean called = false;

            public void run() {
                if (called) throw new IllegalStateException("Continuer already called");
                called = true;
                blocker.fulfill();
            }
        };
        dispatch(() -> action.accept(invokeWhenDone));
        return blocker;
    }

    /**
     * The result is read through the waiter once the dispatched action has finished.
     */
    public <T> Waiter<T> dispatchCreateGetWaiter(Supplier<T> run) {
        Mutable<T> result = new Mutable<>();
        return dispatchCreateWaiter(() -> result.Value = run.get())
                .withResult(() -> result.Value);
    }

    public <T> Waiter<T> dispatchCreateGetWaiter(Consumer<Consumer<T>> run) {
        Mutable<T> result = new Mutable<>();
        return dispatchCreateWaiter(continuer -> run.accept(x -> {
            result.Value = x;
            continuer.run();
        }))
                .withResult(() -> result.Value);
    }

    public VTask dispatchAsync(Runnable runner) {
        return dispatchAsync2(x -> {
            runner.run();
            x.run();
        });
    }

    public <T> Task<T> dispatchAsync(Supplier<T> runner) {
        return dispatchAsync(x -> x.accept(runner.get()));
    }

    public <T> Task<T> dispatchAsync(Consumer<Consumer<T>> runner) {
        TaskSource<T> taskSource = new TaskSource<>();
        return dispatchAsync(doneSignaller -> runner.accept(res -> doneSignaller.accept(() -> taskSource.setResult(res))), taskSource);
    }

    /**
     * Runs runner on this dispatcher, but completion is dispatched back to the caller's dispatcher
     * and skipped if the task was cancelled. The caller must have a dispatcher.
     */
    private <T extends TaskBase<S>, S, V> T dispatchAsync(Consumer<Consumer<Runnable>> runner,
                                                          TaskSourceBase<T, S> taskSource) {
        T task = taskSource.getTask();
        Dispatcher currentDispatcher = Dispatcher.getForCurrentThread();
        Consumer<Runnable> doneSignaller = x -> currentDispatcher.dispatch(() -> {
            if (!task.isCancelled()) x.run();
        });
        dispatch(() -> runner.accept(doneSignaller));
        return task;
    }

    public VTask dispatchAsync2(Consumer<Runnable> runner) {
        VTaskSource taskSource = new VTaskSource();
        return dispatchAsync(doneSignaller -> runner.accept(() -> doneSignaller.accept(taskSource::setFulfilled)), taskSource);
    }

    public final <T> Runnable runWorker(Supplier<T> work, Consumer<T> onDone, String activity, float secondsUntilAsync) {
        return runWorker(work, onDone, null, activity, secondsUntilAsync);
    }

    public final <T> Runnable runWorker(Supplier<T> work, Consumer<T> onDone, Consumer<T> handleCancelled, String activity, float secondsUntilAsync) {
        return _workDistributor.runWorker(work, onDone, handleCancelled, activity, secondsUntilAsync);
    }

    public final <T, V> Runnable runWorkerWithInterimResults(Function<Consumer<V>, T> work, Consumer<List<V>> onInterimResult, Consumer<T> onDone,
                                                             String activity, float secondsUntilAsync) {
        return _workDistributor.runWorkerWithInterimResults(work, onInterimResult, onDone, activity, secondsUntilAsync);
    }

    /**
     * Does a couple of things in a single step:
     * - Sets the unhandled exception handler of this dispatcher.
     * - Sets the default uncaught exception handler, which passes exceptions of other threads to this dispatcher.
     */
    public void setMainUnhandledExceptionHandler(Consumer<Throwable> handler) {
        setUnhandledExceptionHandler(handler);

        // Exceptions from other threads are wrapped with the thread name and dispatched here.
        if (handler != null)
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> dispatch(() ->
                    handleUnhandledException(new WrapException("Unhandled exception in thread " + thread.getName(), ex))));
        else
            Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * ATTENTION: If you're setting this on another thread, you need to arrange a happens before relationship,
     * otherwise not all exceptions are properly caught!
     */
    public void setUnhandledExceptionHandler(Consumer<Throwable> handler) {
        this._unhandledExceptionHandler = handler;
    }

    protected static void setCurrentThreadUnhandledExceptionHandler(Consumer<Throwable> handler) {
        Thread.UncaughtExceptionHandler ueh;
        if (handler != null)
            ueh = (thread, ex) -> handler.accept(ex);
        else ueh = null;
        Thread.currentThread().setUncaughtExceptionHandler(ueh);
    }

    /**
     * @return A newly registered keep alive token; disposing it unregisters it.
     */
    public DispatcherKeepAliveToken createKeepAliveToken() {
        DispatcherKeepAliveToken token = new DispatcherKeepAliveToken(this);
        _numKeepAliveTokens++;
        return token;
    }

    protected void unregisterKeepaliveToken() {
        // Unbalanced disposal is treated as a fatal state error.
        if (_numKeepAliveTokens == 0) throw new IllegalStateException("Something went horribly wrong");
        _numKeepAliveTokens--;
    }

    /**
     * @param token The keep alive token that was disposed.
     */
    void unregisterKeepaliveToken(DispatcherKeepAliveToken token) {
        unregisterKeepaliveToken();
    }
}
