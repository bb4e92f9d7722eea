/*
 * Collects dispatched runnables in a buffer and hands one drain callback to startDispatching per
 * batch. The drain swaps the buffers under the lock, runs the batch outside it with this
 * dispatcher set for the thread, and loops while new work arrived meanwhile.
 */
package com.bellavio.helpers.async.dispatcher;

import java.util.ArrayList;
import java.util.List;

public abstract class BufferedDispatcher extends Dispatcher {
    private final Runnable dispatchMe = this::onDispatch;

    @Override
    protected final void dispatchImpl(Runnable run) {
        synchronized (lockBuffer) {
            buffer.add(run);
            // While a drain is already requested, later runnables only join the buffer, so
            // startDispatching is called once per batch.
            if (bufferInvoked) return;
            bufferInvoked = true;
        }
        startDispatching(dispatchMe);
    }

    private final Object lockBuffer = new Object();
    private boolean bufferInvoked = false;

    protected abstract void startDispatching(Runnable dispatchMe);

    private boolean _isDispatching;
    private boolean _runAgain;

    private List<Runnable> buffer = new ArrayList<>();
    private List<Runnable> buffer2 = new ArrayList<>();

    private void swapToBuffer2() {
        _runAgain = false;
        bufferInvoked = false;
        List<Runnable> temp = buffer;
        buffer = buffer2;
        buffer2 = temp;
    }

    protected void onDispatch() {
        synchronized (lockBuffer) {
            // A drain started while another runs only flags a rerun, so the running loop takes the
            // new items and batches never run in parallel.
            if (_isDispatching) {
                _runAgain = true;
                return;
            }
            _isDispatching = true;
            swapToBuffer2();
        }
        threadDispatcher.set(BufferedDispatcher.this);
        while (true) {
            for (Runnable runner : buffer2) {
                runner.run();
            }
            buffer2.clear();
            synchronized (lockBuffer) {
                if (_runAgain) {
                    swapToBuffer2();
                    continue;
                }
                _isDispatching = false;
                break;
            }
        }
    }
}
