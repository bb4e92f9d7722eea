/*
 * Supplier of R whose get may throw the exception type E.
 */
package com.bellavio.helpers;

@FunctionalInterface
public interface ThrowingSupplier<R, E extends Throwable>
{
    R get() throws E;
}
