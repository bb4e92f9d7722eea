package com.bellavio.helpers.localizer;

import com.bellavio.helpers.FormatException;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.datasource.DataSourceUtil;
import com.bellavio.helpers.datasource.IDataSource;
import com.bellavio.helpers.datasource.ISubableDataSource;
import com.bellavio.helpers.localizer.source.JSONLocalizationFile;
import com.bellavio.helpers.localizer.source.LocalizationSource;
import com.bellavio.json.JSON;
import com.bellavio.json.LanguagesJSONFile;
import com.bellavio.propdb.PropDB;
import com.bellavio.propdb.PropDBLocalizationFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map.Entry;

/**
 * Collects language definition files and, in one run, registers each language's properties and
 * localization sources with the localizer.
 */
public class LocalizationParser {

	// META INFOS

	private static class MetaInfo {
		public final ISubableDataSource Source;
		public final String Filename;
		public final boolean JSON;

		MetaInfo(ISubableDataSource source, String filename, boolean json) {
			this.Source = Misc.notNull(source);
			this.Filename = Misc.notNull(filename);
			this.JSON = json;
		}
	}

	// FIELDS

	private final Localizer localizer;
	private final ArrayList<MetaInfo> metaInfos = new ArrayList<>();
	private boolean started;

	// CTOR

	public LocalizationParser(Localizer localizer) {
		this.localizer = localizer;
	}

	// PRIMARY FUNCTIONALITY

	public void addTextsPropDB(ISubableDataSource source) {
		addTextsPropDB(source, "languages.txt");
	}

	public void addTextsPropDB(ISubableDataSource source, String filename) {
		addTexts(source, filename, false);
	}

	public void addTextsJSON(ISubableDataSource source) {
		addTextsJSON(source, "languages.json");
	}

	public void addTextsJSON(ISubableDataSource source, String filename) {
		addTexts(source, filename, true);
	}

	public void addTexts(ISubableDataSource source, String filename, boolean json) {
		// Sources can only be added before loading starts; the parser runs once.
		ensureNotStarted();
		metaInfos.add(new MetaInfo(source, filename, json));
	}

	private void start() {
		ensureNotStarted();
		// Set before loading so a failed load still forbids a second run.
		started = true;
		metaInfos.trimToSize();
	}

	private void ensureNotStarted() {
		if (started) {
			throw new IllegalStateException("Already started");
		}
	}

	// EXECUTION

	public void loadTexts() throws IOException {
		start();

		for (MetaInfo metaInfo : metaInfos) {
			IDataSource dataSource = metaInfo.Source.sub(metaInfo.Filename);
			try {
				if (metaInfo.JSON) {
					loadLanguageDef(
						metaInfo.Source,
						JSON.deserialize(
							DataSourceUtil.loadAsString(dataSource),
							LanguagesJSONFile.class
						)
					);
				} else {
					loadLanguageDef(
						metaInfo.Source, 
						PropDB.loadSource(dataSource)
					);
				}
			} catch (IOException | FormatException e) {
				// The first failing file aborts the loop; earlier files stay applied.
				throw new IOException("Could not load texts from '" + dataSource + "'", e);
			}
		}
	}

	// ASYNC VARIANT

	private static final class MetaLoadResult {
		public final Exception Error;
		public final PropDB PropDB;
		public final LanguagesJSONFile Json;
		public final MetaInfo MetaInfo;
		public final IDataSource PropDBSource;

		MetaLoadResult(Exception error, PropDB propDB, LanguagesJSONFile json, MetaInfo metaInfo, IDataSource propDBSource) {
			this.Error = error;
			this.PropDB = propDB;
			this.Json = json;
			this.MetaInfo = metaInfo;
			this.PropDBSource = propDBSource;
		}
	}

	public Task<IOException> loadTextsAsync() {
		start();

		return Async.forEachEx(
			metaInfos,
			metaInfo -> {
				IDataSource dataSource = metaInfo.Source.sub(metaInfo.Filename);
				// Here the format follows the file extension, unlike loadTexts() which uses the
				// JSON flag.
				if (metaInfo.Filename.endsWith(".json")) {
					return Async.runAsyncWrap(() -> {
						return JSON.deserialize(
							DataSourceUtil.loadAsString(dataSource),
							LanguagesJSONFile.class
						);
					}).awaitAndTranslate(result -> {
						return new MetaLoadResult(
							result.Exception,
							null,
							result.Value,
							metaInfo,
							dataSource
						);
					});
				} else {
					return PropDB.loadSourceAsync(dataSource).awaitAndTranslate(
						result -> {
							return new MetaLoadResult(
								result.Exception,
								result.Value,
								null,
								metaInfo,
								dataSource
							);
						});
				}
			},
			result -> {
				if (result.Error != null) {
					// The error is reported with the file that failed; the rest of the chain gets
					// the IOException.
					return new IOException("Could not load texts from '" + result.PropDBSource + "'", result.Error);
				}

				if (result.PropDB != null) {
					loadLanguageDef(
						result.MetaInfo.Source,
						result.PropDB
					);
				} else {
					loadLanguageDef(
						result.MetaInfo.Source,
						result.Json
					);
				}

				return null;
			}
		);
	}

	// HELPERS

	private void loadLanguageDef(ISubableDataSource source, PropDB propDB) {
		final PropDB.Node root = propDB.getRoot();

		for (PropDB.Node node : root) {
			final Language language = localizer.getOrCreateLanguage(node.getName());

			final PropDB.Node properties = node.tryGetChild("Properties");
			if (properties != null) {
				for (PropDB.Node property : properties) {
					final String propertyName = property.getName();
					switch (propertyName) {
					case Language.KEY_FLAGID:
						// Flag IDs are stored as int; every other property as a String.
						language.setProperty(propertyName, property.getAsInt());
						break;
					default:
						language.setProperty(propertyName, property.getAsString());
					}
				}
			}

			final PropDB.Node files = node.tryGetChild("Files");
			if (files != null) {
				// The Files node's own value is a path prefix for each listed file name.
				final String prefix = files.getAsString();

				int priority;
				for (PropDB.Node file : files) {
					final String name = file.getName();
					// A name like "texts|5" gives priority 5; anything after the bar must parse as
					// an int or parsing throws.
					final int i = name.indexOf('|');
					if (i != -1) {
						priority = Integer.parseInt(name.substring(i + 1));
					} else {
						priority = 0;
					}

					String fileName = file.getAsString();
					// The source type is chosen from the file's value, not from the node name that
					// carries the priority.
					addSource(language, fileName, source.sub(prefix + fileName), priority);
				}
			}
		}

		// Refreshes once per definition file, after all its languages are registered.
		localizer.refreshLocalizations();
	}

	private void loadLanguageDef(ISubableDataSource source, LanguagesJSONFile jsonFile) {
		for (Entry<String, LanguagesJSONFile.LanguageJSONDto> entry : jsonFile.JSON.entrySet()) {
			final LanguagesJSONFile.LanguageJSONDto languageDto = entry.getValue();

			final Language language = localizer.getOrCreateLanguage(entry.getKey());

			trySetProperty(language, Language.KEY_UINAME, languageDto.uiName);

			// -1 means no flag ID was given.
			if (languageDto.flagID != -1) {
				language.setProperty(Language.KEY_FLAGID, languageDto.flagID);
			}

			trySetProperty(language, Language.KEY_CODE, languageDto.code);
			trySetProperty(language, Language.KEY_AUTHORS, languageDto.authors);

			trySetProperty(language, Language.KEY_DATE_FORMAT, languageDto.dateFormat);

			if (languageDto.properties != null) {
				for (Entry<String, String> property : languageDto.properties.entrySet()) {
					language.setProperty(property.getKey(), property.getValue());
				}
			}

			if (languageDto.files != null) {
				for (String file : languageDto.files) {
					// The "|priority" suffix is cut off before the file string is used as the path below.
					final int i = file.indexOf('|');
					final int priority;
					final String fileName;
					if (i != -1) {
						priority = Integer.parseInt(file.substring(i + 1));
						fileName = file.substring(0, i);
					} else {
						priority = 0;
						fileName = file;
					}
					addSource(language, fileName, source.sub(fileName), priority);
				}
			}
		}

		this.localizer.refreshLocalizations();
	}

	private static void addSource(Language language, String name, IDataSource dataSource, int priority) {
		LocalizationSource localizationSource;
		if (name.endsWith(".json")) {
			localizationSource = new JSONLocalizationFile(dataSource);
		} else {
			localizationSource = new PropDBLocalizationFile(dataSource);
		}

		language.addSource(localizationSource, priority);
	}

	private static void trySetProperty(Language language, String key, Object value) {
		if (value == null) {
			return;
		}
		language.setProperty(key, value);
	}
}
