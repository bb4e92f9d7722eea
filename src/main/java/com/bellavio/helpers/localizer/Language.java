package com.bellavio.helpers.localizer;

import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.localizer.source.LocalizationSource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

public class Language {

	public static final String KEY_UINAME = "uiName"; // = Name if not set
	public static final String KEY_CODE = "code"; // language code which determines the locale
	public static final String KEY_AUTHORS = "authors";
	public static final String KEY_MSG_RESTART = "restartNeeded";

	public static final String KEY_FLAGID = "flagID";
	public static final String KEY_FLAGICON = "flagIcon";
	public static final String KEY_FLAGIMG = "flagImg";
	
	public static final String KEY_DATE_FORMAT = "dateFormat";
	public static final String DATE_GERMAN = "de";
	public static final String DATE_ENGLISH = "";

	public static final int PRIORITY_IOENGINE = -100;
	public static final int PRIORITY_STANDARD = 0;

	// FIELDS

	public final String Name;

	/**
	 * Each source maps to its priority; lower values load first, so higher-priority sources can
	 * overwrite their keys.
	 */
	protected final Map<LocalizationSource, Integer> localizationSources = new HashMap<>();
	public final Map<String, String> Localization = new HashMap<>();

	protected final Map<String, Object> properties = new HashMap<>();
	protected boolean loaded = false;

	// CTOR

	public Language(String name) {
		this.Name = name;
		// Stays the default locale until a KEY_CODE property is set.
		this.locale = Locale.getDefault();
	}

	// PROPERTY ACCESS

	@SuppressWarnings("unchecked")
	public <T> T getProperty(String key, T defaultValue) {
		final Object value = properties.get(key);
		return value == null ? defaultValue : (T) value;
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
		if (key.equals(KEY_CODE)) {
			// The value for KEY_CODE must be a String or this cast throws.
			locale = new Locale((String) value);
		}
	}
	
	public void removeProperty(String key) {
		properties.remove(key);
	}

	public String getUiName() {
		return getProperty(KEY_UINAME, Name);
	}
	
	// LOCALIZATION INTERFACE

	// locale derived from the language code, system default otherwise
	private Locale locale;

	public Locale getLocale() {
		return locale;
	}

	// SOURCE MANAGEMENT AND LOADING

	public void addSource(LocalizationSource source, int priority) {
		localizationSources.put(source, priority);
		// Source changes only mark the language stale; load() must be called again.
		loaded = false;
	}

	public void removeSource(LocalizationSource source) {
		localizationSources.remove(source);
		loaded = false;
	}

	public void load() {
		// Clears entries from an earlier load so removed sources leave nothing behind.
		unload(false); // in case of existing

		// add sub-files
		final List<Entry<LocalizationSource, Integer>> list = new ArrayList<>(localizationSources.entrySet());
		// Ascending priority, e.g. PRIORITY_IOENGINE (-100) before PRIORITY_STANDARD (0), so
		// standard texts win on equal keys.
		list.sort(Comparator.comparingInt(Entry::getValue));
		for (Entry<LocalizationSource, Integer> entry : list) {
			final LocalizationSource source = entry.getKey();
			source.load();
			source.addToTranslation(Localization);
		}

		loaded = true;
	}

	public VTask loadAsync() {
		// Note loaded is false until the whole async chain completes.
		unload(false); // in case of existing

		// add sub-files
		final List<Entry<LocalizationSource, Integer>> list = new ArrayList<>(localizationSources.entrySet());
		list.sort(Comparator.comparingInt(Entry::getValue));

		return Async.forEach(
				list, 
				entry -> {
					final LocalizationSource source = entry.getKey(); 
					return source.loadAsync().awaitAndContinue(() -> source);
				}, 
				source -> {
					source.addToTranslation(Localization);
				}
		).awaitAndContinue(() -> {
			loaded = true;
		});
	}

	public void unload(boolean unloadSubs) {
		Localization.clear();

		if (unloadSubs) {
			for (LocalizationSource file : localizationSources.keySet()) {
				// Only with unloadSubs are the sources' own data released; otherwise they are
				// reused on the next load.
				file.unload();
			}
		}

		loaded = false;
	}

	public boolean isLoaded() {
		return loaded;
	}
}
