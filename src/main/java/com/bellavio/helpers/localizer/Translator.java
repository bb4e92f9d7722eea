/*
 * Resolves localize codes through translateOrNull and builds fallbacks and formatting on top of
 * it: a missing entry falls back to given text or to the code itself. bind wraps a code and a text
 * setter in a LocalizedString tied to this translator.
 */
package com.bellavio.helpers.localizer;

import com.bellavio.helpers.event.Event;

import java.util.function.Consumer;

public interface Translator {
	/**
	 * Checks the localization database for a given name.
	 */
	String translateOrNull(String localizeCode);
	
	Event eventLocalizationChanged();
	
	default String translateOrFallback(String localizeCode, String fallback) {
		String translation = translateOrNull(localizeCode);
		return translation == null ? fallback : translation;
	}
	
	/**
	 * The fallback is used as the format pattern too, so any format specifiers in it are filled
	 * from args.
	 */
	default String translateOrFallback(String localizeCode, String fallback, Object... args){
		return String.format(translateOrFallback(localizeCode, fallback), args);
	}
	
	default String translate(String localizeCode){
		return translateOrFallback(localizeCode, localizeCode);
	}
	
	default String translate(String localizeCode, Object... args){
		String localized = translateOrNull(localizeCode);
		if(localized != null){
			return String.format(localized, args);
		}
		
		// Without a translation the code and each argument are joined without separators, e.g.
		// code "a.b" with args 1, 2 gives "a.b12".
		StringBuilder sb = new StringBuilder();
		sb.append(localizeCode);
		for(Object arg : args) {
			sb.append(arg);
		}
		return sb.toString();
	}
	
	default LocalizedString bind(String localizeCode, Consumer<String> setText){
		return new LocalizedString(this, localizeCode, setText);
	}
	
	default LocalizedString bind(String localizeCode, Consumer<String> setText, Object... arguments){
		return new LocalizedString(this, localizeCode, setText, arguments);
	}
	
}
