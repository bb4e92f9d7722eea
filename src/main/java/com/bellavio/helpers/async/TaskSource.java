/*
 * Completes a Task with a value: the base constructor builds the task through createTask and keeps
 * the completer it hands back, which setResult calls to run the awaiters.
 */
package com.bellavio.helpers.async;

import java.util.function.Consumer;

/**
 * Source side of a Task: completes it with a value.
 */
public final class TaskSource<T> extends TaskSourceBase<Task<T>, Consumer<T>> {
    public TaskSource() {
    }

    public TaskSource(Runnable cancelHandler) {
        super(cancelHandler);
    }

    @Override
    protected Task<T> createTask(Runnable cancelHandler, Consumer<Consumer<T>> resultSetterCallback) {
        return new Task<>(cancelHandler, resultSetterCallback);
    }

    /**
     * Throws IllegalStateException once the task is no longer running, such as on a second call or
     * after a cancel.
     */
    public void setResult(T value) {
        getResultSetter().accept(value);
    }
}
