/*
 * A readable array element that also exposes its own value without a key.
 */
package com.bellavio.iogame.saveload;

public interface IKVReadItem extends IKVRead
{
    String getString(String def);
    int getInt(int def);
    double getDouble(double def);
    boolean getBool(boolean def);
}
