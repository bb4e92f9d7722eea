/*
 * Function from A to R whose apply may throw the exception type E.
 */
package com.bellavio.helpers;

@FunctionalInterface
public interface ThrowingFunction<A, R, E extends Throwable>
{
    R apply(A input) throws E;
}
