/*
 * Builds asynchronous control flow on Task and VTask: loops, per-element iteration, waiting for
 * all or any of several tasks, and bridges to CompletableFuture, threads and processes. All loops
 * run through loop, which asks a supplier for the next task and passes each result to a delegate.
 * It stops when the supplier returns null or the delegate returns a non-null value. Exceptions are
 * either captured as FailableResult values or rethrown as WrapException inside continuations.
 */
package com.bellavio.helpers.async;

import com.bellavio.helpers.FailableResult;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.MutableInt;
import com.bellavio.helpers.ThrowingRunnable;
import com.bellavio.helpers.ThrowingSupplier;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.async.dispatcher.Dispatcher;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class Async
{
    /**
     * Tracks one iteration of loop. RUNNING means await is being called, AWAITED means the
     * callback fired before await returned, and NOT_RUNNING covers the rest.
     */
    private enum RunState
    {
        NOT_RUNNING,
        RUNNING,
        AWAITED,
    }

    private Async()
    {
    }

    /**
     * Runs the supplied tasks one after another until the supplier returns null. Each task's
     * outcome is mapped to null, so the delegate never ends the loop early.
     */
    public static VTask whileDo(Supplier<VTask> supplier)
    {
        return loop(
            () ->
            {
                var task = supplier.get();
                if(task == null)
                    return null;
                return task.awaitAndContinue(() -> null);
            },
            x -> null
        ).awaitAndContinue(x -> {});
    }

    public static VTask whileTrue(Supplier<Task<Boolean>> supplier)
    {
        // Set from each task's result and checked before asking for the next task. For example,
        // results true, true, false run three tasks, and the fourth supplier call is skipped.
        var isRunning = new MutableBool(true);
        return whileDo(() ->
        {
            if(!isRunning.Value)
                return null;
            return supplier.get().awaitAndContinue(x -> isRunning.Value = x);
        });
    }

    public static <D,V> VTask forEach(D[] enumeration, Function<D,Task<V>> taskMaker, Consumer<V> delegate)
    {
        return forEach(Arrays.asList(enumeration), taskMaker, delegate);
    }

    public static <D,V> VTask forEach(Iterable<D> enumeration, Function<D,Task<V>> taskMaker, Consumer<V> delegate)
    {
        Misc.notNull(enumeration);
        Misc.notNull(taskMaker);
        Misc.notNull(delegate);

        // The delegate is adapted to return null, so every element is processed and the loop ends
        // only when the iterator runs out.
        return forEachEx(enumeration, taskMaker,
        x ->
        {
            delegate.accept(x);
            return null;
        })
        .awaitAndContinue(x -> {});
    }

    public static <D> VTask forEach(Iterable<D> enumeration, Function<D,VTask> taskMaker)
    {
        // Each VTask becomes a Task that yields its element, which is then handed to a no-op
        // delegate.
        return forEach(enumeration, x -> taskMaker.apply(x).awaitAndContinue(() -> x), x -> {});
    }

    public static <D> VTask forEach(D[] enumeration, Function<D,VTask> taskMaker)
    {
        return forEach(enumeration, x -> taskMaker.apply(x).awaitAndContinue(() -> x), x -> {});
    }

    public static <D, V, T> Task<T> forEachEx(Iterable<D> enumeration, Function<D,Task<V>> taskMaker, Function<V,T> delegate)
    {
        // The iterator is taken once, so elements are handled in order, one task at a time. A
        // non-null delegate result stops early and becomes the task's result; running out of
        // elements yields null.
        var iterator = enumeration.iterator();
        return loop(
            () ->
            {
                if(iterator.hasNext())
                    return taskMaker.apply(iterator.next());
                else
                    return null;
            },
            delegate
        );
    }

    public static <D, V, T> Task<T> forEachEx(D[] enumeration, Function<D,Task<V>> taskMaker, Function<V,T> delegate)
    {
        return forEachEx(Arrays.asList(enumeration), taskMaker, delegate);
    }

    /**
     * Gets tasks from taskMaker one at a time and feeds each result to delegate. Null from
     * taskMaker finishes with null, a non-null delegate result finishes with that value, and a
     * null delegate result keeps looping.
     */
    private static <V,T> Task<T> loop(Supplier<Task<V>> taskMaker, Function<V,T> delegate)
    {
        var taskSource = new TaskSource<T>();
        var myTask = taskSource.getTask();

        new Runnable()
        {
            private V lastResult;
            private RunState runState = RunState.NOT_RUNNING;

            public void run()
            {
                while(true)
                {
                    var task = taskMaker.get();

                    if(task == null)
                    {
                        if(!myTask.isCancelled())
                            taskSource.setResult(null);
                        return;
                    }

                    // Cancelling the returned task cancels whichever inner task is current.
                    taskSource.CancelHandler = task::cancelIfRunning;
                    runState = RunState.RUNNING;

                    // If the task is already complete, this callback runs before await returns and
                    // only stores the result. The while loop then handles it, so a chain of
                    // finished tasks iterates instead of recursing.
                    task.await(result ->
                    {
                        if(runState == RunState.RUNNING)
                        {
                            runState = RunState.AWAITED;
                            lastResult = result;
                        }
                        else
                        {
                            // The callback arrived after run returned, so the result is handled
                            // here, and a fresh run continues the loop.
                            if(myTask.isCancelled()) return;
                            var earlyResult = delegate.apply(result);
                            // A cancel during the delegate prevents a result from being set;
                            // looping continues and stops at the next cancellation check.
                            if(earlyResult == null || myTask.isCancelled())
                                run();
                            else
                                taskSource.setResult(earlyResult);
                        }
                    });

                    // The callback has not fired yet, so the state is reset and run returns; the
                    // later callback then takes the else branch.
                    if(runState != RunState.AWAITED)
                    {
                        runState = RunState.NOT_RUNNING;
                        return;
                    }

                    if(myTask.isCancelled()) return;

                    var earlyResult = delegate.apply(lastResult);
                    if(earlyResult == null || myTask.isCancelled())
                        continue;

                    taskSource.setResult(earlyResult);
                    return;
                }
            }
        }.run();

        return taskSource.getTask();
    }

    /**
     * Returns the action's value, or any Exception it threw, including unchecked ones, as a
     * FailableResult; Errors propagate.
     */
    public static <R, E extends Exception> FailableResult<R,E> wrapException(ThrowingSupplier<R,E> action)
    {
        try
        {
            return new FailableResult<R,E>(action.get(), null);
        }
        catch(Exception ex)
        {
            return new FailableResult<R,E>(null, (E)ex);
        }
    }

    public static <E extends Exception> E wrapException(ThrowingRunnable<E> action)
    {
        try
        {
            action.run();
            return null;
        }
        catch(Exception ex)
        {
            return (E)ex;
        }
    }

    public static <R, E extends Exception> Task<FailableResult<R,E>> runAsyncWrap(ThrowingSupplier<R,E> action)
    {
        return Task.runAsync(() -> wrapException(action));
    }

    public static <E extends Exception> Task<E> runAsyncWrap(ThrowingRunnable<E> action)
    {
        return Task.runAsync(() -> wrapException(action));
    }

    /**
     * The action runs through Task.runAsync, and a captured exception is rethrown as WrapException
     * in the returned task's continuation.
     */
    public static <R, E extends Exception> Task<R> runAsyncEnforced(ThrowingSupplier<R,E> action)
    {
        return enforce(Task.runAsync(() -> wrapException(action)));
    }

    public static <E extends Exception> VTask runAsyncEnforced(ThrowingRunnable<E> action)
    {
        return Task.runAsync(() -> wrapException(action))
            .awaitAndContinue(WrapException::throwIfNotNull);
    }

    /**
     * A non-null exception is rethrown wrapped; otherwise the value becomes the result.
     */
    public static <R, E extends Throwable> Task<R> enforce(Task<FailableResult<R,E>> task)
    {
        return task.awaitAndTranslate(x ->
        {
            WrapException.throwIfNotNull(x.Exception);
            return x.Value;
        });
    }

    public static <E extends Throwable> VTask enforceV(Task<E> task)
    {
        return task.awaitAndContinue(WrapException::throwIfNotNull);
    }

    public static VTask awaitAll(boolean cancelUnderlying, VTask... tasks)
    {
        return awaitAll(cancelUnderlying, Arrays.asList(tasks));
    }

    public static VTask awaitAll(boolean cancelUnderlying, List<VTask> tasks)
    {
        var taskSource = setupMultiSource(cancelUnderlying, tasks);
        var myTask = taskSource.getTask();

        // Counts completed inputs; a task listed twice is counted once per entry.
        var numReady = new MutableInt(0);
        for(var task : tasks)
        {
            task.await(() ->
            {
                // Ignores completions once the combined task is no longer running, such as after
                // cancellation.
                if(!myTask.isRunning())
                    return;
                numReady.Value++;
                // With an empty list no callback runs, so nothing here fulfils the task.
                if(numReady.Value == tasks.size())
                    taskSource.setFulfilled();
            });
        }

        return myTask;
    }

    public static VTask awaitAny(boolean cancelUnderlying, VTask... tasks)
    {
        return awaitAny(cancelUnderlying, Arrays.asList(tasks));
    }

    public static VTask awaitAny(boolean cancelUnderlying, List<VTask> tasks)
    {
        var taskSource = setupMultiSource(cancelUnderlying, tasks);
        var myTask = taskSource.getTask();

        for(var task : tasks)
        {
            task.await(() ->
            {
                // The first input to finish fulfils the task; later ones find it no longer running
                // and return.
                if(!myTask.isRunning())
                    return;
                taskSource.setFulfilled();
            });
        }

        return myTask;
    }

    /**
     * With cancelUnderlying, cancelling the combined task cancels every input still running;
     * otherwise the inputs keep running.
     */
    private static VTaskSource setupMultiSource(boolean cancelUnderlying, List<VTask> tasks)
    {
        var taskSource = new VTaskSource();

        if(cancelUnderlying)
            taskSource.CancelHandler = () ->
            {
                for(var task : tasks)
                {
                    task.cancelIfRunning();
                }
            };

        return taskSource;
    }

    public static <T> Task<T> fromFuture(CompletableFuture<T> future)
    {
        // Returns the value on success; a failure throws a RuntimeException wrapping it, inside
        // the dispatched step.
        return fromFuture(future, (result, exception) ->
        {
            if(exception == null) return result;

            throw new RuntimeException("Error occured when awaiting a future", exception);
        });
    }

    private static <T, R> Task<T> fromFuture(CompletableFuture<R> future, BiFunction<R, Throwable, T> mapResult)
    {
        // Cancelling the task cancels the future with mayInterruptIfRunning set.
        var taskSource = new TaskSource<T>(() -> future.cancel(true));
        // The current thread's dispatcher is captured now. whenCompleteAsync may call back on
        // another thread, and the result is handed back through this dispatcher.
        var dispatcher = Dispatcher.getForCurrentThread();
        // The token is held until completion has been dispatched and is disposed in finally, even
        // if mapping throws.
        var token = dispatcher.createKeepAliveToken();
        var task = taskSource.getTask();

        future.whenCompleteAsync((result, exception) ->
        {
            // A cancelled future cancels the task instead of mapping a result.
            if(exception instanceof CancellationException)
            {
                dispatcher.dispatch(() ->
                {
                    try
                    {
                        task.cancelIfRunning();
                    }
                    finally
                    {
                        token.dispose();
                    }
                });
            }
            else
            {
                dispatcher.dispatch(() ->
                {
                    try
                    {
                        taskSource.setResult(mapResult.apply(result, exception));
                    }
                    finally
                    {
                        token.dispose();
                    }
                });
            }
        });

        return task;
    }

    public static <T, E extends Throwable> Task<FailableResult<T,E>> fromFailableFuture(CompletableFuture<T> future)
    {
        // Both success and failure go into a FailableResult, so the task completes normally either
        // way; the cast to E is unchecked.
        return fromFuture(future, (result, exception) -> new FailableResult<T,E>(result, (E)exception));
    }

    public static <T> CompletableFuture<T> toFuture(Task<T> task)
    {
        var future = new CompletableFuture<T>();
        // The future completes with the task's result when the awaited callback runs.
        task.await(future::complete);
        return future;
    }

    public static <T> CompletableFuture<T> toFailableFuture(Task<? extends FailableResult<T, ? extends Throwable>> task)
    {
        var future = new CompletableFuture<T>();
        task.await(result ->
        {
            // A result holding an exception completes the future exceptionally instead of with a
            // value.
            if(result.Exception == null)
                future.complete(result.Value);
            else
                future.completeExceptionally(result.Exception);
        });
        return future;
    }

    public static VTask waitForEndAsync(Thread thread, boolean interruptible)
    {
        return waitForEndAsync(thread, 0.1, interruptible);
    }

    public static VTask waitForEndAsync(Thread thread, double checkIntervalSeconds, boolean interruptible)
    {
        var taskSource = new VTaskSource();
        // The callback returns the interval while the thread is alive. Once the thread has ended,
        // it marks the task uncancellable and fulfilled, then returns null.
        var repeater = Dispatcher.getForCurrentThread().repeat(
            () ->
            {
                if(thread.isAlive()) return checkIntervalSeconds;

                taskSource.CancelHandler = TaskSourceBase.CANNOT_CANCEL;
                taskSource.setFulfilled();
                return null;
            }
        );

        // If the task was already fulfilled by the time repeat returned, this check keeps
        // CANNOT_CANCEL in place.
        if(taskSource.getTask().isRunning())
            taskSource.CancelHandler = interruptible ? () ->
                {
                    thread.interrupt();
                    repeater.dispose();
                }
                : repeater::dispose;

        return taskSource.getTask();
    }

    public static Task<Integer> waitForExitAsync(Process process)
    {
        // process.waitFor blocks, so it runs through Task.runAsync; an interrupt yields the fixed
        // literal below instead of an exit code.
        return Task.runAsync(() ->
        {
            try
            {
                return process.waitFor();
            }
            catch (InterruptedException e)
            {
                return -583453;
            }
        });
    }
}
