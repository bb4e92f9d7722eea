/*
 * Writes a three-language definition file and one German text file into a temporary directory,
 * loads them through LocalizationParser on a dispatcher, and checks the registered names, the
 * properties copied from the definition, the locale derived from the code and the translated
 * texts, including a nested key.
 */
package com.bellavio.helpers.localizer;

import com.bellavio.helpers.async.OnDispatcher;
import com.bellavio.helpers.datasource.FileSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** A language definition file in the format of res/ioengine/text/languages_base.json, loaded as the game loads it. */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class LocalizationParserTest {

	@Test
	void languagesTheirPropertiesAndFilesComeFromTheJsonDefinition(@TempDir Path dir) throws IOException {
		// "plain" has no entries at all, so it tests the fallbacks: no flagID and the language
		// name used as its UI name.
		Files.writeString(dir.resolve("languages_base.json"), """
			{
				"english": {
					"uiName": "English",
					"flagID": 0,
					"code": "en",
					"dateFormat": "",
					"files": ["english/base.json"]
				},
				"german": {
					"uiName": "Deutsch",
					"flagID": 1,
					"code": "de",
					"dateFormat": "de",
					"authors": "Jo & Mo",
					"properties": { "restartNeeded": "Neustart nötig" },
					"files": ["german/base.json"]
				},
				"plain": {}
			}""");
		Files.createDirectories(dir.resolve("german"));
		// The nested object is flattened by joining the keys without a separator, so "menu" and
		// "open" become "menuopen".
		Files.writeString(dir.resolve("german/base.json"), "{ \"_Greeting\": \"Grüß dich\", \"menu\": { \"open\": \"Öffnen\" } }");

		Localizer localizer = new Localizer();
		LocalizationParser parser = new LocalizationParser(localizer);
		parser.addTextsJSON(new FileSource(dir.toFile()), "languages_base.json");
		// Disposing the dispatcher from the completion handler ends OnDispatcher.run, so the
		// checks below see the finished load.
		OnDispatcher.run(d -> parser.loadTextsAsync().await(error -> {
			assertNull(error);
			d.dispose();
		}));

		Set<String> names = new HashSet<>();
		localizer.forEach(language -> names.add(language.Name));
		assertEquals(Set.of("english", "german", "plain"), names);

		Language english = localizer.getLanguage("english"), german = localizer.getLanguage("german"), plain = localizer.getLanguage("plain");
		assertEquals("English", english.getUiName());
		assertEquals(0, english.<Integer>getProperty(Language.KEY_FLAGID, null));
		assertEquals(1, german.<Integer>getProperty(Language.KEY_FLAGID, null));
		// The definition's code "de" yields Locale.GERMAN.
		assertEquals(Locale.GERMAN, german.getLocale());
		assertEquals("de", german.getProperty(Language.KEY_DATE_FORMAT, null));
		assertEquals("Jo & Mo", german.getProperty(Language.KEY_AUTHORS, null));
		// The "restartNeeded" entry of the "properties" object is expected under
		// Language.KEY_MSG_RESTART.
		assertEquals("Neustart nötig", german.getProperty(Language.KEY_MSG_RESTART, null));
		assertNull(plain.getProperty(Language.KEY_FLAGID, null), "no flagID given");
		assertEquals("plain", plain.getUiName());

		localizer.setDefaultLanguage(german);
		assertEquals("Grüß dich", localizer.translateOrNull("_Greeting"));
		assertEquals("Öffnen", localizer.translateOrNull("menuopen"));
	}
}
