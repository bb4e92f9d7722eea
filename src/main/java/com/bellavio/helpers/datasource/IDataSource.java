/*
 * Contract for a readable blob of bytes. It can be loaded whole, synchronously or as a task,
 * optionally cached, or opened as a buffered stream. The cache flag on load and loadAsync decides
 * whether a fresh read is kept until unload, and preload fills that cache in advance.
 * exists_testOpen helps implementations whose only way to test existence is to open the stream.
 */
package com.bellavio.helpers.datasource;

import com.bellavio.helpers.FailableResult;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.Task;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public interface IDataSource
{
    Task<IOException>                           preloadAsync();
    void                                        preload() throws IOException;
    byte[]                                      load(boolean cache) throws IOException;
    default byte[]                              load() throws IOException
    {
        // Defaults to not caching the result.
        return load(false);
    }
    Task<FailableResult<byte[], IOException>>   loadAsync(boolean cache);
    void                                        unload();
    InputStream                                 openBufferedStream() throws FileNotFoundException;
    InputStream                                 openBufferedStream(int size) throws FileNotFoundException;
    /**
     * Returns null instead of throwing when the data cannot be opened.
     */
    InputStream                                 tryOpenBufferedStream();

    // doesExistsOpenTheStream tells whether exists() has to open the stream to find out
    boolean                                     exists();
    boolean                                     doesExistsOpenTheStream();



    static boolean exists_testOpen(IDataSource source)
    {
        try
        {
            InputStream in = source.openBufferedStream();
            // The stream is opened only to prove that it can be, then closed straight away.
            Misc.forceClose(in);
            return true;
        }
        catch (FileNotFoundException e)
        {
            return false;
        }
    }
}
