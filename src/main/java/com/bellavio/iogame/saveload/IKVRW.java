/*
 * Lets one method both load and save an object, one call per field. Each method takes the field's
 * current value and returns the value to keep. The reader form returns the stored value, or the
 * passed value when the key is missing. The writer form stores the passed value and returns it
 * unchanged. Callers therefore write code such as x = rw.rwInt("x", x).
 */
package com.bellavio.iogame.saveload;

import com.bellavio.helpers.game.MapLoadException;
import com.bellavio.helpers.game.ObjectHandle;

import java.awt.Point;
import java.util.function.Function;
import java.util.function.Supplier;

public interface IKVRW
{
    void rwPoint(String key, Point val);
    String rwString(String key, String val);
    boolean rwBool(String key, boolean val);
    Boolean rwBoolean(String key, Boolean val);
    int rwInt(String key, int val);
    long rwLong(String key, long val);
    char rwChar(String key, char val);
    float rwFloat(String key, float val);
    double rwDouble(String key, double val);

    <T> T rwValue(String key, T val, boolean nullAllowed, T[] vals);
    <T extends IRWable> T rwValue(String key, T val, boolean nullAllowed, Supplier<T> creator);
    /**
     * Defaults to null not allowed, so a missing or unknown name needs a non-null fallback value.
     */
    default <T extends Enum<T>> T rwEnumString(String key, T val, Function<String, T> creator)
    { return this.rwEnumString(key, val, false, creator); }

    <T extends Enum<T>> T rwEnumString(String key, T val, boolean nullAllowed, Function<String, T> creator);
    <T> T rwValueNotNullForce(String key, T val, T[] vals) throws MapLoadException;
    <T> T rwValueNotNull(String key, T val, T[] vals);
    <T> T rwValueNotNull(String key, T val, T defVal, T[] vals);

    int[] rwIntArray(String key, int[] val, int defVal);
    void rwObject(String key, ObjectHandle<?> handle);
}
