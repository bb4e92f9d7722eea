/*
 * A writable array element whose own value can be set without a key.
 */
package com.bellavio.iogame.saveload;

public interface IKVWriteItem extends IKVWrite
{
    void setString(String value);
    void setInt(int value);
    void setDouble(double value);
    void setBool(boolean value);
}
