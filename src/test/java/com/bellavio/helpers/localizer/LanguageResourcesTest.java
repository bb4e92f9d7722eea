/*
 * Loads the game's real language definitions and texts from the classpath, then checks that three
 * keys from different sources translate in both English and German, with the German text differing
 * from the English one.
 */
package com.bellavio.helpers.localizer;

import com.bellavio.helpers.datasource.Resource;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The shipped language definitions load as the game registers them (Game, NetworkGame, SecretAgents). */
class LanguageResourcesTest {

	@Test
	void bothLanguagesTranslateAKeyOfEachDefinition() throws Exception {
		Localizer localizer = new Localizer("english");
		LocalizationParser parser = new LocalizationParser(localizer);
		parser.addTextsJSON(new Resource("/res/ioengine/text/"), "languages_base.json");
		parser.addTextsPropDB(new Resource("/res/ioengine/text/"), "languages_network.txt");
		parser.addTextsPropDB(new Resource("/res/text/"));
		parser.loadTexts();

		String[] keys = { "_Achievements_NumUnlocked", "_DisconnectReason_Kicked", "_UI_MainMenu_Back" };
		String[] english = new String[keys.length];
		for (String language : new String[] { "english", "german" }) {
			Language lang = localizer.getLanguage(language);
			// translateOrNull reads the default language, so each language is made the default
			// before its keys are checked; German remains the default afterwards, which the last
			// assertion relies on.
			localizer.setDefaultLanguage(lang);
			for (int i = 0; i < keys.length; i++) {
				String text = localizer.translateOrNull(keys[i]);
				assertNotNull(text, language + " " + keys[i]);
				if (english[i] == null)
					english[i] = text;
				else
					assertNotEquals(english[i], text, "german text of " + keys[i]);
			}
		}
		assertEquals(1, (int) localizer.getLanguage("german").getProperty("flagID", null));
		assertEquals("5 von 7 Erfolgen freigeschaltet", localizer.translate("_Achievements_NumUnlocked", 5, 7));
	}
}
