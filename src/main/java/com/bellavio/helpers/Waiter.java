/*
 * Blocking wait that yields a value. The default method turns an interrupt into a WrapException,
 * so callers need no checked handling.
 */
package com.bellavio.helpers;

public interface Waiter<T>
{
    T waitBlockingInterruptible() throws InterruptedException;
    T waitBlocking();
    
    public default T waitBlockingCrashOnInterrupt()
    {
        try
        {
            return waitBlockingInterruptible();
        }
        catch(InterruptedException e)
        {
            throw new WrapException("Thread was illegally interrupted", e);
        }
    }
}
