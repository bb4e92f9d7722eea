/*
 * Abstracts where settings are stored: the file, loading its root key-value node, and saving
 * either blocking or as an asynchronous task.
 */
package com.bellavio.iogame;

import com.bellavio.helpers.async.Task;
import com.bellavio.iogame.saveload.IKVNode;

import java.io.File;
import java.io.IOException;

/** A provider for settings */

public interface ISettingsProvider
{
    File getSettingsFile();

    IKVNode load() throws IOException;

    void saveBlocking() throws IOException;
    Task<IOException> saveAsync();
}
