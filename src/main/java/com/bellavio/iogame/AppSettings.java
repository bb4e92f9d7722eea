/*
 * Adds an update-check schedule and a stored settings version to the base settings. read() loads
 * the stored version. write() replaces that version with the running game version when the two
 * differ. rw() persists the last check time and the enable flag.
 */
package com.bellavio.iogame;

import com.bellavio.helpers.Log;
import com.bellavio.iogame.saveload.IKVRW;
import com.bellavio.iogame.saveload.IKVRead;
import com.bellavio.iogame.saveload.IKVWrite;

import java.io.File;

public abstract class AppSettings extends Settings {
	/**
	 * 86,400,000 ms is 24 hours.
	 */
	protected long _timeUpdateCheckIntervalMillis = 86400000;
	public boolean UpdateCheckEnabled = true;

	private long _lastUpdateCheck;
	protected String _settingsVersion;
	protected String _currentGameVersion;

	public void init(String currentGameVersion) {
		_currentGameVersion = currentGameVersion;
	}

	protected abstract File getSettingsPath();

	public boolean shouldCheckForUpdates() {
		if (UpdateCheckEnabled)
			if (_lastUpdateCheck + _timeUpdateCheckIntervalMillis < System.currentTimeMillis())
				return true;

		return false;
	}

	protected boolean settingsNeedUpdate() {
		return !_settingsVersion.equals(_currentGameVersion);
	}

	@Override
	protected void read(IKVRead kv) {
		_settingsVersion = kv.getString("settingsVersion", "");

		super.read(kv);
	}

	@Override
	protected void write(IKVWrite kv) {
		if (settingsNeedUpdate()) {
			Log.Developer.info("Updating settings");
			_settingsVersion = _currentGameVersion;
			kv.setString("settingsVersion", _currentGameVersion);
		}

		super.write(kv);
	}

	@Override
	protected void rw(IKVRW rw) {
		_lastUpdateCheck = rw.rwLong("lastUpdateCheck", _lastUpdateCheck);
		UpdateCheckEnabled = rw.rwBool("updateEnabled", UpdateCheckEnabled);
	}

	public void onUpdateChecked() {
		// Saves at once so the next interval is measured from this check, even after a restart.
		_lastUpdateCheck = System.currentTimeMillis();
		save();
	}
}
