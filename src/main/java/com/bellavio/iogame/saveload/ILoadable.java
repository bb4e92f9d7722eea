/*
 * Restores an object's state from a read item, as getArray does for each element.
 */
package com.bellavio.iogame.saveload;

public interface ILoadable
{
    void load(IKVReadItem node);
}
