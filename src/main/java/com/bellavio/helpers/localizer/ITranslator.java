package com.bellavio.helpers.localizer;

import java.util.Locale;

public interface ITranslator {

	String translateOrNull(String localizeCode);

	<T> T tryGetProperty(String name);

	Locale getLocale();

	/**
	 * A stored null and a missing property both give defaultValue.
	 */
	default <T> T getProperty(String name, T defaultValue) {
		final T value = tryGetProperty(name);
		return value == null ? defaultValue : value;
	}

	default String getDateFormat() {
		// An empty date format selects English formatting.
		return getProperty(Language.KEY_DATE_FORMAT, Language.DATE_ENGLISH);
	}

	default String translateOrFallback(String localizeCode, String fallback) {
		final String translation = translateOrNull(localizeCode);
		return translation == null ? fallback : translation;
	}

	default String translateOrFallback(String localizeCode, String fallback, Object... args) {
		return String.format(translateOrFallback(localizeCode, fallback), args);
	}

	default String translate(String localizeCode) {
		// An untranslated code is shown as the code itself.
		return translateOrFallback(localizeCode, localizeCode);
	}

	default String translate(String localizeCode, Object... args) {
		final String localized = translateOrNull(localizeCode);
		if (localized != null) {
			return String.format(localized, args);
		}

		// With no translation the arguments are appended with no separator, e.g. code "x" and args
		// 1, 2 give "x12".
		final StringBuilder sb = new StringBuilder();
		sb.append(localizeCode);
		for (Object arg : args) {
			sb.append(arg);
		}
		return sb.toString();
	}
}
