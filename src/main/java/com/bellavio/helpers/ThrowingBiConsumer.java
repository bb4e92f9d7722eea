/*
 * Two-argument consumer whose accept may throw the exception type E.
 */
package com.bellavio.helpers;

@FunctionalInterface
public interface ThrowingBiConsumer<A, B, E extends Throwable>
{
    void accept(A paramA, B paramB) throws E;
}
