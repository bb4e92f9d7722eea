package com.bellavio.helpers.async;

import com.bellavio.helpers.async.dispatcher.Dispatcher;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A task that completes with a value, which is passed to its awaiters; the valued twin of VTask.
 */
public final class Task<T> extends TaskBase<Consumer<T>> {
    private T _result;

    /**
     * Creates a task that is already completed with the given value.
     */
    public Task(T result) {
        _result = result;
    }

    Task(Runnable cancelHandler, Consumer<Consumer<T>> consumerSetter) {
        super(cancelHandler, consumerSetter);
    }

    @Override
    protected Consumer<T> getCompleter(Runnable complete) {
        // Completing a task that is no longer running throws in TaskBase.complete, so a second
        // result, or one after cancel, fails instead of being stored.
        return value -> {
            if (isRunning())
                _result = value;
            complete.run();
        };
    }

    @Override
    protected void call(Consumer<T> runner) {
        runner.accept(_result);
    }

    /**
     * Runs the supplier on a worker thread; the result is dispatched back to the calling thread's
     * dispatcher.
     */
    public static <T> Task<T> runAsync(Supplier<T> supplier) {
        TaskSource<T> taskSource = new TaskSource<>();
        // Cancelling the task runs whatever runWorker returned.
        taskSource.CancelHandler = Dispatcher.getForCurrentThread().runWorker(supplier, taskSource::setResult, null, 0);
        return taskSource.getTask();
    }

    /**
     * Awaits this task, then runs the handler with the result and completes the returned task.
     */
    public VTask awaitAndContinue(Consumer<T> handler) {
        // Cancelling the returned task cancels this one while it is still running.
        VTaskSource taskSource = new VTaskSource(this::cancelIfRunning);
        await(result -> {
            // This task has completed by now, so cancelling the returned task only marks it
            // cancelled.
            taskSource.CancelHandler = null;
            handler.accept(result);
            // The handler may have cancelled the returned task, and completing a cancelled task
            // throws.
            if (!taskSource.getTask().isCancelled())
                taskSource.setFulfilled();
        });
        return taskSource.getTask();
    }

    /**
     * Awaits this task, then completes the returned task with the translated result.
     */
    public <R> Task<R> awaitAndTranslate(Function<T, R> translator) {
        TaskSource<R> taskSource = new TaskSource<>(this::cancelIfRunning);
        await(result -> {
            taskSource.CancelHandler = null;
            R translated = translator.apply(result);
            if (!taskSource.getTask().isCancelled())
                taskSource.setResult(translated);
        });
        return taskSource.getTask();
    }

    /**
     * Awaits this task, then awaits the task the handler makes of the result and passes on its
     * result.
     */
    public <R> Task<R> awaitAndContinueTask(Function<T, Task<R>> handler) {
        TaskSource<R> taskSource = new TaskSource<>(this::cancelIfRunning);
        await(result -> {
            Task<R> task = handler.apply(result);
            // From here on, cancelling the returned task cancels the handler's task instead.
            taskSource.CancelHandler = task::cancelIfRunning;
            // If the returned task is cancelled, the handler's task is cancelled with it and this
            // awaiter never runs.
            task.await(taskSource::setResult);
        });
        return taskSource.getTask();
    }
}
