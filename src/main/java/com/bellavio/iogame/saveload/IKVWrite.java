/*
 * Writes typed values into a keyed node, encoding everything as strings through setString. Numbers
 * use toString, booleans become 1/0, enums are stored by ordinal or name, and points as "x|y".
 * Arrays are opened with setArray, filled item by item and closed by try-with-resources, and
 * sub-nodes come from getWriteSub. writer() wraps the setters in an IKVRW, so the same rw method
 * that loads through IKVRead.reader() also saves. Each format here must match the matching getter
 * in IKVRead.
 */
package com.bellavio.iogame.saveload;

import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.game.Handleable;
import com.bellavio.helpers.game.IIndexable;
import com.bellavio.helpers.game.MapLoadException;
import com.bellavio.helpers.game.ObjectHandle;

import java.awt.Dimension;
import java.awt.Point;
import java.util.PrimitiveIterator;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public interface IKVWrite extends IKVBase
{
    /**
     * Returns the node a nested object is written into; the writer's rwValue for IRWable objects
     * hands that node's own writer to the object.
     */
    IKVWrite getWriteSub(String key);

    /**
     * Stores a point in the "x|y" form that IKVRead.getPoint(key, Point) splits at the bar.
     */
    default void setPoint(String key, Point value)
    {
        this.setPoint(key, value.x, value.y);
        this.setString(key, value.x + "|" + value.y);
    }

    default void setPoint(String key, Dimension value)
    { this.setPoint(key, value.width, value.height); }

    /**
     * For example, x=3 and y=-2 give "3|-2".
     */
    default void setPoint(String key, int x, int y)
    { this.setString(key, x + "|" + y); }

    void setString(String key, String value);

    /**
     * Writes 1 for true and 0 for false; getBool treats only 1 as true.
     */
    default void setBool(String key, boolean value)
    { this.setInt(key, value ? 1 : 0); }

    /**
     * Three states: null is written as 2, which getBoolean reads back as null because it is
     * neither 0 nor 1.
     */
    default void setBoolean(String key, Boolean value)
    { this.setInt(key, value == null ? 2 : (value ? 1 : 0)); }

    default void setInt(String key, int value)
    { this.setString(key, Integer.toString(value)); }

    default void setLong(String key, long value)
    { this.setString(key, Long.toString(value)); }

    /**
     * Stored as the char's code, so 'A' becomes 65; getChar checks the range when reading it back.
     */
    default void setChar(String key, char value)
    { this.setInt(key, value); }

    default void setFloat(String key, float value)
    { this.setString(key, Float.toString(value)); }

    default void setDouble(String key, double value)
    { this.setString(key, Double.toString(value)); }

    /**
     * Null is written as -1, the value getValue reads as null when nullAllowed. An ordinal only
     * means something against a values array in declaration order, so reordering enum constants
     * changes what old data loads as.
     */
    default <T extends Enum<T>> void setEnum(String key, T value)
    { this.setInt(key, value == null ? -1 : value.ordinal()); }

    /**
     * Stores the constant's name, which stays valid when constants are reordered; value must be
     * non-null because name() is called on it.
     */
    default <T extends Enum<T>> void setEnumString(String key, T value)
    { this.setString(key, value.name()); }

    // Arrays

    IKVArray setArray(String key);

    /**
     * The array node is closed when the try block ends, even if an item's save throws; each item
     * saves into its own newly added element.
     */
    default <T extends ISaveable> void setArray(String key, Iterable<T> iterable)
    {
        try (IKVArray node = this.setArray(key))
        {
            for (T item : iterable)
                item.save(node.add());
        }
    }

    /**
     * Same as the Iterable form, iterating the stream through MiscLINQ.iter.
     */
    default <T extends ISaveable> void setArray(String key, Stream<T> stream)
    {
        try (IKVArray node = this.setArray(key))
        {
            for (T item : MiscLINQ.iter(stream))
                item.save(node.add());
        }
    }

    /**
     * The saver receives the new element and the item, for types that do not save themselves.
     */
    default <T> void setArray(String key, Iterable<T> iterable, BiConsumer<IKVWriteItem, T> saver)
    {
        try (IKVArray node = this.setArray(key))
        {
            for (T item : iterable)
                saver.accept(node.add(), item);
        }
    }

    default <T> void setArray(String key, Stream<T> stream, BiConsumer<IKVWriteItem, T> saver)
    {
        try (IKVArray node = this.setArray(key))
        {
            for (T item : MiscLINQ.iter(stream))
                saver.accept(node.add(), item);
        }
    }

    /**
     * Writes one element per int, in array order.
     */
    default void setIntArray(String key, int[] array)
    {
        try (IKVArray node = this.setArray(key))
        {
            for (int i = 0; i < array.length; i++)
                node.add().setInt(array[i]);
        }
    }

    /**
     * Drains the stream through its primitive iterator, so the values are never boxed.
     */
    default void setIntArray(String key, IntStream array)
    {
        try (IKVArray node = this.setArray(key))
        {
            PrimitiveIterator.OfInt iter = array.iterator();
            while (iter.hasNext())
                node.add().setInt(iter.nextInt());
        }
    }

    /**
     * Stores each object's save id, so loading must map the ids back to objects, for example with
     * streamObjects or getObjects.
     */
    default void setHandles(String key, Iterable<? extends Handleable> handles)
    { this.setIntArray(key, MiscLINQ.stream(handles).mapToInt(Handleable::getSaveID).toArray()); }

    default void setHandles2(String key, Iterable<ObjectHandle<?>> handles)
    { this.setIntArray(key, MiscLINQ.stream(handles).mapToInt(ObjectHandle::save).toArray()); }

    /**
     * Stores the handle's saved id as a plain int, which getHandle and rwObject load back with
     * ID_NULL as the default.
     */
    default void setHandle(String key, ObjectHandle<?> handle)
    { this.setInt(key, handle.save()); }

    default void setObject(String key, Handleable object)
    { this.setInt(key, object.getSaveID()); }

    /**
     * Adapter for saving: each rw method writes val and returns it unchanged, so x = rw.rwInt("x",
     * x) keeps x intact while saving.
     */
    default IKVRW writer()
    {
        return new IKVRW()
        {
            @Override
            public void rwPoint(String key, Point val)
            { IKVWrite.this.setPoint(key, val); }

            @Override
            public String rwString(String key, String val)
            { IKVWrite.this.setString(key, val); return val; }

            @Override
            public boolean rwBool(String key, boolean val)
            { IKVWrite.this.setBool(key, val); return val; }

            @Override
            public Boolean rwBoolean(String key, Boolean val)
            { IKVWrite.this.setBoolean(key, val); return val; }

            @Override
            public int rwInt(String key, int val)
            { IKVWrite.this.setInt(key, val); return val; }

            @Override
            public long rwLong(String key, long val)
            { IKVWrite.this.setLong(key, val); return val; }

            @Override
            public char rwChar(String key, char val)
            { IKVWrite.this.setChar(key, val); return val; }

            @Override
            public float rwFloat(String key, float val)
            { IKVWrite.this.setFloat(key, val); return val; }

            @Override
            public double rwDouble(String key, double val)
            { IKVWrite.this.setDouble(key, val); return val; }

            // Stores an int index that IKVRead.getValue resolves against vals. Enums write their
            // ordinal, null writes -1 when allowed, IIndexable objects write getIndex(), and other
            // values write their position in vals. Example: with vals {A,B,C}, val C writes "2".
            // Any negative index for a non-null value throws.
            @Override
            public <T> T rwValue(String key, T val, boolean nullAllowed, T[] vals)
            {
                if (val instanceof Enum)
                {
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    Enum enumVal = (Enum)val;
                    IKVWrite.this.setEnum(key, enumVal);
                }
                else
                {
                    int idx;

                    if (val == null)
                    {
                        if (nullAllowed)
                            idx = -1;
                        else
                            throw new IllegalArgumentException("Null is not allowed but null was passed?");
                    }
                    else
                    {
                        if (val instanceof IIndexable)
                            idx = ((IIndexable)val).getIndex();
                        else
                            idx = MiscLINQ.indexOf(vals, val);

                        if (idx < 0)
                            throw new IllegalArgumentException("Index cannot be negative");
                    }

                    IKVWrite.this.setInt(key, idx);
                }
                return val;
            }

            // Writes a non-null object into its own sub-node through its rw method. When null is
            // allowed, null writes nothing, so reading finds no sub-node and returns null. creator
            // is not used when saving.
            @Override
            public <T extends IRWable> T rwValue(String key, T val, boolean nullAllowed, Supplier<T> creator)
            {
                if (val != null)
                    val.rw(IKVWrite.this.getWriteSub(key).writer());
                else if (!nullAllowed)
                    throw new IllegalArgumentException("Null is not allowed but null was passed?");
                return val;
            }

            @Override
            public <T> T rwValueNotNullForce(String key, T val, T[] vals) throws MapLoadException
            { return this.rwValue(key, val, false, vals); }

            @Override
            public <T> T rwValueNotNull(String key, T val, T[] vals)
            { return this.rwValue(key, val, false, vals); }

            // Mirrors the reader overload: defVal replaces a null val, and the result is written
            // with null not allowed.
            @Override
            public <T> T rwValueNotNull(String key, T val, T defVal, T[] vals)
            { return this.rwValue(key, val == null ? defVal : val, false, vals); }

            // A null value with nullAllowed writes nothing, so a later load falls back to the
            // default passed to getEnumString.
            @Override
            public <T extends Enum<T>> T rwEnumString(String key, T val, boolean nullAllowed, Function<String, T> valueOf)
            {
                if (!nullAllowed && val == null)
                    throw new IllegalArgumentException("Null enum value provided even though it's not allowed");

                if (val != null)
                    IKVWrite.this.setEnumString(key, val);
                return val;
            }

            // defVal matters only when reading; here the whole array is written as it is.
            @Override
            public int[] rwIntArray(String key, int[] val, int defVal)
            { IKVWrite.this.setIntArray(key, val); return val; }

            // Writes the handle's saved id as an int.
            @Override
            public void rwObject(String key, ObjectHandle<?> handle)
            { IKVWrite.this.setInt(key, handle.save()); }
        };
    }
}
