/*
 * Creates and completes value-less VTask objects: createTask wires the cancel handler and the
 * result setter into a new VTask.
 */
package com.bellavio.helpers.async;

import java.util.function.Consumer;

public final class VTaskSource extends TaskSourceBase<VTask, Runnable> {
    public VTaskSource() {
    }

    public VTaskSource(Runnable cancelHandler) {
        super(cancelHandler);
    }

    @Override
    protected VTask createTask(Runnable cancelHandler, Consumer<Runnable> resultSetterCallback) {
        return new VTask(cancelHandler, resultSetterCallback);
    }

    /**
     * Completes the task by running its Runnable result setter.
     */
    public void setFulfilled() {
        getResultSetter().run();
    }
}
