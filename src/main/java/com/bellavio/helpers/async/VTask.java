package com.bellavio.helpers.async;

import com.bellavio.helpers.async.dispatcher.Dispatcher;

import java.time.Duration;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A task with no result value; completion runs a plain Runnable and cancellation goes through the
 * cancel handler given to the base class.
 */
public final class VTask extends TaskBase<Runnable> {
    /**
     * Shared instance built with the no-argument constructor, so it never receives a completion
     * from a source.
     */
    public static final VTask COMPLETED_TASK = new VTask();

    public VTask(Runnable cancelHandler, Consumer<Runnable> consumerSetter) {
        super(cancelHandler, consumerSetter);
    }

    public VTask() {
    }

    @Override
    protected Runnable getCompleter(Runnable complete) {
        return complete;
    }

    @Override
    protected void call(Runnable runner) {
        runner.run();
    }

    /**
     * Yields to the dispatcher: completes after a delay of zero seconds.
     */
    public static VTask yield() {
        return delay(0);
    }

    /**
     * Equivalent to runHybridAsync with zero seconds, so the worker never tries for an early
     * result and completion always arrives through a dispatch.
     */
    public static VTask runAsync(Runnable runner) {
        return runHybridAsync(runner, 0);
    }

    /**
     * Must be called on a thread that has a dispatcher, otherwise getForCurrentThread throws. With
     * secondsBeforeAsync above zero the caller blocks up to that long and may complete the task
     * before this returns.
     */
    public static VTask runHybridAsync(Runnable runner, float secondsBeforeAsync) {
        VTaskSource taskSource = new VTaskSource();
        // The returned Runnable cancels the worker; it throws if called twice or after an early
        // completion.
        taskSource.CancelHandler = Dispatcher.getForCurrentThread().runWorker(() -> {
            runner.run();
            return null;
        }, x -> taskSource.setFulfilled(), null, secondsBeforeAsync);
        return taskSource.getTask();
    }

    /**
     * Delay the completion of the VTask by the specified amount of seconds.
     *
     * @return A VTask that completes after the specified number of seconds.
     */
    public static VTask delay(double seconds) {
        VTaskSource taskSource = new VTaskSource();
        VTask task = taskSource.getTask();
        // The delay is registered on the calling thread's dispatcher, and disposing the timer is
        // the cancel action.
        taskSource.CancelHandler = Dispatcher.getForCurrentThread().delay(seconds, taskSource::setFulfilled)::dispose;
        return task;
    }

    /**
     * Delay the completion of the VTask by the specified duration.
     *
     * @return A VTask that completes after the specified duration.
     */
    public static VTask delay(Duration duration) {
        // Sub-millisecond precision is dropped, e.g. 1500 ms becomes 1.5 seconds.
        return delay(duration.toMillis() / 1000.0);
    }

    /**
     * Awaits this task, then completes the returned task with the result of the handler.
     */
    public <S> Task<S> awaitAndContinue(Supplier<S> handler) {
        // Cancelling the returned task cancels this one while it is still running.
        TaskSource<S> taskSource = new TaskSource<>(this::cancelIfRunning);
        await(() -> taskSource.setResult(handler.get()));
        return taskSource.getTask();
    }

    /**
     * Awaits this task, then runs the handler and completes the returned task.
     */
    public VTask awaitAndContinue(Runnable handler) {
        VTaskSource taskSource = new VTaskSource(this::cancelIfRunning);
        await(() -> {
            //At this point, we know that 'this' has finished
            //So we don't have to worry about cancelling 'this' anymore
            taskSource.CancelHandler = null;
            handler.run();
            //It is possible that an unobserved cancellation occurred during 'handler' being executed.
            //In this case, we don't want to call "setFulfilled"
            if (!taskSource.getTask().isCancelled()) {
                taskSource.setFulfilled();
            }
        });
        return taskSource.getTask();
    }

    /**
     * Awaits this task, then awaits the task returned by the handler and passes on its result.
     */
    public <S> Task<S> awaitAndContinueTask(Supplier<Task<S>> handler) {
        TaskSource<S> taskSource = new TaskSource<>(this::cancelIfRunning);
        await(() -> {
            //At this point, we know that 'this' has finished
            //So we don't have to worry about cancelling 'this' anymore
            taskSource.CancelHandler = null;
            Task<S> task = handler.get();
            // From here on, cancelling the returned task cancels the task produced by the handler
            // instead of this one.
            taskSource.CancelHandler = task::cancelIfRunning;
            task.await(taskSource::setResult);
        });
        return taskSource.getTask();
    }

    /**
     * Awaits this task, then awaits the VTask returned by the handler before completing.
     */
    public VTask awaitAndContinueVTask(Supplier<VTask> handler) {
        VTaskSource taskSource = new VTaskSource(this::cancelIfRunning);
        await(() -> {
            VTask task = handler.get();
            taskSource.CancelHandler = task::cancelIfRunning;
            // Registered before setFulfilled so the cancel handler is cleared first, assuming
            // awaits run in registration order.
            task.await(() -> taskSource.CancelHandler = null);
            task.await(taskSource::setFulfilled);
        });
        return taskSource.getTask();
    }
}
