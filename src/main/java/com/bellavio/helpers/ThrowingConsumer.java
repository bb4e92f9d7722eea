/*
 * One-argument consumer whose accept may throw the exception type E.
 */
package com.bellavio.helpers;

@FunctionalInterface
public interface ThrowingConsumer<P, E extends Throwable>
{
    void accept(P value) throws E;
}
