/*
 * Data source for a class-path resource at a fixed path, built on AbstractDataSource for caching
 * and buffering. Reading and streaming go through MiscIO. tryOpenBufferedStream asks the class
 * loader directly, so a missing resource yields null without an exception.
 */
package com.bellavio.helpers.datasource;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.io.MiscIO;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Resource extends AbstractDataSource implements RecursiveSubableDataSource<Resource>
{
    private final String                        _resourcePath;



    public Resource(String resourcePath)
    {
        _resourcePath = Misc.notNull(resourcePath);
    }
    public String                                getResourcePath()
    {
        return _resourcePath;
    }



    @Override
    protected byte[] read() throws IOException
    {
        // The resource stream is closed once it has been read fully.
        try (InputStream in = openInputStream())
        {
            return MiscIO.readFully(in);
        }
    }

    @Override
    protected InputStream openInputStream() throws FileNotFoundException
    {
        return MiscIO.getResource(_resourcePath);
    }

    @Override
    public InputStream tryOpenBufferedStream()
    {
        InputStream in = tryGetBufferStream();
        if (in != null)
            return in;
        else
        {
            in = Resource.class.getResourceAsStream(_resourcePath);
            // Class.getResourceAsStream reports a missing resource as null, so no exists check or
            // exception handling is needed here.
            if (in == null)
                return null;
            return new BufferedInputStream(in);
        }
    }



    @Override
    public Resource getSub(String subName)
    {
        // Paths are joined without a separator: "/img/" with "a.png" gives "/img/a.png", but
        // "/img" with "a.png" gives "/imga.png".
        return new Resource(_resourcePath + subName);
    }

    @Override
    public String toString()
    {
        return _resourcePath;
    }

    @Override
    public boolean exists()
    {
        return MiscIO.resourceExists(_resourcePath);
    }

    @Override
    public boolean doesExistsOpenTheStream()
    {
        // Tells callers that exists may have to open the resource to answer.
        return true;
    }
}
