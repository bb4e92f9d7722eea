package com.bellavio.helpers.async;

import java.util.function.Consumer;

/**
 * The completing side of a task. Cancelling the task runs the {@link #CancelHandler} that is set
 * at that moment.
 */
public abstract class TaskSourceBase<T extends TaskBase<S>, S> {
    /**
     * Cancel handler of a task that can't be cancelled: cancelling it throws.
     */
    public static final Runnable CANNOT_CANCEL = () -> {
        throw new IllegalStateException("This task cannot be cancelled");
    };

    /**
     * What cancelling the task undoes; null if there is nothing to undo.
     */
    public Runnable CancelHandler;

    private final T _task;
    private S _resultSetter;

    protected TaskSourceBase() {
        this(null);
    }

    protected TaskSourceBase(Runnable cancelHandler) {
        CancelHandler = cancelHandler;
        _task = createTask(() -> {
            // Read at cancel time, not at construction, so a CancelHandler assigned later, as
            // Task's continuations do, takes effect.
            Runnable handler = CancelHandler;
            if (handler != null)
                handler.run();
        }, setter -> _resultSetter = setter);
    }

    protected abstract T createTask(Runnable cancelHandler, Consumer<S> resultSetterCallback);

    public T getTask() {
        return _task;
    }

    protected S getResultSetter() {
        return _resultSetter;
    }
}
