package com.bellavio.iogame.saveload;

import java.util.Collection;

/**
 * The empty node that reads fall back to: it holds no keys, so every getter yields its default.
 */
public final class NullKVRead implements IKVRead
{
    /**
     * There is one shared instance; the private constructor allows no other.
     */
    public static final NullKVRead Instance = new NullKVRead();

    private NullKVRead()
    {
    }

    @Override
    public IKVRead tryGetReadSub(String key)
    {
        // Every lookup misses, for every key, so readers fall back to their defaults.
        return null;
    }

    @Override
    public String tryGetString(String key)
    {
        return null;
    }

    @Override
    public Collection<IKVReadItem> tryGetArray(String key)
    {
        return null;
    }
}
