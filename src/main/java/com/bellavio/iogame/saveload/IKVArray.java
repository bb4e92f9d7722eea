/*
 * Appends items to an array node: each add() yields a fresh write item, and the typed helpers fill
 * it with one value.
 */
package com.bellavio.iogame.saveload;

import com.bellavio.helpers.IDisposable;

public interface IKVArray extends IDisposable
{
    IKVWriteItem add();

    default void addString(String val) { this.add().setString(val); }
    default void addInt(int val) { this.add().setInt(val); }
    default void addDouble(double val) { this.add().setDouble(val); }
    default void addBool(boolean val) { this.add().setBool(val); }
}
