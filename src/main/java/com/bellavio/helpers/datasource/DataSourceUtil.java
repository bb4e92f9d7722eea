/*
 * Helpers that load an IDataSource as a single string or as a list of strings, defaulting to
 * UTF-8.
 */
package com.bellavio.helpers.datasource;

import com.bellavio.helpers.io.MiscIO;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class DataSourceUtil
{
    private DataSourceUtil() {}



    public static String loadAsString(IDataSource dataSource) throws IOException
    {
        return loadAsString(dataSource, StandardCharsets.UTF_8);
    }
    public static String loadAsString(IDataSource dataSource, Charset charset) throws IOException
    {
        // load() does not cache a fresh read, but it does use a buffer the source already holds.
        return new String(dataSource.load(), charset);
    }



    public static ArrayList<String> loadAsStrings(IDataSource source) throws IOException
    {
        return loadAsStrings(source, StandardCharsets.UTF_8);
    }
    public static ArrayList<String> loadAsStrings(IDataSource source, Charset charset) throws IOException
    {
        // Try-with-resources closes the stream even if the conversion throws.
        try (InputStream in = source.openBufferedStream())
        {
            return MiscIO.getStreamAsStrings(in, charset);
        }
    }
}
