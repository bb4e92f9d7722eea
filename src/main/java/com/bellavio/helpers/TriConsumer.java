/*
 * Consumer taking three arguments of independent types, with no return value.
 */
package com.bellavio.helpers;

@FunctionalInterface
public interface TriConsumer<A, B, C>
{
    void accept(A x, B y, C z);
}
