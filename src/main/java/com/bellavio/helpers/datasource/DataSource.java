package com.bellavio.helpers.datasource;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.Task;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public interface DataSource {
	/// Starts a preload of the file.
	Task<IOException> preloadAsync();
	
	/// Preloads the file.
	void preload() throws IOException;
	
	/// Returns the loaded contents.
	byte[] load() throws IOException;
	
	/// Unloads the file, removing all stored contents.
	void unload();
	
	BufferedInputStream openBufferedStream() throws FileNotFoundException;
	
	BufferedInputStream openBufferedStream(int bufferSize) throws FileNotFoundException;
	
	/**
	 * Reports existence by opening and immediately closing a stream; only FileNotFoundException
	 * counts as absent, and any other exception propagates.
	 */
	default boolean exists_testOpen() {
		try {
			BufferedInputStream in = openBufferedStream();
			Misc.forceClose(in);
			return true;
		}
		catch(FileNotFoundException ignored) {
			return false;
		}
	}
}
