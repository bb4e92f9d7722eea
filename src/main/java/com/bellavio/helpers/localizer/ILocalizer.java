package com.bellavio.helpers.localizer;

import com.bellavio.helpers.event.Event;

import java.util.function.Consumer;

public interface ILocalizer extends ITranslator {
	
	Event eventLocalizationChanged();
	
	/**
	 * The returned LocalizedString stays registered on the change event until disposed.
	 */
	default LocalizedString bind(String localizeCode, Consumer<String> setText) {
		return new LocalizedString(this, localizeCode, setText);
	}
	
	default LocalizedString bind(String localizeCode, Consumer<String> setText, Object... arguments) {
		return new LocalizedString(this, localizeCode, setText, arguments);
	}
}
