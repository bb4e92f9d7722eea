/*
 * Writes an object's state into a write item, as setArray does for each element.
 */
package com.bellavio.iogame.saveload;

public interface ISaveable
{
    void save(IKVWriteItem node);
}
