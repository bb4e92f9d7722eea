/*
 * Adds activation hooks to Pool. Each item gets onActive as it is handed out, whether newly made
 * or reused, and onInactive after it is stored back.
 */
package com.bellavio.helpers;

import java.util.function.Supplier;

public class PoolEx<T extends PoolEx.PoolItem> extends Pool<T>
{
    public PoolEx(Supplier<T> factory)
    {
        super(factory);
    }
    
    @Override
    public T get()
    {
        var elem = super.get();
        elem.onActive();
        return elem;
    }
    
    @Override
    public void putBack(T elem)
    {
        super.putBack(elem);
        elem.onInactive();
    }
    
    public static interface PoolItem
    {
        public void onActive();
        public void onInactive();
    }
}
