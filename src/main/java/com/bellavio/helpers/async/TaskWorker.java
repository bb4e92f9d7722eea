package com.bellavio.helpers.async;

import com.bellavio.helpers.async.dispatcher.Dispatcher;

/**
 * Runs {@link #doWork()} on a worker thread and completes a Task with its result on the
 * dispatcher of the thread that started it. Cancelling the task aborts the worker.
 */
public abstract class TaskWorker<T> {
    /**
     * Handle of the running worker; aborting it runs {@link #onAbort()}.
     */
    protected final class AsyncWorker {
        public void abort() {
            onAbort();
        }
    }

    protected final AsyncWorker asyncWorker = new AsyncWorker();

    private final String _activity;
    /**
     * asyncWorker must be declared above: the method reference evaluates it now and would fail on
     * null.
     */
    private final TaskSource<T> _taskSource = new TaskSource<>(asyncWorker::abort);
    private Runnable _cancelWorker;

    protected TaskWorker(String activity) {
        _activity = activity;
    }

    /**
     * Runs on the worker thread.
     */
    protected abstract T doWork();

    /**
     * Runs on the dispatcher with the worker's result and completes the task.
     */
    protected void onDone(T result) {
        // Cleared so a later cancel doesn't reach a worker that has finished.
        _cancelWorker = null;
        _taskSource.setResult(result);
    }

    /**
     * Runs on the dispatcher with the result of a worker that finished after it was aborted.
     */
    protected void handleCancelled(T result) {
    }

    /**
     * Stops the worker: its result, if any, goes to {@link #handleCancelled} instead of completing
     * the task.
     */
    protected void onAbort() {
        // Read and cleared first, so the worker is cancelled at most once.
        Runnable cancelWorker = _cancelWorker;
        _cancelWorker = null;
        if (cancelWorker != null)
            cancelWorker.run();
    }

    public Task<T> startTask() {
        // Call once per instance: a second run would complete the same task again, which throws.
        _cancelWorker = Dispatcher.getForCurrentThread().runWorker(this::doWork, this::onDone, this::handleCancelled, _activity, 0);
        return _taskSource.getTask();
    }
}
