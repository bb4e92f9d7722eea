/*
 * Data source backed by a file on disk. AbstractDataSource supplies caching and buffering, while
 * this class reads the file with java.nio and streams it with FileInputStream. getSub resolves
 * child paths, so a directory source can produce sources for the files under it.
 */
package com.bellavio.helpers.datasource;

import com.bellavio.helpers.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class FileSource extends AbstractDataSource implements RecursiveSubableDataSource<FileSource>
{
    private final File                          _file;



    public FileSource(File file)
    {
        _file = Misc.notNull(file);
    }
    public File                                 getFile()
    {
        return _file;
    }



    @Override
    protected byte[] read() throws IOException
    {
        return Files.readAllBytes(_file.toPath());
    }
    @Override
    public InputStream openInputStream() throws FileNotFoundException
    {
        return new FileInputStream(_file);
    }



    @Override
    public FileSource getSub(String subName)
    {
        // For a source on "data", getSub("a.txt") yields one on "data/a.txt", joined with the
        // platform separator.
        return new FileSource(new File(_file, subName));
    }



    @Override
    public String toString()
    {
        return _file.getPath();
    }

    @Override
    public boolean exists()
    {
        return _file.exists();
    }

    @Override
    public boolean doesExistsOpenTheStream()
    {
        // File.exists answers without opening the file.
        return false;
    }
}
