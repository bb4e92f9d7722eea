/*
 * Adapts a PropDB node to the IKVNode read/write interface, so save/load code can store values as
 * child nodes keyed by name. Reads look the child up with tryGetChild and fall back to the
 * caller's default when it is absent. Writes go straight to the node through set or setValue.
 * Sub-objects and arrays are wrapped in new PropDBKVNode instances over child nodes, so every
 * wrapper works on the same shared tree.
 */
package com.bellavio.propdb.saveload;

import com.bellavio.helpers.Misc;
import com.bellavio.iogame.saveload.IKVArray;
import com.bellavio.iogame.saveload.IKVNode;
import com.bellavio.iogame.saveload.IKVRead;
import com.bellavio.iogame.saveload.IKVReadItem;
import com.bellavio.iogame.saveload.IKVWriteItem;
import com.bellavio.iogame.saveload.KVReadItemCollection;
import com.bellavio.propdb.PropDB.Node;

import java.util.Collection;
import java.util.Iterator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class PropDBKVNode implements IKVNode
{
    /**
     * The wrapped node is the only state, so several wrappers over one node see each other's
     * changes.
     */
    protected final Node _node;

    public PropDBKVNode(Node node)
    {
        _node = node;
    }

    /**
     * Does not check for an existing child; it wraps whatever sub returns, which comes from add on
     * the wrapped node.
     */
    @Override
    public PropDBKVNode getSub(String key)
    {
        return new PropDBKVNode(sub(key));
    }

    /// Try to get the IKVRead of a sub node.
    /// Returns null, if and only if there isn't a sub node with the specified key.
    ///
    /// See [IKVRead].
    @Override
    public IKVRead tryGetReadSub(String key)
    {
        Node node = _node.tryGetChild(key);
        // The lookup only decides between null and a wrapper; the wrapper itself is obtained
        // through sub, as in getSub.
        return node == null ? null : new PropDBKVNode(sub(key));
    }

    public Node sub(String key)
    {
        return _node.add(key);
    }

    /// Try to get an array of nodes at specified position.
    ///
    /// Returns null, if and only if there isn't a node at specified key.
    @Override
    public Collection<IKVReadItem> tryGetArray(String key)
    {
        Node node = _node.tryGetChild(key);
        if (node == null)
            return null;

        return new KVReadItemCollection()
        {
            @Override
            public int size()
            {
                return node.size();
            }

            @Override
            public Iterator<IKVReadItem> iterator()
            {
                // Each call builds a fresh iterator of new wrappers over the children in the
                // node's stream order, so each item reads like any other node.
                return node.stream().map(x -> (IKVReadItem)new PropDBKVNode(x)).iterator();
            }
        };
    }

    /// Start creation of an array at a specified node.
    ///
    /// If node already exists, it will be overwritten.
    /// The name of nodes in the array does not matter.
    @Override
    public IKVArray setArray(String key)
    {
        final Node node = sub(key);
        node.clear();
        return new IKVArray()
        {
            // Nothing to release, because items are written into the tree as they are added.
            @Override
            public void dispose()
            {
            }

            @Override
            public IKVWriteItem add()
            {
                // Each item is named after the child count before it is added: the first gets "0",
                // the next "1", and so on.
                return new PropDBKVNode(node.addSameName("" + node.size()));
            }
        };
    }

    @Override
    public String tryGetString(String key)
    {
        Node node = _node.tryGetChild(key);
        return node == null ? null : node.getAsString();
    }

    /**
     * The typed getters share one pattern: a missing child yields def, and def is also passed to
     * the node's own getAs conversion for an existing child.
     */
    @Override
    public int getInt(String key, int def)
    {
        Node node = _node.tryGetChild(key);
        return node == null ? def : node.getAsInt(def);
    }

    @Override
    public long getLong(String key, long def)
    {
        Node node = _node.tryGetChild(key);
        return node == null ? def : node.getAsLong(def);
    }

    @Override
    public boolean getBool(String key, boolean def)
    {
        Node node = _node.tryGetChild(key);
        return node == null ? def : node.getAsBoolean(def);
    }

    @Override
    public float getFloat(String key, float def)
    {
        Node node = _node.tryGetChild(key);
        return node == null ? def : node.getAsFloat(def);
    }

    @Override
    public double getDouble(String key, double def)
    {
        Node node = _node.tryGetChild(key);
        return node == null ? def : node.getAsDouble(def);
    }

    /**
     * Keyed setters write into the child named key through the node's set overloads, while the
     * setters without a key further down change the node's own value.
     */
    @Override
    public void setString(String key, String value)
    {
        _node.set(key, value);
    }

    @Override
    public void setInt(String key, int value)
    {
        _node.set(key, value);
    }

    @Override
    public void setLong(String key, long value)
    {
        _node.set(key, value);
    }

    @Override
    public void setBool(String key, boolean value)
    {
        _node.set(key, value);
    }

    @Override
    public void setFloat(String key, float value)
    {
        _node.set(key, value);
    }

    @Override
    public void setDouble(String key, double value)
    {
        _node.set(key, value);
    }

    @Override
    public boolean getBool(boolean defVal)
    {
        return _node.getAsBoolean(defVal);
    }

    @Override
    public String getString(String defVal)
    {
        return _node.getAsString();
    }

    @Override
    public double getDouble(double defVal)
    {
        return _node.getAsDouble(defVal);
    }

    @Override
    public int getInt(int defVal)
    {
        return _node.getAsInt(defVal);
    }

    @Override
    public void setBool(boolean value)
    {
        _node.setValue(value);
    }

    @Override
    public void setString(String value)
    {
        _node.setValue(value);
    }

    @Override
    public void setDouble(double value)
    {
        _node.setValue(value);
    }

    @Override
    public void setInt(int value)
    {
        _node.setValue(value);
    }

    @Override
    public int[] getIntArray(String key)
    {
        // A missing key gives the shared Misc.EMPTYINTS array rather than null. Otherwise the
        // comma-separated text from setIntArray is split with Misc.splitNoempty and each piece is
        // parsed with Misc.getAsInt.
        String value = getString(key, null);
        if (value == null)
            return Misc.EMPTYINTS;

        return Stream.of(Misc.splitNoempty(value, ","))
                .mapToInt(Misc::getAsInt).toArray();
    }

    @Override
    public void setIntArray(String key, int[] array)
    {
        // Stored as one comma-joined string: {3, 1, 4} becomes "3,1,4", and an empty array becomes
        // an empty string.
        setString(key, IntStream.of(array).mapToObj(Integer::toString).collect(Collectors.joining(",")));
    }
}
