/*
 * Keeps one settings file in a given folder and leaves the format to subclasses. load() reads or
 * creates the file and caches the container and node the subclass returns. saveBlocking() and
 * saveAsync() pass those cached values back, so call load() first, since both fields are null
 * until then.
 */
package com.bellavio.iogame;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Pair;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.io.MiscIO;
import com.bellavio.iogame.saveload.IKVNode;

import java.io.File;
import java.io.IOException;

public abstract class AbstractSettingsProvider<T> implements ISettingsProvider {
	private final File _fileSettings;

	private T _container;
	private IKVNode _node;

	public AbstractSettingsProvider(File settingsFolder) throws IOException {
		MiscIO.mkdirs(settingsFolder);

		// getFileExtension() is called from this constructor, before subclass fields are assigned,
		// so an override must not depend on them.
		_fileSettings = new File(settingsFolder, "settings." + getFileExtension());
	}

	@Override
	public File getSettingsFile() {
		return _fileSettings;
	}

	@Override
	public IKVNode load() throws IOException {
		// A missing file sets forCreation, so the subclass builds default content instead of
		// reading.
		boolean fresh = !_fileSettings.exists();
		if (fresh)
			Log.App.info("Settings file '" + _fileSettings + "' not found");

		Pair<T, IKVNode> pair = load(_fileSettings, fresh);
		_container = pair.V1;
		_node = pair.V2;
		return _node;
	}

	protected abstract Pair<T, IKVNode> load(File file, boolean forCreation) throws IOException;

	@Override
	public void saveBlocking() throws IOException {
		saveBlocking(_container, _node, _fileSettings);
	}

	protected abstract void saveBlocking(T container, IKVNode node, File file) throws IOException;

	@Override
	public Task<IOException> saveAsync() {
		return saveAsync(_container, _node, _fileSettings);
	}

	protected abstract Task<IOException> saveAsync(T container, IKVNode node, File file);

	protected abstract String getFileExtension();
}
