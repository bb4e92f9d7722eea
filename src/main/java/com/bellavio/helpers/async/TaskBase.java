package com.bellavio.helpers.async;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Base of the tasks: an operation that completes once or is cancelled. Awaiters registered with
 * {@link #await} run in registration order on completion, at once if the task has already
 * completed, and never if it was cancelled.
 *
 * @param <S> the awaiter type, which also is the shape of the completer a source receives
 */
public abstract class TaskBase<S> {
    /**
     * RUNNING moves once to COMPLETED or CANCELLED; neither is ever left.
     */
    private enum State {
        RUNNING,
        COMPLETED,
        CANCELLED,
    }

    private State _state;
    private final Runnable _cancelHandler;
    private List<S> _awaiters;

    /**
     * Creates an already completed task.
     */
    protected TaskBase() {
        // _awaiters stays null here; await never touches it unless the state is RUNNING.
        _state = State.COMPLETED;
        _cancelHandler = null;
    }

    /**
     * Creates a running task; consumerSetter receives the completer that completes it.
     */
    protected TaskBase(Runnable cancelHandler, Consumer<S> consumerSetter) {
        _state = State.RUNNING;
        _cancelHandler = cancelHandler;
        _awaiters = new ArrayList<>();
        // This runs inside the base constructor, before subclass field initializers, so
        // getCompleter must not depend on them.
        consumerSetter.accept(getCompleter(this::complete));
    }

    protected abstract S getCompleter(Runnable complete);

    protected abstract void call(S runner);

    private void complete() {
        if (_state != State.RUNNING)
            throw new IllegalStateException("Task is already " + _state);
        _state = State.COMPLETED;
        // The list is detached first and the state is already COMPLETED, so an awaiter that calls
        // await again runs at once instead of changing the list being iterated.
        List<S> awaiters = _awaiters;
        _awaiters = null;
        for (S awaiter : awaiters)
            call(awaiter);
    }

    public void await(S handler) {
        if (_state == State.RUNNING)
            _awaiters.add(handler);
        else if (_state == State.COMPLETED)
            call(handler);
    }

    /**
     * Runs the cancel handler and marks the task cancelled, so its awaiters never run. Throws if
     * the task isn't running or can't be cancelled.
     */
    public void cancel() {
        if (_state != State.RUNNING)
            throw new IllegalStateException("Task is already " + _state);
        // The handler runs first; if it throws, as CANNOT_CANCEL does, the task stays running.
        if (_cancelHandler != null)
            _cancelHandler.run();
        // The handler may have completed the task itself; it then stays completed.
        if (_state == State.RUNNING) {
            _state = State.CANCELLED;
            _awaiters = null;
        }
    }

    public void cancelIfRunning() {
        if (isRunning())
            cancel();
    }

    public boolean isRunning() {
        return _state == State.RUNNING;
    }

    public boolean isCancelled() {
        return _state == State.CANCELLED;
    }

    public boolean isCompleted() {
        return _state == State.COMPLETED;
    }
}
