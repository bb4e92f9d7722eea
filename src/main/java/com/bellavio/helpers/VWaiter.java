/*
 * Blocking wait built on two abstract waits. waitBlockingInterruptible throws on interrupt, while
 * waitBlockingWasInterrupted reports an interrupt as a return value. The defaults build on these
 * to restore the interrupt flag, throw WrapException, or return false. withResult turns the wait
 * into a Waiter that reads a value once the wait ends.
 */
package com.bellavio.helpers;

import java.util.function.Supplier;

public interface VWaiter
{
    public void waitBlockingInterruptible() throws InterruptedException;

    public default void waitBlocking()
    {
        // Re-sets the interrupt flag, so callers further up can still see an interrupt that the
        // wait consumed.
        if(this.waitBlockingWasInterrupted())
        {
            Thread.currentThread().interrupt();
        }
    }

    //Returns true if interrupted, false otherwise.
    public boolean waitBlockingWasInterrupted();

    public default void waitBlockingCrashOnInterrupt()
    {
        try
        {
            waitBlockingInterruptible();
        }
        catch(InterruptedException e)
        {
            throw new WrapException("Thread was illegally interrupted", e);
        }
    }

    //Returns true if success, false if interrupted.
    public default boolean waitBlockingReturnOnInterrupt()
    {
        try
        {
            waitBlockingInterruptible();
            return true;
        }
        catch(InterruptedException e)
        {
            return false;
        }
    }

    public default <T> Waiter<T> withResult(Supplier<T> resultGetter)
    {
        return new Waiter<T>()
        {
            public T waitBlockingInterruptible() throws InterruptedException
            {
                VWaiter.this.waitBlockingInterruptible();
                return resultGetter.get();
            }

            public T waitBlocking()
            {
                VWaiter.this.waitBlocking();
                // waitBlocking does not throw, so the result is read even when the wait ended by
                // interrupt.
                return resultGetter.get();
            }
        };
    }
}
