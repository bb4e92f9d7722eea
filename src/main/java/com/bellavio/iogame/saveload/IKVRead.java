/*
 * Reads typed values out of a keyed node whose leaves are strings. Every scalar getter calls
 * tryGetString, treats null as a missing key and returns the caller's default; otherwise it parses
 * the text through Misc. Array getters go through tryGetArray in the same way, and sub-nodes come
 * from tryGetReadSub. reader() wraps these getters in an IKVRW so one rw method can load an
 * object, mirroring IKVWrite.writer(). Each field's text format here must match the one its setter
 * writes.
 */
package com.bellavio.iogame.saveload;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.game.Handleable;
import com.bellavio.helpers.game.MapLoadException;
import com.bellavio.helpers.game.ObjectHandle;
import com.bellavio.helpers.game.ObjectList;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.ObjIntConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public interface IKVRead extends IKVBase
{
    /**
     * Returns null when the key has no sub-node; getReadSub and the reader's rwValue both depend
     * on that.
     */
    IKVRead tryGetReadSub(String key);

    /**
     * Never returns null: a missing sub-node becomes NullKVRead.Instance, so chained reads need no
     * null checks.
     */
    default IKVRead getReadSub(String key)
    {
        IKVRead node = this.tryGetReadSub(key);
        return node == null ? NullKVRead.Instance : node;
    }

    /**
     * Fills def in place from text of the form "x|y" and returns whether the key existed. Example:
     * "3|7" sets x=3 and y=7, while "5" has no bar, so only x becomes 5 and y keeps its value. The
     * current coordinate is passed to Misc as the fallback.
     */
    default boolean getPoint(String key, Point def)
    {
        String val = this.tryGetString(key);
        if (val == null)
            return false;

        int idx = val.indexOf('|');
        if (idx == -1)
            def.x = Misc.getAsInt(val, def.x);
        else
        {
            def.x = Misc.getAsInt(val.substring(0, idx), def.x);
            def.y = Misc.getAsInt(val.substring(idx + 1), def.y);
        }
        return true;
    }

    /**
     * Reads through a scratch Point, so def changes only when the key exists. A value without a
     * bar gives height 0, taken from the new Point.
     */
    default boolean getPoint(String key, Dimension def)
    {
        Point point = new Point();
        if (this.getPoint(key, point))
        {
            def.width = point.x;
            def.height = point.y;
            return true;
        }
        else return false;
    }

    /**
     * Null means the key is absent; all scalar getters below rely on that.
     */
    String tryGetString(String key);

    default String getString(String key, String def)
    {
        String val = this.tryGetString(key);
        return val == null ? def : val;
    }

    /**
     * Only an integer value of 1 reads as true, matching setBool's 1/0; any other present value
     * reads as false.
     */
    default boolean getBool(String key, boolean def)
    {
        String val = this.tryGetString(key);
        return val == null ? def : Misc.getAsInt(val) == 1;
    }

    /**
     * Three states: 1 is TRUE, 0 is FALSE, and anything else, such as the 2 that setBoolean writes
     * for null, gives null. The default applies only when the key is missing.
     */
    default Boolean getBoolean(String key, Boolean def)
    {
        String val = this.tryGetString(key);
        if (val == null)
            return def;

        int intVal = Misc.getAsInt(val);

        return intVal == 1 ? Boolean.TRUE : (intVal == 0 ? Boolean.FALSE : null);
    }

    default int getInt(String key, int def)
    {
        String val = this.tryGetString(key);
        return val == null ? def : Misc.getAsInt(val, def);
    }

    default long getLong(String key, long def)
    {
        String val = this.tryGetString(key);
        return val == null ? def : Misc.getAsLong(val, def);
    }

    /**
     * Reads the value as an int, passing def widened to int. Values outside 0..Character.MAX_VALUE
     * fall back to def, so -1 or 70000 both return def.
     */
    default char getChar(String key, char def)
    {
        int value = this.getInt(key, def);

        return (value >= 0 && value <= Character.MAX_VALUE) ? (char)value : def;
    }

    default float getFloat(String key, float def)
    {
        String val = this.tryGetString(key);
        return val == null ? def : Misc.getAsFloat(val, def);
    }

    default double getDouble(String key, double def)
    {
        String val = this.tryGetString(key);
        return val == null ? def : Misc.getAsDouble(val, def);
    }

    /**
     * Decodes an index into vals, with -2 as the sentinel for a missing key, so a stored -2 also
     * returns def. A stored -1 means null when nullAllowed, and any negative value gives def when
     * null is not allowed. Example: with vals {A,B,C}, stored "1" returns B, while stored "5", or
     * "-3" with null allowed, throws IllegalArgumentException. vals must be in the same order used
     * when writing, such as an enum's values() for ordinals.
     */
    default <T> T getValue(String key, T def, boolean nullAllowed, T[] vals)
    {
        int intValue = this.getInt(key, -2);
        if (intValue == -2 || (intValue < 0 && !nullAllowed))
            return def;
        if (intValue == -1)
            return null;
        if (intValue >= 0 && intValue < vals.length)
            return vals[intValue];

        throw new IllegalArgumentException("Invalid index '" + intValue + "'");
    }

    /**
     * Looks the stored name up with valueOf. An empty or missing name, or one that valueOf rejects
     * with IllegalArgumentException, falls back to def. def must be non-null unless nullAllowed,
     * and that is checked only on this fallback path.
     */
    default <T extends Enum<T>> T getEnumString(String key, T def, boolean nullAllowed, Function<String, T> valueOf)
    {
        String name = this.getString(key, null);
        if (!Misc.isNullOrEmpty(name))
        {
            try { return valueOf.apply(name); }
            catch (IllegalArgumentException e) {} // unknown name, fall back to the default
        }

        if (!nullAllowed && def == null)
            throw new IllegalArgumentException("Def value is null even though null is not allowed");

        return def;
    }

    // Arrays
    Collection<IKVReadItem> tryGetArray(String key);

    /**
     * Turns a missing array into an empty, immutable list so callers can always iterate.
     */
    default Collection<IKVReadItem> getArray(String key)
    {
        Collection<IKVReadItem> array = this.tryGetArray(key);
        if (array == null)
            return Collections.emptyList();
        return array;
    }

    /**
     * Clears list first, so a missing key leaves it empty rather than unchanged; elements are
     * mapped by reader in stored order.
     */
    default <T> void getArray(String key, Collection<T> list, Function<IKVReadItem, T> reader)
    {
        list.clear();

        for (IKVReadItem item : this.getArray(key))
            list.add(reader.apply(item));
    }

    /**
     * Passes each element together with its zero-based position.
     */
    default <T> void getArray(String key, ObjIntConsumer<IKVReadItem> reader)
    {
        int i = 0;
        for (IKVReadItem item : this.getArray(key))
            reader.accept(item, i++);
    }

    /**
     * Builds one new object per element with creator and lets it load itself from that element
     * before adding it.
     */
    default <T extends ILoadable> void getArray(String key, Collection<T> list, Supplier<T> creator)
    {
        list.clear();

        for (IKVReadItem item : this.getArray(key))
        {
            T value = creator.get();
            value.load(item);

            list.add(value);
        }
    }

    /**
     * Unlike getArray, returns null for a missing key so callers can tell an absent array from an
     * empty one.
     */
    default <T> ArrayList<T> tryGetList(String key, Function<IKVReadItem, T> reader)
    {
        Collection<IKVReadItem> array = this.tryGetArray(key);
        if (array == null)
            return null;

        ArrayList<T> list = new ArrayList<>();

        for (IKVReadItem item : array)
            list.add(reader.apply(item));

        return list;
    }

    /**
     * Missing arrays become Misc.EMPTYINTS; element values are read with default 0.
     */
    default int[] getIntArray(String key)
    {
        int[] arr = this.tryGetIntArray(key, 0);
        return arr == null ? Misc.EMPTYINTS : arr;
    }

    /**
     * Returns null when the array is missing; each element is read with getInt(defVal).
     */
    default int[] tryGetIntArray(String key, int defVal)
    {
        Collection<IKVReadItem> arr = this.tryGetArray(key);
        if (arr == null)
            return null;

        return arr.stream().mapToInt(x -> x.getInt(defVal)).toArray();
    }

    /**
     * Lazily maps each stored id to a new ObjectHandle, with ID_NULL as the per-element default.
     * Returns null, not an empty stream, for a missing key.
     */
    default <T extends Handleable> Stream<ObjectHandle<T>> tryStreamHandles(String key)
    {
        int[] ints = this.tryGetIntArray(key, ObjectHandle.ID_NULL);
        if (ints == null)
            return null;

        return IntStream.of(ints).mapToObj(x ->
        {
            ObjectHandle<T> handle = new ObjectHandle<>();
            handle.load(x);
            return handle;
        });
    }

    /**
     * Resolves each stored id with resolver and drops ids that resolve to null, so the result may
     * be shorter than the stored array.
     */
    default <T extends Handleable> Stream<T> streamObjects(String key, IntFunction<T> resolver)
    {
        return IntStream.of(this.getIntArray(key))
                        .mapToObj(resolver)
                        .filter(x -> x != null);
    }

    /**
     * Appends to list in stored order without clearing it first.
     */
    default <T extends Handleable> void getObjects(String key, IntFunction<T> resolver, Collection<T> list)
    {
        this.streamObjects(key, resolver).forEachOrdered(list::add);
    }

    /**
     * A missing key gives an immutable empty list.
     */
    default <T extends Handleable> List<ObjectHandle<T>> getHandles(String key)
    {
        Stream<ObjectHandle<T>> stream = this.tryStreamHandles(key);
        if (stream == null)
            return Collections.emptyList();

        return stream.collect(Collectors.toList());
    }

    /**
     * Returns false and leaves list untouched when the key is missing; otherwise replaces its
     * contents with the stored ids.
     */
    default <T extends Handleable> boolean tryGetHandles(String key, ObjectList<T> list)
    {
        int[] ints = this.tryGetIntArray(key, ObjectHandle.ID_NULL);
        if (ints == null)
            return false;

        list.clear();
        list.load(ints);
        return true;
    }

    /**
     * A missing key loads ObjectHandle.ID_NULL into the handle.
     */
    default void getHandle(String key, ObjectHandle<?> handle)
    { handle.load(this.getInt(key, ObjectHandle.ID_NULL)); }

    /**
     * Adapter for loading: each rw method returns the stored value, or the passed value when the
     * key is missing, so rw code must assign the result back.
     */
    default IKVRW reader()
    {
        return new IKVRW()
        {
            @Override
            public void rwPoint(String key, Point val)
            { IKVRead.this.getPoint(key, val); }

            @Override
            public String rwString(String key, String val)
            { return IKVRead.this.getString(key, val); }

            @Override
            public boolean rwBool(String key, boolean val)
            { return IKVRead.this.getBool(key, val); }

            @Override
            public Boolean rwBoolean(String key, Boolean val)
            { return IKVRead.this.getBoolean(key, val); }

            @Override
            public int rwInt(String key, int val)
            { return IKVRead.this.getInt(key, val); }

            @Override
            public long rwLong(String key, long val)
            { return IKVRead.this.getLong(key, val); }

            @Override
            public char rwChar(String key, char val)
            { return IKVRead.this.getChar(key, val); }

            @Override
            public float rwFloat(String key, float val)
            { return IKVRead.this.getFloat(key, val); }

            @Override
            public double rwDouble(String key, double val)
            { return IKVRead.this.getDouble(key, val); }

            @Override
            public <T> T rwValue(String key, T val, boolean nullAllowed, T[] vals)
            { return IKVRead.this.getValue(key, val, nullAllowed, vals); }

            // A missing sub-node returns null only when nullAllowed; otherwise a fresh object
            // reads itself from NullKVRead.Instance. The passed val is ignored: any non-null
            // result is a new object from creator.
            @Override
            public <T extends IRWable> T rwValue(String key, T val, boolean nullAllowed, Supplier<T> creator)
            {
                IKVRead sub = IKVRead.this.tryGetReadSub(key);

                if (sub == null)
                {
                    if (nullAllowed)
                        return null;
                    else
                        sub = NullKVRead.Instance;
                }

                T obj = creator.get();
                obj.rw(sub.reader());

                return obj;
            }

            // Throws only when the read gave null and there was no fallback value. Because
            // getValue returns val as its default when null is not allowed, a non-null val never
            // reaches the throw.
            @Override
            public <T> T rwValueNotNullForce(String key, T val, T[] vals) throws MapLoadException
            {
                T result = this.rwValue(key, val, false, vals);

                if (result == null && val == null)
                    throw new MapLoadException("Key '" + key + "' was not found");
                return result;
            }

            // Uses val as both the current value and the fallback.
            @Override
            public <T> T rwValueNotNull(String key, T val, T[] vals)
            { return this.rwValueNotNull(key, val, val, vals); }

            // defVal takes precedence as the fallback; val is used only when defVal is null.
            @Override
            public <T> T rwValueNotNull(String key, T val, T defVal, T[] vals)
            { return this.rwValue(key, defVal == null ? val : defVal, false, vals); }

            @Override
            public <T extends Enum<T>> T rwEnumString(String key, T val, boolean nullAllowed, Function<String, T> creator)
            { return IKVRead.this.getEnumString(key, val, nullAllowed, creator); }

            // A missing array returns val unchanged; defVal is passed to each element's getInt.
            @Override
            public int[] rwIntArray(String key, int[] val, int defVal)
            {
                int[] arr = IKVRead.this.tryGetIntArray(key, defVal);
                return arr == null ? val : arr;
            }

            @Override
            public void rwObject(String key, ObjectHandle<?> handle)
            { handle.load(IKVRead.this.getInt(key, ObjectHandle.ID_NULL)); }
        };
    }
}
