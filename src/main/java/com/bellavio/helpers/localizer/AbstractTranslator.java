package com.bellavio.helpers.localizer;

import com.bellavio.helpers.event.Event;
import com.bellavio.helpers.event.EventSource;

/**
 * Prebuilt implementation of {@link Translator} providing only the
 * {@link Translator#eventLocalizationChanged()} method
 */
public abstract class AbstractTranslator implements Translator{
	/**
	 * Subclasses call fireLocalizationChanged to notify listeners of this shared event.
	 */
	private final EventSource localizationChangedSource = new EventSource();
	
	@Override
	public Event eventLocalizationChanged(){
		return localizationChangedSource.Event;
	}
	
	protected void fireLocalizationChanged(){
		localizationChangedSource.fire();
	}
}
