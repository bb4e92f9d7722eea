/*
 * Runs an asynchronous job to completion on a dispatcher and returns a blocking waiter. The
 * starter is invoked on the dispatcher, and the dispatcher is disposed when the started task
 * finishes, which ends the wait. useThread selects the ThreadDispatcher runner for the current
 * thread; otherwise a LockingDispatcher is used.
 */
package com.bellavio.helpers.async;

import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.VWaiter;
import com.bellavio.helpers.Waiter;
import com.bellavio.helpers.async.dispatcher.LockingDispatcher;
import com.bellavio.helpers.async.dispatcher.ThreadDispatcher;

import java.util.function.Supplier;

public final class AsyncContext
{
    private AsyncContext()
    {
    }

    public static VWaiter createRunner(boolean useThread, Supplier<VTask> starter)
    {
        if(useThread)
        {
            return ThreadDispatcher.createRunnerForCurrentThread(dispatcher ->
            {
                starter.get().await(dispatcher::dispose);
            });
        }
        else
        {
            var dispatcher = new LockingDispatcher();
            dispatcher.dispatch(() ->
            {
                starter.get().await(dispatcher::dispose);
            });
            return dispatcher.waitForEnded();
        }
    }

    public static <T> Waiter<T> createGetRunner(boolean useThread, Supplier<Task<T>> starter)
    {
        // Filled by the continuation when the task completes, then read by withResult once the
        // wait returns.
        Mutable<T> result = new Mutable<>();
        return createRunner(useThread, () -> starter.get().awaitAndContinue(x -> result.Value = x)).withResult(() -> result.Value);
    }
}
