/*
 * Runnable whose run may throw the exception type E.
 */
package com.bellavio.helpers;

@FunctionalInterface
public interface ThrowingRunnable<E extends Throwable>
{
    void run() throws E;
}
