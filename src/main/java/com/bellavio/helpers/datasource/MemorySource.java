/*
 * In-memory data source over a fixed byte array. Every load returns that same array and every
 * stream reads it, so there is nothing to cache. preload and unload do nothing, the cache flag and
 * stream size are ignored, and the source always exists.
 */
package com.bellavio.helpers.datasource;

import com.bellavio.helpers.FailableResult;
import com.bellavio.helpers.async.Task;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MemorySource implements IDataSource
{
    private final byte[] _data;



    public MemorySource(byte[] data)
    {
        // The array is stored as given, so later changes to it show through every load and stream.
        _data = data;
    }



    @Override
    public void preload()
    {
    }
    @Override
    public Task<IOException> preloadAsync()
    {
        // Already complete, with no error.
        return new Task<>(null);
    }
    @Override
    public byte[] load(boolean cache)
    {
        return _data;
    }
    @Override
    public Task<FailableResult<byte[], IOException>> loadAsync(boolean cache)
    {
        return new Task<>(new FailableResult<>(_data));
    }
    @Override
    public void unload()
    {
    }
    @Override
    public InputStream openBufferedStream()
    {
        return new ByteArrayInputStream(_data);
    }
    @Override
    public InputStream openBufferedStream(int size)
    {
        // The size is ignored because reading from an array needs no buffering.
        return openBufferedStream();
    }
    @Override
    public InputStream tryOpenBufferedStream()
    {
        return openBufferedStream();
    }



    @Override
    public String toString()
    {
        return "[Byte Source (size=" + _data.length + ")]";
    }

    @Override
    public boolean exists()
    {
        return true;
    }

    @Override
    public boolean doesExistsOpenTheStream()
    {
        return false;
    }
}
