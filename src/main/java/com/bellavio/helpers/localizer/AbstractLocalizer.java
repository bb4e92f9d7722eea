package com.bellavio.helpers.localizer;

import com.bellavio.helpers.event.Event;
import com.bellavio.helpers.event.EventSource;

/**
 * Gives localizers a single change event that bound LocalizedStrings listen to.
 */
public abstract class AbstractLocalizer implements ILocalizer {

	private final EventSource localizationChangedSource = new EventSource();

	@Override
	public Event eventLocalizationChanged() {
		return localizationChangedSource.Event;
	}

	protected void fireLocalizationChanged() {
		localizationChangedSource.fire();
	}
}
