package com.bellavio.iogame.settings;

import com.bellavio.helpers.async.Task;

import java.io.IOException;

/**
 * Key-value settings store that is loaded synchronously and saved asynchronously.
 */
public interface Settings {

	public void load() throws IOException;
	
	public Task<IOException> saveAsync();
	
	public void removeValue(String name);
	
	/**
	 * The default value's type sets the expected type T.
	 */
	public <T> T getValue(String name, T defaultValue);
	
	/**
	 * Sets the value for the given name.
	 * There are two modes of operation:
	 * <ul>
	 * <li>If the value has the <code>@UseAsRoot</code> annotation, <code>value</code> is used as root object.</li>
	 * <li>Otherwise is the name used as the attributes name of the root object (or whatever).</li>
	 * </ul>
	 * @param name the name of the attributes name or nothing if <code>value</code> is the root object.
	 * @param value The new value.
	 */
	public <T> void setValue(String name, T value);
	
}
