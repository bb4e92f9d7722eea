/*
 * Hands out reusable objects, returning the most recently put back one first and calling the
 * factory only when none are stored. Returned objects are kept with no size limit.
 */
package com.bellavio.helpers;

import java.util.LinkedList;
import java.util.function.Supplier;

public class Pool<T>
{
    private final Supplier<T> factory;
    private final LinkedList<T> pool = new LinkedList<T>();

    public Pool(Supplier<T> factory)
    {
        this.factory = factory;
    }

    public T get()
    {
        if(pool.isEmpty())
        {
            return factory.get();
        }
        else
            return pool.removeLast();
    }

    public void putBack(T elem)
    {
        pool.add(elem);
    }
}
