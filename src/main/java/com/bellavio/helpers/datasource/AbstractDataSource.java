/*
 * Base for data sources that read their whole content as bytes, with an optional in-memory cache.
 * Subclasses supply read for the full content and openInputStream for streaming. load, loadAsync
 * and preload fill or use the cached buffer, and the stream openers serve from that buffer when
 * present instead of reopening the source. Overlapping loadAsync calls share one in-flight read,
 * guarded by the instance's monitor.
 */
package com.bellavio.helpers.datasource;

import com.bellavio.helpers.FailableResult;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractDataSource implements IDataSource
{
    /**
     * Null means nothing is cached. It is volatile so that a buffer stored by an async completion
     * is seen by other threads.
     */
    private volatile byte[]                                                  _buffer;
    /**
     * The read currently in flight, shared by overlapping loadAsync calls. It is cleared when the
     * read finishes or is found cancelled.
     */
    private          Task<FailableResult<byte[], IOException>>               _currentAsyncLoader;
    protected abstract byte[]                                              read() throws IOException;
    protected abstract InputStream                                         openInputStream() throws FileNotFoundException;



    @Override
    public void preload() throws IOException
    {
        // Caches unconditionally, replacing any earlier buffer.
        _buffer = read();
    }
    @Override
    public Task<IOException> preloadAsync()
    {
        if (_buffer == null)
            return loadAsync(true).awaitAndTranslate(x -> x.Exception);
        else
            return new Task<>(null);
    }

    @Override
    public byte[] load(boolean cache) throws IOException
    {
        // A cached buffer is returned even when cache is false; the flag only decides whether a
        // fresh read is stored.
        byte[] buffer = _buffer;
        if (buffer != null)
            return buffer;
        buffer = read();
        if (cache)
            _buffer = buffer;
        return buffer;
    }
    @Override
    public Task<FailableResult<byte[], IOException>> loadAsync(boolean cache)
    {
        if (_buffer != null)
            return new Task<>(new FailableResult<>(_buffer));
        Task<FailableResult<byte[], IOException>> loader;
        synchronized (this)
        {
            // A cancelled loader is dropped so the next caller starts a new read instead of
            // sharing one that will not finish.
            if (_currentAsyncLoader != null && _currentAsyncLoader.isCancelled())
                _currentAsyncLoader = null;
            loader = _currentAsyncLoader;
            if (loader == null)
            {
                // The arrays let the completion lambda see the loader and record that it finished.
                // If the read completes before loader is assigned, finished is already true and
                // the completed loader is never stored.
                final Object[]  started  = new Object[1];
                final boolean[] finished = new boolean[1];
                loader = Async.runAsyncWrap(this::read)
                              .awaitAndTranslate(x ->
                       {
                           synchronized (this)
                           {
                               finished[0] = true;
                               // The identity check ensures a later loader that replaced this one
                               // is not cleared.
                               if (_currentAsyncLoader == started[0])
                                   _currentAsyncLoader = null;
                           }
                           return x;
                       });
                started[0] = loader;
                if (!finished[0])
                    _currentAsyncLoader = loader;
            }
        }
        // Each caller gets its own continuation. If loadAsync(false) and loadAsync(true) share one
        // read, only the second stores the bytes; a null Value is never cached.
        return loader.awaitAndTranslate( x ->
        {
            if (cache && x.Value!=null)
                _buffer = x.Value;
            return x;
        });
    }
    @Override
    public void unload()
    {
        _buffer = null;
    }



    protected InputStream tryGetBufferStream()
    {
        byte[] buffer = _buffer;
        return buffer == null ? null
                              : new ByteArrayInputStream(buffer);
    }
    @Override
    public InputStream openBufferedStream() throws FileNotFoundException
    {
        InputStream in = tryGetBufferStream();
        // Serves the cached bytes when present, so the source is not reopened.
        return in != null ? in
                          : new BufferedInputStream(openInputStream());
    }
    @Override
    public InputStream openBufferedStream(int size) throws FileNotFoundException
    {
        // The size only applies to the buffered wrapper; the cached stream ignores it.
        InputStream in = tryGetBufferStream();
        return in != null ? in
                          : new BufferedInputStream(openInputStream(), size);
    }
    @Override
    public InputStream tryOpenBufferedStream()
    {
        InputStream in = tryGetBufferStream();
        // With nothing cached, a source with a cheap exists check is tested first and yields null
        // when absent. A source whose exists would open the stream skips the check and relies on
        // the FileNotFoundException caught below.
        if (in != null)
            return in;
        else
        if (! (this.doesExistsOpenTheStream() || this.exists()) )
            return null;
        try
        {
            return new BufferedInputStream(openInputStream());
        }
        catch (FileNotFoundException e)
        {
            return null;
        }
    }
}
